/*
 * Runs the example's demo SAR through BaseSARTest. It checks that the annotations became the
 * system properties PApp reads. It checks that one Spring context serves as the injected context,
 * the SAR container's context and the servlet root. It then checks that the demo.echo service and
 * the /demo/hello controller both answer.
 */
package com.pingan.pafa.papp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.pizza.Pizza;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.web.context.WebApplicationContext;

/**
 * The example's demo SAR under test: its context injected, an ESA and a controller called.
 */
@ContextConfiguration(locations = "demo")
@SARContextConfiguration(pizzaConfigFile = "file:example/pizza.properties", protocols = "jetty")
public class DemoSARTest extends BaseSARTest {

	static {
		// The SAR's Jetty gets a port of its own, set when the class is initialised, so it does
		// not share a port with the other test classes.
		System.setProperty("papp.jetty.port", "19030");
	}

	@Test
	public void demoSarAnswers() throws Exception {
		assertEquals("demo-papp", Pizza.getAppName());
		assertEquals("demo", System.getProperty("papp.sar.list"));
		assertEquals("jetty", System.getProperty("papp.protocols"));
		assertSame(PApp.getInstance().getSARContainer("demo").getSpringContext(), applicationContext);
		assertSame(applicationContext, getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));

		ServiceRequest request = new ServiceRequest();
		request.setRequestedServiceID("demo.echo");
		request.setParameter("name", "Ann");
		// This goes through the service path, not HTTP; the echo service puts its greeting under
		// message in the model.
		ServiceResponse response = handleRequest(request);
		assertEquals("Hello Ann", response.getModel().get("message"));

		MockHttpServletResponse web = createMockResponse();
		// handleWebRequest returns the body written to web, which afterwards also holds the
		// status.
		assertEquals("Hello Bob", handleWebRequest(createMockRequest("/demo/hello", "name=Bob"), web));
		assertEquals(200, web.getStatus());
	}
}
