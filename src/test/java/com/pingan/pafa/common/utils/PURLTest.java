/*
 * Checks how PURL parses its address forms (protocol, credentials, host list, path, typed
 * parameters with defaults, and invalid ports) and how Pafa5ConfigUtils splits lists and builds
 * Properties.
 */
package com.pingan.pafa.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class PURLTest {

	@Test
	public void parsesTheAddressForms() {
		PURL url = PURL.valueOf("redis://u:pw@h1:6379,h2:6380/db?timeout=2000&test=true");
		assertEquals("redis", url.getProtocol());
		assertEquals("u", url.getUsername());
		assertEquals("pw", url.getPassword());
		assertEquals("h1", url.getHost());
		assertEquals(6379, url.getPort());
		// The address keeps every host:port, while getHost and getPort give only the first.
		assertEquals("h1:6379,h2:6380", url.getAddress());
		assertEquals("db", url.getPath());
		assertEquals(2000, url.getParameter("timeout", 1));
		assertEquals(true, url.getParameter("test", false));
		assertEquals(7, url.getParameter("missing", 7));

		// With no host the port is 0, getPort(6379) falls back to its argument, and the path keeps
		// its leading slash, unlike "db" after a host.
		url = PURL.valueOf("local:///data");
		assertNull(url.getHost());
		assertEquals("/data", url.getPath());
		assertEquals(0, url.getPort());
		assertEquals(6379, url.getPort(6379));

		// After "//", "classpath:" parses as the host; without "//" the same text has no host, and
		// in both cases the path is "x".
		url = PURL.valueOf("local://classpath:/x");
		assertEquals("classpath:", url.getHost());
		assertEquals("x", url.getPath());
		url = PURL.valueOf("classpath:/x");
		assertNull(url.getHost());
		assertEquals("x", url.getPath());

		url = PURL.valueOf("127.0.0.1:2181");
		assertEquals("127.0.0.1", url.getHost());
		assertEquals(2181, url.getPort());
		try {
			PURL.valueOf("redis://h1:port");
			fail("a port must be a number");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void splitKeepsOrderAndDropsBlanks() {
		assertNull(Pafa5ConfigUtils.split(null));
		// Blank entries and the repeated "a" are dropped while first-seen order is kept.
		assertEquals(Arrays.asList("b", "a", "c"), new ArrayList<String>(Pafa5ConfigUtils.split(" b, a ,,c,a ")));
		assertEquals("v", Pafa5ConfigUtils.toProperties("k=v").getProperty("k"));
		assertEquals(0, Pafa5ConfigUtils.toProperties(null).size());
	}
}
