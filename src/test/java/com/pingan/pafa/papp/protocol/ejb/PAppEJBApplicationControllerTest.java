/*
 * Plays the EJB container around PAppEJBApplicationController. A JNDI provider, chosen through a
 * system property, serves one environment entry that names the example pizza config. The test then
 * creates the bean, sends one echo request through it and removes it. The bean must start PApp
 * from that entry alone and stop it again on removal.
 */
package com.pingan.pafa.papp.protocol.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PApp;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContext;

/**
 * Does the EJB container's part: the environment entry in an in-JVM naming context, then
 * ejbCreate, handleRequest and ejbRemove.
 */
public class PAppEJBApplicationControllerTest {

	/**
	 * Every context the factory hands out shares this table, so what container() binds here is
	 * what the bean finds when it looks the entry up.
	 */
	private static final Hashtable<String, Object> bindings = new Hashtable<String, Object>();

	/** The naming context of the test: java.naming.factory.initial names this class. */
	public static class NamingFactory implements InitialContextFactory {
		@SuppressWarnings("unchecked")
		public Context getInitialContext(Hashtable<?, ?> env) {
			return new SimpleNamingContext("", bindings, (Hashtable<String, Object>) env);
		}
	}

	@BeforeClass
	public static void container() {
		// Every new InitialContext in this JVM, the bean's included, now comes from NamingFactory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingFactory.class.getName());
		// This port differs from the ones the other test classes set, so their embedded servers do
		// not collide.
		System.setProperty("papp.jetty.port", "19020");
		bindings.put(PAppEJBApplicationController.PIZZA_CONFIG_FILE_ENVIRONMENT_KEY, "file:example/pizza.properties");
	}

	@Test
	public void pappLivesWithTheBean() throws Exception {
		PAppEJBApplicationController bean = new PAppEJBApplicationController();
		bean.ejbCreate();
		try {
			// The config reaches PApp through JNDI; it is not copied into the pizza.config.file
			// system property.
			assertNull(System.getProperty("pizza.config.file"));
			assertTrue(PApp.getInstance().isRunning());
			ServiceRequest request = new ServiceRequest();
			request.setRequestedServiceID("demo.echo");
			request.setParameter("name", "EJB");
			ServiceResponse response = bean.handleRequest(request);
			assertEquals("Hello EJB", response.getModel().get("message"));
		} finally {
			// This sits in finally so PApp is stopped even when an assertion fails; the check
			// below proves that removal stops it.
			bean.ejbRemove();
		}
		assertFalse(PApp.getInstance().isRunning());
	}
}
