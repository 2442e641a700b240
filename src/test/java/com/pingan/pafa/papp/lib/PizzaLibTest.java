/*
 * Builds a temporary local config tree for app "lib-papp". The setup compiles a Greeter class at
 * run time and packs it, with a Spring XML that defines it, into lib/hello.jar. It also adds
 * papp-res.jar and writes the PApp and SAR properties. The tests check that papp.lib.list jars
 * reach the PApp loader and sar.lib jars reach the hello SAR's child loader, and that a config
 * change adds a lib while the PApp runs. They also check that a bad sar.order leaves the PApp
 * stopped and ready for a retry, and how missing libs are reported. The jar helper is public so
 * IvyLibTest can build its artifacts.
 */
package com.pingan.pafa.papp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.PAppAttrs;
import com.pingan.pafa.papp.PAppException;
import com.pingan.pafa.papp.sar.SARAttrs;
import com.pingan.pafa.papp.sar.SARContainer;
import com.pingan.pafa.papp.sar.lib.SARClassLoaderFactory;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.PizzaException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * papp.lib.list and sar.lib jars from the pizza lib group of a temporary local config tree.
 */
public class PizzaLibTest {

	/**
	 * Slash-separated, so it serves both as a file path under src and bin and as a jar entry
	 * prefix.
	 */
	private static final String PKG = "libtest/sar/jar/hello/";

	private static File tmp;

	@BeforeClass
	public static void configTree() throws Exception {
		tmp = Files.createTempDirectory("lib-papp").toFile();
		File src = new File(tmp, "src/" + PKG + "Greeter.java");
		FileUtils.write(src, "package libtest.sar.jar.hello; public class Greeter implements java.util.concurrent.Callable<String> {"
				+ " private String name; public void setName(String n) { name = n; } public String call() { return \"Hi \" + name; } }", "UTF-8");
		// A return of 0 means the compile succeeded. The system compiler is only present when the
		// tests run on a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp + "/bin", src.getPath()));
		String xml = "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\" \"http://www.springframework.org/dtd/spring-beans-2.0.dtd\">"
				+ "<beans><bean id=\"greeter\" class=\"libtest.sar.jar.hello.Greeter\"><property name=\"name\" value=\"jar\"/></bean></beans>";
		File cfg = new File(tmp, "paconfigs");
		FileUtils.writeByteArrayToFile(new File(cfg, "lib/hello.jar"), jar(PKG + "Greeter.class",
				FileUtils.readFileToByteArray(new File(tmp, "bin/" + PKG + "Greeter.class")), PKG + "hello.spring.xml", xml.getBytes("UTF-8")));
		FileUtils.writeByteArrayToFile(new File(cfg, "lib/papp-res.jar"), jar("demo/papp.txt", "papp lib".getBytes("UTF-8")));
		// The app runs one SAR, hello, and has one PApp lib, papp-res.jar.
		FileUtils.write(new File(cfg, "papp/lib-papp.properties"), "papp.sar.list=hello\npapp.lib.list=papp-res.jar\npapp.local.home.dir="
				+ tmp + "/home\n", "UTF-8");
		// With Ivy off, hello's classes can only come from hello.jar in the pizza lib group.
		FileUtils.write(new File(cfg, "sar/hello.properties"), "sar.lib=hello.jar\nsar.ivy.enable=false\n", "UTF-8");
		FileUtils.write(new File(tmp, "pizza.properties"), "pizza.app.name=lib-papp\npizza.manager=local:" + tmp + "\n", "UTF-8");
		System.setProperty("pizza.config.file", "file:" + tmp + "/pizza.properties");
	}

	/**
	 * Takes alternating name and content arguments, for example jar("a.txt", bytes) gives a
	 * one-entry jar. An odd count or the wrong types throws at the cast or index. The stream is
	 * closed before toByteArray so the archive is complete.
	 */
	public static byte[] jar(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write((byte[]) entries[i + 1]);
		}
		out.close();
		return bytes.toByteArray();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sarStartsFromItsPizzaJar() throws Exception {
		PApp papp = PApp.getInstance();
		papp.startup();
		try {
			assertNotNull(papp.getClassLoader().getResource("demo/papp.txt"));
			SARContainer sar = papp.getSARContainer("hello");
			assertTrue(sar.isRunning());
			Callable<String> greeter = (Callable<String>) sar.getSpringContext().getBean("greeter");
			// The XML sets name to "jar", so call returns "Hi " + "jar".
			assertEquals("Hi jar", greeter.call());
			ClassLoader sarLoader = greeter.getClass().getClassLoader();
			assertEquals(sar.getSpringContext().getClassLoader(), sarLoader);
			// The SAR loader's parent is the PApp loader, so PApp libs are visible to SAR classes.
			assertEquals(papp.getClassLoader(), sarLoader.getParent());
			// A changed papp.lib.list adds its new lib to the running PApp's class loader.
			FileUtils.writeByteArrayToFile(new File(tmp, "paconfigs/lib/papp-greeter.jar"), jar(PKG + "Greeter.class",
					FileUtils.readFileToByteArray(new File(tmp, "bin/" + PKG + "Greeter.class"))));
			((ConfigChangedListener) papp).handleConfigChange("papp.sar.list=hello\npapp.lib.list=papp-res.jar,papp-greeter.jar\npapp.local.home.dir="
					+ tmp + "/home\n");
			// The class must now be defined by the PApp loader itself, which shows that
			// papp-greeter.jar was added to it.
			assertEquals(papp.getClassLoader(), papp.getClassLoader().loadClass("libtest.sar.jar.hello.Greeter").getClassLoader());
		} finally {
			papp.shutdown();
		}
	}

	@Test
	public void aFailedSARStartupLeavesThePAppStoppedForARetry() throws Exception {
		// The test edits the shared hello.properties and restores it afterwards, since the other
		// test reads the same tree.
		File sarConfig = new File(tmp, "paconfigs/sar/hello.properties");
		String good = FileUtils.readFileToString(sarConfig, "UTF-8");
		// "first" is not an integer, so the hello SAR cannot start.
		FileUtils.write(sarConfig, good + "sar.order=first\n", "UTF-8");
		PApp papp = PApp.getInstance();
		try {
			papp.startup();
			fail("sar.order must be an integer");
		} catch (PAppException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("sar.order"));
		}
		// The failed startup leaves the PApp stopped, so the retry with the restored file returns
		// true.
		assertFalse(papp.isRunning());
		FileUtils.write(sarConfig, good, "UTF-8");
		try {
			assertTrue(papp.startup());
			assertTrue(papp.isRunning("hello"));
		} finally {
			papp.shutdown();
		}
	}

	@Test
	public void missingLibs() {
		// A separate home2 directory keeps this test's files apart from the running PApp's home.
		PAppAttrs attrs = new PAppAttrs("lib-papp", Pafa5ConfigUtils.toProperties("papp.local.home.dir=" + tmp + "/home2"));
		HomeDirectory home = new HomeDirectoryImpl(attrs);
		attrs.setLibList("missing.jar");
		try {
			new PAppClassLoaderFactory(attrs, home);
			fail("a papp.lib.list entry is required");
		} catch (PizzaException ex) {
			// A missing PApp lib fails at construction, and the message names its pizza path.
			assertTrue(ex.getMessage(), ex.getMessage().contains("pizza:/lib/missing.jar"));
		}
		// A missing sar.lib only warns; a missing sar.ex-lib.list entry fails the SAR.
		SARAttrs sar = new SARAttrs("ghost", Pafa5ConfigUtils.toProperties("sar.lib=missing.jar\nsar.ivy.enable=false"));
		// A missing sar.lib still yields a class loader.
		assertNotNull(new SARClassLoaderFactory(sar, home).getClassLoader(null));
		// The properties set no sar.base.package, so it is null.
		assertNull(sar.getBasePackage());
		sar = new SARAttrs("ghost", Pafa5ConfigUtils.toProperties("sar.ex-lib.list=missing.jar\nsar.ivy.enable=false"));
		try {
			new SARClassLoaderFactory(sar, home).getClassLoader(null);
			fail("a sar.ex-lib.list entry is required");
		} catch (PizzaException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("resource<lib/missing.jar> not existed"));
		}
	}
}
