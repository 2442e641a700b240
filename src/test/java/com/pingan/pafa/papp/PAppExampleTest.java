/*
 * Starts the example PApp once for the whole class, much as PAppMain does, and shares it through
 * the static papp. The tests cover ESA routing through filters, ESA name validation, stopping and
 * restarting one SAR, bean-method requests, and calls through a local controller and an action
 * client. Each test must leave the PApp fully running, because JUnit fixes no test order. The
 * class teardown then checks that shutdown stops every SAR and that the stopped PApp refuses
 * requests.
 */
package com.pingan.pafa.papp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnonia.pafa.ac.ServiceMethodRequest;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.appclient.ServiceParams;
import com.pingan.pafa.papp.context.PAppLocalApplicationController;
import com.pingan.pafa.papp.esa.client.ActionClientFactoryBean;
import com.pingan.pafa.papp.sar.SARContainer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The example PApp (example/pizza.properties) started and stopped the way PAppMain does it.
 */
public class PAppExampleTest {

	private static PApp papp;

	@BeforeClass
	public static void startExample() {
		// Both properties are set before getInstance and startup, so they are in place whenever
		// the PApp reads its configuration.
		System.setProperty("pizza.config.file", "file:example/pizza.properties");
		System.setProperty("papp.jetty.port", "18301");
		papp = PApp.getInstance();
		assertTrue(papp.startup());
		// startup returns true only when it changes state; a call on a running PApp returns false.
		assertFalse("a second startup does nothing", papp.startup());
	}

	@AfterClass
	public static void shutdownExample() {
		// The container is fetched while the PApp still runs, so its own state can be checked
		// after the PApp stops.
		SARContainer demo = papp.getSARContainer("demo");
		assertTrue(papp.shutdown());
		assertFalse(papp.isRunning());
		assertFalse(papp.isRunning("demo"));
		assertFalse(demo.isRunning());
		// Like startup, shutdown returns false when there is nothing to stop.
		assertFalse(papp.shutdown());
		try {
			papp.handleRequest(request("demo.echo", "x"));
			fail("a stopped PApp takes no requests");
		} catch (PAppException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("not startup"));
		}
	}

	/**
	 * Builds a request that carries the target ESA name and a single "name" parameter.
	 */
	private static ServiceRequest request(String esa, String name) {
		ServiceRequest request = new ServiceRequest();
		request.setRequestedServiceID(esa);
		request.setParameter("name", name);
		return request;
	}

	@Test
	public void startupRunsBothSARsAndExportsTheirESAs() {
		assertTrue(papp.isRunning());
		assertTrue(papp.isRunning("demo"));
		assertTrue(papp.isRunning("calc"));
		assertTrue(papp.isExported("demo.echo"));
		assertTrue(papp.isExported("demo.fail"));
		assertEquals("calc", papp.getSARContainer("calc").getSARName());
		assertNull(papp.getSARContainer("nope", false));
	}

	@Test
	public void esaRequestsPassTheFiltersAndReachTheirSAR() {
		ServiceResponse response = papp.handleRequest(request("demo.echo", "Ann"));
		assertEquals("Hello Ann", response.getModel().get("message"));
		// The order in filteredBy shows that the PApp-level filter runs before the SAR's own
		// filter.
		assertEquals("pappFilter,demoFilter", response.getModel().get("filteredBy"));

		ServiceResponse failed = papp.handleRequest(request("demo.fail", "Bob"));
		// A failing ESA comes back as a response with code "500" and its message. An unknown ESA,
		// by contrast, throws PAppException.
		assertEquals("500", failed.getResponseCode());
		assertEquals("demo failure for Bob", failed.getResponseMsg());

		try {
			papp.handleRequest(request("demo.missing", "x"));
			fail("unknown ESA");
		} catch (PAppException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("demo.missing"));
		}
	}

	@Test
	public void invalidOrRepeatedESANamesAreRefusedAtExport() {
		// Names with a space, a slash, or no characters at all are rejected with
		// IllegalArgumentException, and nothing is left exported.
		for (String name : new String[] { "demo echo", "demo/echo", "" }) {
			try {
				papp.export(name, papp.getSARContainer("calc"), null);
				fail("invalid ESA name <" + name + "> exported");
			} catch (IllegalArgumentException ex) {
				assertFalse(papp.isExported(name));
			}
		}
		try {
			// A well-formed name that is already exported fails differently, with a PAppException
			// that mentions "repeat".
			papp.export("demo.echo", papp.getSARContainer("calc"), null);
			fail("repeated ESA exported");
		} catch (PAppException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("repeat"));
		}
	}

	@Test
	public void oneSARStopsAndStartsAlone() {
		// Stopping only demo unexports its ESAs, while calc keeps running.
		assertTrue(papp.shutdown("demo"));
		assertFalse(papp.isRunning("demo"));
		assertFalse(papp.isExported("demo.echo"));
		assertFalse(papp.isExported("demo.fail"));
		assertFalse("already stopped", papp.shutdown("demo"));
		assertTrue(papp.isRunning("calc"));
		try {
			papp.handleRequest(request("demo.echo", "x"));
			fail("the ESA of a stopped SAR");
		} catch (PAppException expected) {
		}

		// Demo is restarted here so that later tests sharing the PApp still find its ESAs
		// exported.
		assertTrue(papp.startup("demo"));
		assertFalse("already running", papp.startup("demo"));
		assertTrue(papp.isRunning("demo"));
		assertTrue(papp.isExported("demo.echo"));
		assertEquals("Hello Cy", papp.handleRequest(request("demo.echo", "Cy")).getModel().get("message"));
	}

	@Test
	public void beanMethodRequestCallsTheSARBean() throws Exception {
		// The request names bean "calculator", method "add" and arguments 2 and 3, and the model's
		// "result" holds 2 + 3 = 5.
		ServiceResponse response = papp.getSARContainer("calc")
				.handleRequest(new ServiceMethodRequest("calculator", "add", 2, 3));
		assertEquals(5, response.getModel().get("result"));
		try {
			// A String first argument matches no add method on the bean, so the container throws
			// IllegalArgumentException naming "add".
			papp.getSARContainer("calc").handleRequest(new ServiceMethodRequest("calculator", "add", "2", 3));
			fail("no add(String,Integer)");
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("add"));
		}
	}

	@Test
	public void localControllerAndActionClientCallThePApp() throws Exception {
		// A controller created with no wiring still reaches the running PApp, as the echoed name
		// shows.
		PAppLocalApplicationController ac = new PAppLocalApplicationController();
		assertEquals("Hello Dee", ac.handleRequest(request("demo.echo", "Dee")).getModel().get("message"));

		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("localAc", new RootBeanDefinition(PAppLocalApplicationController.class));
		RootBeanDefinition factory = new RootBeanDefinition(ActionClientFactoryBean.class);
		// pafaAc takes the bean name of the controller, here "localAc".
		factory.getPropertyValues().add("pafaAc", "localAc");
		context.registerBeanDefinition("actionClientFactory", factory);
		context.refresh();
		try {
			ActionClientFactoryBean clients = context.getBean(ActionClientFactoryBean.class);
			ServiceParams params = new ServiceParams();
			params.set("name", "Eve");
			Map<?, ?> model = (Map<?, ?>) clients.get("demo.echo").invoke(params);
			assertEquals("Hello Eve", model.get("message"));
			// The lookup trims surrounding spaces and returns the same client instance for the
			// same ESA name.
			assertTrue(clients.get(" demo.echo ") == clients.get("demo.echo"));
			// With dataType "response", invoke returns the whole ServiceResponse instead of its
			// model, so the failed call shows code 500 and a null model.
			clients.setDataType("response");
			ServiceResponse failed = (ServiceResponse) clients.get("demo.fail").invoke(params);
			assertEquals("500", failed.getResponseCode());
			assertNull(failed.getModel());
		} finally {
			context.close();
		}
	}
}
