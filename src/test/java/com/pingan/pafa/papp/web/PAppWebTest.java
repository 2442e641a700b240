/*
 * Starts the example PApp once for the class on a fixed port and calls it over real HTTP. get
 * collects the status, the X-Web-Filter header and the body. The tests read the header to see
 * which web filter ran; no header means either the ESG filter answered or nothing was dispatched.
 * The last test stops the demo SAR and restarts it in a finally block, so the other tests still
 * find it running.
 */
package com.pingan.pafa.papp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pingan.pafa.papp.PApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP into the example PApp (example/pizza.properties) on its embedded Jetty: the demo SAR's
 * controller, the web filters and the ESG gateway filter of papp/demo-papp.spring.xml.
 */
public class PAppWebTest {

	private static final String PORT = "18401";

	private static PApp papp;

	@BeforeClass
	public static void startExample() {
		// Both properties must be in place before startup, which reads the config file and the
		// Jetty port.
		System.setProperty("pizza.config.file", "file:example/pizza.properties");
		System.setProperty("papp.jetty.port", PORT);
		papp = PApp.getInstance();
		assertTrue(papp.startup());
	}

	@AfterClass
	public static void shutdownExample() {
		papp.shutdown();
	}

	/** Status, X-Web-Filter header values (null when none) and body of a GET. */
	private static Object[] get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		try {
			int status = connection.getResponseCode();
			// getInputStream throws for a 4xx or 5xx status, so error bodies are read from the
			// error stream instead.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// The \A pattern matches only at the start of input, so the whole stream becomes one
			// token; an empty body has no token and yields an empty string.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String body = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			// getHeaderFields gives a list of values per header name, or null when X-Web-Filter
			// was not sent at all.
			return new Object[] { status, connection.getHeaderFields().get("X-Web-Filter"), body };
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void getReachesTheControllerThroughTheMatchingFilterOnly() throws IOException {
		Object[] answer = get("/demo/hello?name=Ann");
		assertEquals(200, answer[0]);
		assertEquals(Arrays.asList("demoWebFilter"), answer[1]);
		assertEquals("Hello Ann", answer[2]);
	}

	@Test
	public void unmappedPathsAnswer404AndResourcesAreNotDispatched() throws IOException {
		Object[] unmapped = get("/demo/nothing?name=Ann");
		assertEquals(404, unmapped[0]);
		assertEquals("dispatched: its filter ran", Arrays.asList("demoWebFilter"), unmapped[1]);
		Object[] noSAR = get("/static/logo");
		assertEquals(404, noSAR[0]);
		assertEquals(Arrays.asList("staticWebFilter"), noSAR[1]);
		// These resource paths, upper-case .JS included, reach no filter at all and fall through
		// to 404.
		for (String resource : new String[] { "/demo/site.css", "/static/app.JS" }) {
			Object[] answer = get(resource);
			assertEquals(resource, 404, answer[0]);
			assertNull(resource + " reached a filter", answer[1]);
		}
	}

	@Test
	public void esgFilterServesTheSARWhileItRuns() throws IOException {
		Object[] answer = get("/demo/hello.json?name=Bea");
		assertEquals(200, answer[0]);
		assertEquals("Hello Bea", answer[2]);
		assertNull("the ESG filter answers itself: the filters after it do not run", answer[1]);

		assertTrue(papp.shutdown("demo"));
		try {
			// Unexported: the ESG gateway answers 404 (a stopped SAR's handler would answer 200).
			assertEquals(404, get("/demo/hello.json?name=Bea")[0]);
			assertEquals(404, get("/demo/hello?name=Bea")[0]);
		} finally {
			// The SAR is restarted in finally so the other tests in this class still find the demo
			// SAR running.
			assertTrue(papp.startup("demo"));
		}
		assertEquals("Hello Cy", get("/demo/hello.json?name=Cy")[2]);
	}
}
