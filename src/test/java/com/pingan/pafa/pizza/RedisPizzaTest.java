/*
 * Drives Pizza against a live Redis under a key root unique to the run. setUp seeds global
 * variables, the papp's logging config and properties, and two SAR items. It then writes a
 * pizza.properties pointing at that root and makes it Pizza's config file. tearDown deletes every
 * key under the root and the temporary home. The tests share the manager m, and changes reach
 * listeners asynchronously, so most checks poll through await or a queue.
 */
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

	static String root = "/paconfigs_" + System.nanoTime();
	static File home;
	static PizzaManager m;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("redis-pizza").toFile();
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.set(root + "/globalvars/demo.properties", "host=10.0.0.1");
		jedis.set(root + "/papp/redis-papp.log4j.xml", log4j2("error"));
		jedis.set(root + "/papp/redis-papp.properties", "papp.sar.list=calc");
		for (String sar : new String[] { "calc", "calc2" }) {
			jedis.set(root + "/sar/" + sar + ".properties", "sar.base.package=com.pingan.pafa.example.calc\nsar.ivy.enable=false");
		}
		jedis.close();
		File config = new File(home, "pizza.properties");
		FileUtils.writeStringToFile(config, "pizza.manager=redis://127.0.0.1:6379\npizza.root=" + root
				+ "\npizza.app.name=redis-papp\npizza.project.id=demo\npizza.local.backup=true\nfling.cmd.enable=false\npafa.log.home="
				+ home, "UTF-8");
		// This points Pizza at the file just written; m is the manager Pizza builds from it.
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

	/**
	 * Builds a Log4j 2 configuration whose items logger has the given level, while the root logger
	 * stays at info.
	 */
	static String log4j2(String level) {
		return "<Configuration><Appenders><Console name='c'/></Appenders><Loggers><Logger name='items' level='" + level
				+ "'/><Root level='info'><AppenderRef ref='c'/></Root></Loggers></Configuration>";
	}

	/**
	 * Polls up to 150 times, 100 ms apart, about 15 s in all. An exception from the condition
	 * counts as not yet met, so reads that fail while a change propagates are simply retried.
	 */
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
		// Each listener records String.valueOf of the value it receives, so a deletion, delivered
		// as null, shows up as the string "null".
		ConfigChangedListener l1 = v -> first.add(String.valueOf(v)), l2 = v -> second.add(String.valueOf(v));
		m.setListener("items", "a.txt", l1);
		m.setListener("items", "a.txt", l2);
		assertTrue(m.add("items", "a.txt", "one"));
		// add only writes an absent key, so this call returns false and sends no event; the next
		// value either listener sees is three, never two.
		assertFalse(m.add("items", "a.txt", "two"));
		assertEquals("one", first.poll(5, TimeUnit.SECONDS));
		assertEquals("one", second.poll(5, TimeUnit.SECONDS));
		assertTrue(m.exists("items", "a.txt"));
		assertTrue(m.removeListener("items", "a.txt", l2));
		m.set("items", "a.txt", "three");
		assertEquals("three", first.poll(5, TimeUnit.SECONDS));
		assertEquals("three", m.get("items", "a.txt"));
		assertTrue(m.del("items", "a.txt"));
		assertFalse(m.del("items", "a.txt"));
		assertEquals("null", first.poll(5, TimeUnit.SECONDS));
		assertNull(second.poll(1, TimeUnit.SECONDS));
		assertFalse(m.exists("items", "a.txt"));
		m.set("search", "k1", "x");
		m.set("search", "k2", "x");
		m.set("search", "other", "x");
		List<String> keys = m.searchKeys("search", "k", 0, 10);
		Collections.sort(keys);
		assertEquals(Arrays.asList("k1", "k2"), keys);
		// An offset of 5 lies past the two matches and gives null, not an empty list.
		assertNull(m.searchKeys("search", "k", 5, 10));
	}

	@Test
	public void aBrokenConnectionIsNotLentAgain() throws Exception {
		RedisServers before = new RedisServers(), after = new RedisServers();
		before.start(18721).close();
		PizzaManager restarted = PizzaManagerFactory.newManager("redis://127.0.0.1:18721");
		try {
			restarted.set("items", "r.txt", "one");
			before.stop();
			// A new server starts on the same port, while the manager's pooled connection still
			// belongs to the stopped one.
			after.start(18721).close();
			try {
				restarted.get("items", "r.txt");
				fail("the pooled connection went with the old server");
			} catch (PizzaException expected) {
			}
			// The next call gets a fresh connection and finds no r.txt on the new server.
			assertNull(restarted.get("items", "r.txt"));
		} finally {
			restarted.shutdown();
			after.stop();
		}
	}

	@Test
	public void globalVariables() throws Exception {
		// Both items hold the same @{host} reference. Only the .properties item is resolved, from
		// host in globalvars/demo.properties seeded by setUp; the .txt item comes back as written.
		m.set("items", "gv.properties", "url=http://@{host}:80/");
		m.set("items", "gv.txt", "url=http://@{host}:80/");
		assertEquals("url=http://10.0.0.1:80/", Pizza.get("items", "gv.properties"));
		assertEquals("url=http://@{host}:80/", Pizza.get("items", "gv.txt"));
		// Changing the global variable re-resolves items that were already read; await covers the
		// delay before Pizza sees the change.
		m.set("globalvars", "demo.properties", "host=10.0.0.2");
		await(() -> "url=http://10.0.0.2:80/".equals(Pizza.get("items", "gv.properties")));
		// An undefined variable in an .xml item and an unclosed reference both make get throw
		// PizzaException.
		for (String bad : new String[] { "<a>@{nope}</a>", "http://@{host" }) {
			m.set("items", "bad.xml", bad);
			try {
				Pizza.get("items", "bad.xml");
				fail(bad);
			} catch (PizzaException e) {
			}
		}
	}

	@Test
	public void localBackup() throws Exception {
		m.set("items", "backup.properties", "b=1");
		Pizza.get("items", "backup.properties");
		// The backup path, under pizza_backup in the temporary home, uses paconfigs rather than
		// the unique Redis root; the copy is written in the background.
		final File file = new File(home, "pizza_backup/paconfigs/items/backup.properties");
		await(() -> file.isFile());
		assertEquals("b=1", FileUtils.readFileToString(file, "UTF-8"));
		// This builds a second manager with backup on, wrapped by PizzaManagerInterceptor. After
		// its shutdown, the wait passes only once exactly one thread named t_pizza_local_persist
		// is alive.
		PizzaManager backed = new PizzaManagerInterceptor(null, PizzaManagerFactory.newManager("redis://127.0.0.1:6379"), true);
		backed.shutdown();
		await(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("t_pizza_local_persist")).count() == 1);
	}

	@Test
	public void pizzaResourcesAndDynamicPlaceholders() throws Exception {
		m.set("items", "ctx.properties", "msg=one");
		m.set("items", "ctx.xml", "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
				+ "xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
				+ "<bean class='com.pingan.pafa.pizza.spring.PropertyPlaceholderConfigBean'><property name='configGroup' value='items'/>"
				+ "<property name='configKey' value='ctx.properties'/><property name='dynamicConfig' value='true'/></bean>"
				+ "<bean id='msg' class='java.lang.String'><constructor-arg value='${msg}'/></bean>"
				+ "<bean id='mgr' class='com.pingan.pafa.pizza.PizzaManagerFactoryBean'><property name='managerUrl' value='redis://127.0.0.1:6379'/></bean></beans>");
		// Loads a Spring context from a pizza: resource. The placeholder bean reads
		// items/ctx.properties and, with dynamicConfig set to true, keeps following that item.
		final PizzaXmlApplicationContext ctx = new PizzaXmlApplicationContext("items", new Resource[] { new PizzaResource("pizza:/items/ctx.xml") });
		ctx.refresh();
		assertEquals("one", ctx.getBean("msg"));
		// The same item is readable both as a Resource of the context and as a java.net.URL built
		// by PizzaURL.
		assertEquals("msg=one", IOUtils.toString(ctx.getResource("pizza:/items/ctx.properties").getInputStream(), "UTF-8"));
		assertEquals("msg=one", IOUtils.toString(PizzaURL.valueOf("items/ctx.properties").toJavaURL().openStream(), "UTF-8"));
		assertFalse(ctx.getResource("pizza:/items/none.xml").exists());
		PizzaManager mgr = ctx.getBean("mgr", PizzaManager.class);
		assertEquals("msg=one", mgr.get("items", "ctx.properties"));
		// Shutting down the manager the context built does not stop the placeholder from following
		// the item, as the await below shows.
		mgr.shutdown();
		m.set("items", "ctx.properties", "msg=two");
		await(() -> "two".equals(ctx.getBean("msg")));
		ctx.close();
	}

	@Test
	public void loggingConfig() throws Exception {
		// Error is enabled but warn is not, because the items logger took its level from the
		// redis-papp.log4j.xml that setUp seeded.
		assertTrue(LogManager.getLogger("items").isErrorEnabled());
		assertFalse(LogManager.getLogger("items").isWarnEnabled());
		m.set("papp", "redis-papp.log4j.xml", log4j2("debug"));
		await(() -> LogManager.getLogger("items").isDebugEnabled());
		m.set("papp", "redis-papp.log4j.properties", "log4j.logger.items=ERROR");
		// On the Log4j 1 side, afterPropertiesSet applies redis-papp.log4j.properties and then
		// keeps following it, so the later DEBUG edit arrives without another call.
		Log4jConfigBean log4j = new Log4jConfigBean();
		log4j.afterPropertiesSet();
		assertEquals(org.apache.log4j.Level.ERROR, org.apache.log4j.Logger.getLogger("items").getLevel());
		m.set("papp", "redis-papp.log4j.properties", "log4j.logger.items=DEBUG");
		await(() -> org.apache.log4j.Level.DEBUG.equals(org.apache.log4j.Logger.getLogger("items").getLevel()));
		log4j.destroy();
	}

	@Test
	public void liveReconfigurationOfPApp() throws Exception {
		final PApp papp = PApp.getInstance();
		// startup reads papp.sar.list from redis-papp.properties, which setUp seeded with calc
		// alone.
		papp.startup();
		assertTrue(papp.isRunning("calc"));
		m.set("papp", "redis-papp.properties", "papp.sar.list=calc,calc2");
		await(() -> papp.isRunning("calc2"));
		m.set("papp", "redis-papp.properties", "papp.sar.list=calc2");
		await(() -> !papp.isRunning("calc"));
		// papp.status=stop stops the whole app. The next edit drops that line and starts the app
		// again with calc, so the app keeps watching its properties while stopped.
		m.set("papp", "redis-papp.properties", "papp.sar.list=calc2\npapp.status=stop");
		await(() -> !papp.isRunning());
		m.set("papp", "redis-papp.properties", "papp.sar.list=calc");
		await(() -> papp.isRunning("calc"));
		papp.shutdown();
	}
}
