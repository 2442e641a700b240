package com.pingan.pafa.pizza;

import static org.junit.Assert.*;

import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.pizza.classloader.PizzaURL;
import com.pingan.pafa.pizza.impl.PizzaManagerInterceptor;
import com.pingan.pafa.pizza.log4j.Log4jConfigBean;
import com.pingan.pafa.pizza.spring.PizzaResource;
import com.pingan.pafa.pizza.spring.PizzaXmlApplicationContext;
import com.pingan.pafa.redis.RedisServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.Resource;

import redis.clients.jedis.Jedis;

/** Pizza on the Redis at 127.0.0.1:6379 (a root of its own), and the features built on it. */
public class RedisPizzaTest {

	static String root = "/t6paconfigs_" + System.nanoTime();
	static File home;
	static PizzaManager m;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("t6").toFile();
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.set(root + "/globalvars/p6.properties", "host=10.0.0.1");
		jedis.set(root + "/papp/t6app.log4j.xml", log4j2("error"));
		jedis.set(root + "/papp/t6app.properties", "papp.sar.list=calc");
		for (String sar : new String[] { "calc", "calc2" }) {
			jedis.set(root + "/sar/" + sar + ".properties", "sar.base.package=com.pingan.pafa.example.calc\nsar.ivy.enable=false");
		}
		jedis.close();
		File config = new File(home, "pizza.properties");
		FileUtils.writeStringToFile(config, "pizza.manager=redis://127.0.0.1:6379\npizza.root=" + root
				+ "\npizza.app.name=t6app\npizza.project.id=p6\npizza.local.backup=true\nfling.cmd.enable=false\npafa.log.home="
				+ home, "UTF-8");
		System.setProperty(Pizza.KEY_CONFIG_FILE, config.toURI().toString());
		m = Pizza.getManager();
	}

	@AfterClass
	public static void tearDown() {
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		for (String key : jedis.keys(root + "/*")) {
			jedis.del(key);
		}
		jedis.close();
		FileUtils.deleteQuietly(home);
	}

	static String log4j2(String level) {
		return "<Configuration><Appenders><Console name='c'/></Appenders><Loggers><Logger name='t6' level='" + level
				+ "'/><Root level='info'><AppenderRef ref='c'/></Root></Loggers></Configuration>";
	}

	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		fail("condition not met");
	}

	@Test
	public void managerNotifiesEveryListener() throws Exception {
		final BlockingQueue<String> first = new LinkedBlockingQueue<String>(), second = new LinkedBlockingQueue<String>();
		ConfigChangedListener l1 = v -> first.add(String.valueOf(v)), l2 = v -> second.add(String.valueOf(v));
		m.setListener("t6", "a.txt", l1);
		m.setListener("t6", "a.txt", l2);
		assertTrue(m.add("t6", "a.txt", "one"));
		assertFalse(m.add("t6", "a.txt", "two"));
		assertEquals("one", first.poll(5, TimeUnit.SECONDS));
		assertEquals("one", second.poll(5, TimeUnit.SECONDS));
		assertTrue(m.exists("t6", "a.txt"));
		assertTrue(m.removeListener("t6", "a.txt", l2));
		m.set("t6", "a.txt", "three");
		assertEquals("three", first.poll(5, TimeUnit.SECONDS));
		assertEquals("three", m.get("t6", "a.txt"));
		assertTrue(m.del("t6", "a.txt"));
		assertFalse(m.del("t6", "a.txt"));
		assertEquals("null", first.poll(5, TimeUnit.SECONDS));
		assertNull(second.poll(1, TimeUnit.SECONDS));
		assertFalse(m.exists("t6", "a.txt"));
		m.set("t6s", "k1", "x");
		m.set("t6s", "k2", "x");
		m.set("t6s", "other", "x");
		List<String> keys = m.searchKeys("t6s", "k", 0, 10);
		Collections.sort(keys);
		assertEquals(Arrays.asList("k1", "k2"), keys);
		assertNull(m.searchKeys("t6s", "k", 5, 10));
	}

	@Test
	public void aBrokenConnectionIsNotLentAgain() throws Exception {
		RedisServers before = new RedisServers(), after = new RedisServers();
		before.start(18721).close();
		PizzaManager restarted = PizzaManagerFactory.newManager("redis://127.0.0.1:18721");
		try {
			restarted.set("t6", "r.txt", "one");
			before.stop();
			after.start(18721).close();
			try {
				restarted.get("t6", "r.txt");
				fail("the pooled connection went with the old server");
			} catch (PizzaException expected) {
			}
			assertNull(restarted.get("t6", "r.txt"));
		} finally {
			restarted.shutdown();
			after.stop();
		}
	}

	@Test
	public void globalVariables() throws Exception {
		m.set("t6", "gv.properties", "url=http://@{host}:80/");
		m.set("t6", "gv.txt", "url=http://@{host}:80/");
		assertEquals("url=http://10.0.0.1:80/", Pizza.get("t6", "gv.properties"));
		assertEquals("url=http://@{host}:80/", Pizza.get("t6", "gv.txt"));
		m.set("globalvars", "p6.properties", "host=10.0.0.2");
		await(() -> "url=http://10.0.0.2:80/".equals(Pizza.get("t6", "gv.properties")));
		for (String bad : new String[] { "<a>@{nope}</a>", "http://@{host" }) {
			m.set("t6", "bad.xml", bad);
			try {
				Pizza.get("t6", "bad.xml");
				fail(bad);
			} catch (PizzaException e) {
			}
		}
	}

	@Test
	public void localBackup() throws Exception {
		m.set("t6", "backup.properties", "b=1");
		Pizza.get("t6", "backup.properties");
		final File file = new File(home, "pizza_backup/paconfigs/t6/backup.properties");
		await(() -> file.isFile());
		assertEquals("b=1", FileUtils.readFileToString(file, "UTF-8"));
		PizzaManager backed = new PizzaManagerInterceptor(null, PizzaManagerFactory.newManager("redis://127.0.0.1:6379"), true);
		backed.shutdown();
		await(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("t_pizza_local_persist")).count() == 1);
	}

	@Test
	public void pizzaResourcesAndDynamicPlaceholders() throws Exception {
		m.set("t6", "ctx.properties", "msg=one");
		m.set("t6", "ctx.xml", "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
				+ "xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
				+ "<bean class='com.pingan.pafa.pizza.spring.PropertyPlaceholderConfigBean'><property name='configGroup' value='t6'/>"
				+ "<property name='configKey' value='ctx.properties'/><property name='dynamicConfig' value='true'/></bean>"
				+ "<bean id='msg' class='java.lang.String'><constructor-arg value='${msg}'/></bean>"
				+ "<bean id='mgr' class='com.pingan.pafa.pizza.PizzaManagerFactoryBean'><property name='managerUrl' value='redis://127.0.0.1:6379'/></bean></beans>");
		final PizzaXmlApplicationContext ctx = new PizzaXmlApplicationContext("t6", new Resource[] { new PizzaResource("pizza:/t6/ctx.xml") });
		ctx.refresh();
		assertEquals("one", ctx.getBean("msg"));
		assertEquals("msg=one", IOUtils.toString(ctx.getResource("pizza:/t6/ctx.properties").getInputStream(), "UTF-8"));
		assertEquals("msg=one", IOUtils.toString(PizzaURL.valueOf("t6/ctx.properties").toJavaURL().openStream(), "UTF-8"));
		assertFalse(ctx.getResource("pizza:/t6/none.xml").exists());
		PizzaManager mgr = ctx.getBean("mgr", PizzaManager.class);
		assertEquals("msg=one", mgr.get("t6", "ctx.properties"));
		mgr.shutdown();
		m.set("t6", "ctx.properties", "msg=two");
		await(() -> "two".equals(ctx.getBean("msg")));
		ctx.close();
	}

	@Test
	public void loggingConfig() throws Exception {
		assertTrue(LogManager.getLogger("t6").isErrorEnabled());
		assertFalse(LogManager.getLogger("t6").isWarnEnabled());
		m.set("papp", "t6app.log4j.xml", log4j2("debug"));
		await(() -> LogManager.getLogger("t6").isDebugEnabled());
		m.set("papp", "t6app.log4j.properties", "log4j.logger.t6=ERROR");
		Log4jConfigBean log4j = new Log4jConfigBean();
		log4j.afterPropertiesSet();
		assertEquals(org.apache.log4j.Level.ERROR, org.apache.log4j.Logger.getLogger("t6").getLevel());
		m.set("papp", "t6app.log4j.properties", "log4j.logger.t6=DEBUG");
		await(() -> org.apache.log4j.Level.DEBUG.equals(org.apache.log4j.Logger.getLogger("t6").getLevel()));
		log4j.destroy();
	}

	@Test
	public void liveReconfigurationOfPApp() throws Exception {
		final PApp papp = PApp.getInstance();
		papp.startup();
		assertTrue(papp.isRunning("calc"));
		m.set("papp", "t6app.properties", "papp.sar.list=calc,calc2");
		await(() -> papp.isRunning("calc2"));
		m.set("papp", "t6app.properties", "papp.sar.list=calc2");
		await(() -> !papp.isRunning("calc"));
		m.set("papp", "t6app.properties", "papp.sar.list=calc2\npapp.status=stop");
		await(() -> !papp.isRunning());
		m.set("papp", "t6app.properties", "papp.sar.list=calc");
		await(() -> papp.isRunning("calc"));
		papp.shutdown();
	}
}
