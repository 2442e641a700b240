/*
 * Serves a fake Ivy repository from an in-memory map of paths to bytes, using the JDK HttpServer
 * on loopback port 19010, and records every request URI. The setup also writes a local config tree
 * for app "ivy-papp". That PApp's ivy file needs papp-util, which in turn needs deep, and the calc
 * SAR needs sar-util, which is published only under his-libs. The first test starts the PApp,
 * checks which class loader sees each jar, and checks the order of requests. The second drives
 * IvyLibHandlerBean alone to check how a missing ivy.xml and a missing artifact are reported.
 */
package com.pingan.pafa.papp.ivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.lib.PizzaLibTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * papp/<app>.ivy.xml and sar/<sar>.ivy.xml dependencies downloaded from an Ivy tree served on loopback.
 */
public class IvyLibTest {

	private static HttpServer server;

	/**
	 * Keys are URI paths without the query, so the "?t=" suffix sent by the client does not affect
	 * the lookup.
	 */
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();

	/**
	 * The server's handler threads append to this list while the test thread reads it, hence a
	 * thread-safe list.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void ivyServer() throws Exception {
		files.put("/libs/demo/papp-util/1.0/ivy.xml", ivy("papp-util", "<dependency org=\"demo\" name=\"deep\" rev=\"3\"/>"));
		files.put("/libs/demo/papp-util/1.0/papp-util.jar", PizzaLibTest.jar("demo/papp-util.txt", new byte[1]));
		files.put("/libs/demo/deep/3/ivy.xml", ivy("deep", ""));
		files.put("/libs/demo/deep/3/deep.jar", PizzaLibTest.jar("demo/deep.txt", new byte[1]));
		// Broken has an ivy.xml but no jar; the second test relies on this gap.
		files.put("/libs/demo/broken/1/ivy.xml", ivy("broken", ""));
		// Sar-util exists only under his-libs, so fetching it exercises the fallback after a 404
		// under libs.
		files.put("/his-libs/demo/sar-util/2.0/ivy.xml", ivy("sar-util", ""));
		files.put("/his-libs/demo/sar-util/2.0/sar-util.jar", PizzaLibTest.jar("demo/sar-util.txt", new byte[1]));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 19010), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// For a missing path, the length -1 sends a 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		File tmp = Files.createTempDirectory("ivy-papp").toFile();
		File cfg = new File(tmp, "paconfigs");
		// The home directory sits inside tmp, so downloaded jars land where the test later looks
		// for them.
		FileUtils.write(new File(cfg, "papp/ivy-papp.properties"), "papp.sar.list=calc\npapp.local.home.dir=" + tmp + "/home\n", "UTF-8");
		FileUtils.write(new File(cfg, "papp/ivy-papp.ivy.xml"), new String(ivy(null, "<dependency org=\"demo\" name=\"papp-util\" rev=\"1.0\"/>"), "UTF-8"), "UTF-8");
		FileUtils.write(new File(cfg, "sar/calc.properties"), "sar.base.package=com.pingan.pafa.example.calc\n", "UTF-8");
		FileUtils.write(new File(cfg, "sar/calc.ivy.xml"), new String(ivy(null, "<dependency org=\"demo\" name=\"sar-util\" rev=\"2.0\"/>"), "UTF-8"), "UTF-8");
		FileUtils.write(new File(tmp, "pizza.properties"), "pizza.app.name=ivy-papp\npizza.manager=local:" + tmp + "\n", "UTF-8");
		System.setProperty("pizza.config.file", "file:" + tmp + "/pizza.properties");
		System.setProperty("pafa.ivy.server.url", "http://127.0.0.1:19010");
	}

	/**
	 * Builds an ivy-module XML whose info is always organisation "demo", module "m". A null
	 * artifact leaves out the publications element, which gives a file that only lists
	 * dependencies.
	 */
	static byte[] ivy(String artifact, String dependencies) throws Exception {
		return ("<ivy-module version=\"2.0\"><info organisation=\"demo\" module=\"m\"/>"
				+ (artifact == null ? "" : "<publications><artifact name=\"" + artifact + "\" type=\"jar\"/></publications>")
				+ "<dependencies>" + dependencies + "</dependencies></ivy-module>").getBytes("UTF-8");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void librariesComeFromTheIvyServer() throws Exception {
		// Earlier requests are cleared so that indexes below count only this startup.
		requests.clear();
		PApp papp = PApp.getInstance();
		papp.startup();
		try {
			ClassLoader pappLoader = papp.getClassLoader();
			assertNotNull(pappLoader.getResource("demo/papp-util.txt"));
			assertNotNull(pappLoader.getResource("demo/deep.txt"));
			// Sar-util belongs to the SAR alone: the PApp loader cannot see it, but the SAR
			// loader, a child of the PApp loader, can.
			assertNull(pappLoader.getResource("demo/sar-util.txt"));
			ClassLoader sarLoader = papp.getSARContainer("calc").getSpringContext().getClassLoader();
			assertNotNull(sarLoader.getResource("demo/sar-util.txt"));
			assertEquals(pappLoader, sarLoader.getParent());
			File home = papp.getHomeDirectory().getRootDirectory();
			assertTrue(new File(home, "lib/papp-util.jar").isFile());
			assertTrue(new File(home, "calc/lib/sar-util.jar").isFile());
		} finally {
			papp.shutdown();
		}
		// The ivy.xml request carries a "?t=" query of digits, while the jar request right after
		// it has none.
		assertTrue(requests.toString(), requests.get(0).matches("/libs/demo/papp-util/1.0/ivy.xml\\?t=\\d+"));
		assertEquals("/libs/demo/papp-util/1.0/papp-util.jar", requests.get(1));
		int his = requests.indexOf("/his-libs/demo/sar-util/2.0/sar-util.jar");
		assertTrue(requests.toString(), requests.get(his - 1).startsWith("/his-libs/demo/sar-util/2.0/ivy.xml?t="));
		// Read backwards from the his-libs jar: the his-libs ivy.xml came just before it, and the
		// 404 from libs came before that.
		assertTrue(requests.toString(), requests.get(his - 2).startsWith("/libs/demo/sar-util/2.0/ivy.xml?t="));
	}

	@Test
	public void missingIvyFileAndArtifactAreNamed() throws Exception {
		IvyLibHandlerBean handler = new IvyLibHandlerBean();
		handler.setServerURL("http://127.0.0.1:19010");
		// The handler is used outside Spring, so afterPropertiesSet is called before download and
		// destroy is called at the end.
		handler.afterPropertiesSet();
		File dir = Files.createTempDirectory("ivy-lib").toFile();
		try {
			handler.download(new String(ivy(null, "<dependency org=\"demo\" name=\"gone\" rev=\"1\"/>"), "UTF-8"), dir);
			fail("no ivy.xml in libs or his-libs");
		} catch (IvyClientException ex) {
			// Gone exists under neither tree. The reported URL is the his-libs one, the last place
			// tried, together with its 404.
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Download ivy xml:http://127.0.0.1:19010/his-libs/demo/gone/1/ivy.xml?t="));
			assertTrue(ex.getMessage(), ex.getMessage().contains("status code = 404"));
		}
		try {
			handler.download(new String(ivy(null, "<dependency org=\"demo\" name=\"broken\" rev=\"1\"/>"), "UTF-8"), dir);
			fail("broken.jar is not served");
		} catch (IvyClientException ex) {
			// Broken's ivy.xml is found under libs, but its jar returns 404, so the artifact error
			// is wrapped in one that names the ivy.xml path.
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Dowload artifacts by ivyXML=/libs/demo/broken/1/ivy.xml error,cause:"
					+ "Download artifact:http://127.0.0.1:19010/libs/demo/broken/1/broken.jar error"));
		} finally {
			handler.destroy();
		}
	}
}
