package com.pingan.pafa.fling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.fling.msg.FlingCommandMsg;
import com.pingan.pafa.fling.msg.FlingReceiptMsg;
import com.pingan.pafa.fling.receipt.CommandReceiptListener;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.root.RootContext;
import com.pingan.pafa.pizza.Pizza;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Fling commands written to a Redis pizza item reach the running PApp, which answers with receipts. */
public class FlingCommandTest {

	private static final String ROOT = "/fling_paconfigs", APP = "demo-papp";

	/**
	 * Opened when the class loads and closed after all tests.
	 */
	private static Jedis jedis = new Jedis("127.0.0.1", 6379);

	@BeforeClass
	public static void startPApp() throws Exception {
		File config = File.createTempFile("fling", ".pizza.properties");
		config.deleteOnExit();
		FileWriter out = new FileWriter(config);
		out.write("pizza.app.name=" + APP + "\npizza.manager=redis://127.0.0.1:6379\npizza.root=" + ROOT + "\n");
		out.close();
		// The temporary file is named through this system property, which is set before PApp
		// starts.
		System.setProperty("pizza.config.file", "file:" + config.getPath());
		// Keys left from an earlier run are removed before the tree is loaded.
		cleanKeys();
		// The example's config tree, with its own Jetty port and home directory.
		Path tree = Paths.get("example/paconfigs");
		// Each file becomes one Redis key: a/b.xml under the tree becomes
		// /fling_paconfigs/a/b.xml, and backslash separators are turned into slashes so every
		// platform gives the same keys.
		for (Path file : Files.walk(tree).filter(Files::isRegularFile).toArray(Path[]::new)) {
			jedis.set(ROOT + "/" + tree.relativize(file).toString().replace('\\', '/'),
					new String(Files.readAllBytes(file), "UTF-8"));
		}
		// Appended after the example's own settings, giving this run port 18800 and a new
		// temporary home directory.
		jedis.append(ROOT + "/papp/" + APP + ".properties", "\npapp.jetty.port=18800\npapp.local.home.dir="
				+ Files.createTempDirectory("fling_home") + "\n");
		assertTrue(PApp.getInstance().startup());
	}

	@AfterClass
	public static void stopPApp() {
		PApp.getInstance().shutdown();
		// RootContext is shut down separately, after the app.
		RootContext.get().shutdown();
		cleanKeys();
		jedis.close();
	}

	private static void cleanKeys() {
		for (String key : jedis.keys(ROOT + "/*")) {
			jedis.del(key);
		}
	}

	/**
	 * Combined with nanoTime, the counter makes every rid unique within the run, so receipts never
	 * collide.
	 */
	private static int rids;

	private static FlingCommandMsg cmd(String targetType, String actionType) {
		FlingCommandMsg cmd = new FlingCommandMsg();
		cmd.setRid("rid-" + System.nanoTime() + "-" + (++rids));
		cmd.setPappName(APP);
		cmd.setTargetType(targetType);
		cmd.setSarName("demo");
		cmd.setActionType(actionType);
		// The current time; one test backdates a command by six minutes to see it rejected.
		cmd.setTimestamp(System.currentTimeMillis());
		return cmd;
	}

	/** Each notification reads the item's current value, so a command must be read before the next is written. */
	private static void send(FlingCommandMsg cmd) throws InterruptedException {
		Pizza.getManager().set(FlingCommand.PIZZA_GROUP_FLING_NAME, APP, JSONObject.toJSONString(cmd));
		// 300 ms is the time allowed for the app to pick up the value before another write can
		// replace it.
		Thread.sleep(300);
	}

	/** Sends the command and waits for its receipt. */
	private static FlingReceiptMsg call(FlingCommandMsg cmd) throws InterruptedException {
		send(cmd);
		// Polls up to 100 times at 100 ms, about 10 seconds, before failing.
		for (int i = 0; i < 100; i++) {
			String receipt = Pizza.get(FlingCommand.PIZZA_GROUP_FLING_RECEIPT_NAME, cmd.getRid());
			if (receipt != null) {
				FlingReceiptMsg msg = JSONObject.parseObject(receipt, FlingReceiptMsg.class);
				// The receipt must belong to this command, app and action before it is returned.
				assertEquals(cmd.getRid(), msg.getRid());
				assertEquals(APP, msg.getPappName());
				assertEquals(cmd.getActionType(), msg.getActionType());
				return msg;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No receipt for " + cmd.getRid());
	}

	@Test
	public void sarShutdownStartupAndEcho() throws Exception {
		PApp papp = PApp.getInstance();
		FlingCommandMsg shutdown = cmd("sar", "shutdown");
		// limitIps lists an unused address plus this host's own, so the command still applies
		// here.
		shutdown.setLimitIps(Arrays.asList("127.0.0.254", PNetUtils.getLocalHost()));
		FlingReceiptMsg receipt = call(shutdown);
		assertEquals("0", receipt.getResponseCode());
		assertEquals("success", receipt.getResponseMsg());
		assertEquals("demo", receipt.getSarName());
		assertEquals(PNetUtils.getLocalHost(), receipt.getInstanceIp());
		// Only the targeted demo SAR stops; calc keeps running.
		assertFalse(papp.isRunning("demo"));
		assertTrue(papp.isRunning("calc"));

		// With demo down, echo reports NotExists and a second shutdown answers code 2.
		assertEquals("NotExists", call(cmd("sar", "echo")).getResponseMsg());
		assertEquals("2", call(cmd("sar", "shutdown")).getResponseCode());

		assertEquals("0", call(cmd("sar", "startup")).getResponseCode());
		assertTrue(papp.isRunning("demo"));
		receipt = call(cmd("sar", "echo"));
		assertEquals("0", receipt.getResponseCode());
		assertEquals("success", receipt.getResponseMsg());

		assertEquals("0", call(cmd("sar", "restartup")).getResponseCode());
		assertTrue(papp.isRunning("demo"));
		// papp echo reports the app's own state, while sar echo reports on the SAR.
		assertEquals("Startuped", call(cmd("papp", "echo")).getResponseMsg());
	}

	@Test
	public void pappShutdownAndStartup() throws Exception {
		PApp papp = PApp.getInstance();
		assertEquals("success", call(cmd("papp", "shutdown")).getResponseMsg());
		assertFalse(papp.isRunning());
		// With the app down, SAR echo answers "Papp shutdowned." and papp echo reports the stopped
		// state.
		assertEquals("Papp shutdowned.", call(cmd("sar", "echo")).getResponseMsg());
		assertEquals("Shutdonwed.", call(cmd("papp", "echo")).getResponseMsg());
		assertEquals("0", call(cmd("papp", "startup")).getResponseCode());
		assertTrue(papp.isRunning());
		assertTrue(papp.isRunning("demo"));
	}

	@Test
	public void commandsNotForThisInstanceAreIgnored() throws Exception {
		FlingCommandMsg first = cmd("papp", "echo");
		// first is answered once, its receipt is deleted, and it is sent again; the repeated rid
		// must not be answered a second time.
		call(first);
		Pizza.getManager().del(FlingCommand.PIZZA_GROUP_FLING_RECEIPT_NAME, first.getRid());
		send(first);
		// A different app name, a timestamp six minutes old and an IP list without this host must
		// each be dropped.
		FlingCommandMsg otherApp = cmd("papp", "echo");
		otherApp.setPappName("other-papp");
		send(otherApp);
		FlingCommandMsg stale = cmd("papp", "echo");
		stale.setTimestamp(System.currentTimeMillis() - 6 * 60 * 1000);
		send(stale);
		FlingCommandMsg elsewhere = cmd("papp", "echo");
		elsewhere.setLimitIps(Arrays.asList("127.0.0.254"));
		send(elsewhere);
		// Waiting for the receipt of a fresh command shows the app has kept up with the earlier
		// writes before their missing receipts are checked.
		call(cmd("papp", "echo"));
		for (FlingCommandMsg ignored : Arrays.asList(first, otherApp, stale, elsewhere)) {
			// The rid is the assertion message, so a failure names the command that got an answer.
			assertNull(ignored.getRid(), Pizza.get(FlingCommand.PIZZA_GROUP_FLING_RECEIPT_NAME, ignored.getRid()));
		}
		assertTrue(PApp.getInstance().isRunning());
	}

	@Test
	public void receiptReachesReceiptor() throws Exception {
		final BlockingQueue<FlingReceiptMsg> received = new LinkedBlockingQueue<FlingReceiptMsg>();
		CommandReceiptListener listener = new CommandReceiptListener(new FlingCommandReceiptor() {
			public void receipt(FlingReceiptMsg msg) {
				received.add(msg);
			}
		});
		// Text that is not JSON must neither throw nor reach the receiptor; the final poll checks
		// that nothing extra arrived.
		listener.handleConfigChange("not json");
		FlingCommandMsg echo = cmd("sar", "echo");
		// Registered on the receipt item before the command is sent, so the receipt write triggers
		// it.
		Pizza.setListener(FlingCommand.PIZZA_GROUP_FLING_RECEIPT_NAME, echo.getRid(), listener);
		call(echo);
		FlingReceiptMsg msg = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(msg);
		assertEquals(echo.getRid(), msg.getRid());
		assertEquals("success", msg.getResponseMsg());
		// Exactly one receipt is expected: neither the bad input nor the single write produced a
		// second message.
		assertNull(received.poll());
	}
}
