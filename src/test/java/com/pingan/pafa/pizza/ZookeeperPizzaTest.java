package com.pingan.pafa.pizza;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ZookeeperPizzaManager against an in-JVM ZooKeeper on 127.0.0.1:18600, and LocalPizzaManager roots. */
public class ZookeeperPizzaTest {

	static File dir;
	static NIOServerCnxnFactory factory;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		dir = Files.createTempDirectory("zookeeper-pizza").toFile();
		factory = new NIOServerCnxnFactory();
		// Allows at most 10 client connections from one host.
		factory.configure(new InetSocketAddress("127.0.0.1", 18600), 10);
		// One directory takes both the snapshots and the transaction logs; 2000 ms is the tick
		// time.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
	}

	@AfterClass
	public static void stopZooKeeper() {
		factory.shutdown();
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void zookeeperManager() throws Exception {
		PizzaManager m = PizzaManagerFactory.newManager("zookeeper://127.0.0.1:18600?connectionTimeout=5000");
		final BlockingQueue<String> first = new LinkedBlockingQueue<String>(), second = new LinkedBlockingQueue<String>();
		ConfigChangedListener l1 = v -> first.add(String.valueOf(v)), l2 = v -> second.add(String.valueOf(v));
		m.setListener("items", "a.txt", l1);
		m.setListener("items", "a.txt", l2);
		// Before any write, exists is false and get returns null rather than throwing.
		assertFalse(m.exists("items", "a.txt"));
		assertNull(m.get("items", "a.txt"));
		assertTrue(m.add("items", "a.txt", "one"));
		assertFalse(m.add("items", "a.txt", "two"));
		assertEquals("one", first.poll(5, TimeUnit.SECONDS));
		assertEquals("one", second.poll(5, TimeUnit.SECONDS));
		assertTrue(m.removeListener("items", "a.txt", l2));
		m.set("items", "a.txt", "three");
		assertEquals("three", first.poll(5, TimeUnit.SECONDS));
		assertEquals("three", m.get("items", "a.txt"));
		assertTrue(m.exists("items", "a.txt"));
		assertTrue(m.del("items", "a.txt"));
		assertEquals("null", first.poll(5, TimeUnit.SECONDS));
		assertNull(second.poll(1, TimeUnit.SECONDS));
		m.set("search", "k2", "x");
		// k2 is written first, yet the keys come back as k1, k2, in key order rather than
		// insertion order.
		m.set("search", "k1", "x");
		m.set("search", "other", "x");
		assertEquals(Arrays.asList("k1", "k2"), m.searchKeys("search", "k", 0, 10));
		// The empty prefix matches all three keys; offset 1 skips k1 and keeps the next ones, up
		// to 10.
		assertEquals(Arrays.asList("k2", "other"), m.searchKeys("search", "", 1, 10));
		// A group with no keys gives null.
		assertNull(m.searchKeys("none", "", 0, 10));
		m.shutdown();
	}

	@Test
	public void localManagerRoots() throws Exception {
		File base = new File(dir, "local");
		// The tree must sit under a directory named Pizza.getRootName() inside base, as both URLs
		// below expect.
		FileUtils.writeStringToFile(new File(base, Pizza.getRootName() + "/g/k.properties"), "v=1", "UTF-8");
		// local:///<dir> is the absolute <dir>/paconfigs; local://<host>/<path>/paconfigs is <host>/<path>/paconfigs
		assertEquals("v=1", PizzaManagerFactory.newManager("local://" + base.getAbsolutePath()).get("g", "k.properties"));
		// This form ends in the root name itself, so it names the tree directly rather than its
		// parent.
		String relative = Paths.get("").toAbsolutePath().relativize(base.toPath().toAbsolutePath()) + "/" + Pizza.getRootName();
		assertEquals("v=1", PizzaManagerFactory.newManager("local://" + relative).get("g", "k.properties"));
	}
}
