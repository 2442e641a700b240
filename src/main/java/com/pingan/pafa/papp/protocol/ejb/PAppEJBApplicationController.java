/*
 * Stateless session bean that serves the application controller contract over EJB by handing each
 * request to the PApp singleton. On creation it looks up an optional config file path in the
 * bean's JNDI environment. It exposes that path as a system property only while PApp starts up,
 * then clears it. Removing the bean shuts PApp down.
 */
package com.pingan.pafa.papp.protocol.ejb;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.pizza.Pizza;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.springframework.ejb.support.AbstractStatelessSessionBean;
import org.springframework.jndi.JndiLocatorSupport;

public class PAppEJBApplicationController  extends AbstractStatelessSessionBean implements ApplicationController {
	/**
	 * JNDI environment entry read once per bean creation; when it is absent the resolver yields
	 * null and no system property is touched.
	 */
	public static final String PIZZA_CONFIG_FILE_ENVIRONMENT_KEY = "java:comp/env/ejb/PizzaConfigFile";

	private static final long serialVersionUID 	= 1L;
	private PizzaConfigFileResolver pizzaConfigFileResolver = new PizzaConfigFileResolver();
	
	private PApp papp;

	/**
	 * 请求分发.
	 * @param request
	 * @return
	 * @throws ApplicationControllerException
	 */
	@Override
	public ServiceResponse handleRequest(ServiceRequest request) throws ApplicationControllerException, RemoteException {
		return PApp.getInstance().handleRequest(request);
	}

	public void ejbCreate() throws CreateException {
		onEjbCreate();
	}
	
	protected void onEjbCreate() throws CreateException {
		// Null means either no entry or any naming failure; startup still proceeds in both cases.
		String file = pizzaConfigFileResolver.resolve();
		if (file != null) {
			System.out.println("★★★★★  PAppEJBApplicationController: " + Pizza.KEY_CONFIG_FILE + "=" + file);
			// Set just before startup() and cleared in the finally block even if startup throws,
			// so the value is visible only during startup.
			System.setProperty(Pizza.KEY_CONFIG_FILE, file);
		}

		try {
			this.papp = PApp.getInstance();
			papp.startup();
		} finally {
			if (file != null) {
				System.clearProperty(Pizza.KEY_CONFIG_FILE);
			}
		}
	}
	
	public void ejbRemove() {
		papp.shutdown();
	}

	/**
	 * Any NamingException, including a missing entry, is turned into null rather than failing bean
	 * creation.
	 */
	private class PizzaConfigFileResolver extends JndiLocatorSupport {
		public String resolve() {
			try {
				return lookup(PIZZA_CONFIG_FILE_ENVIRONMENT_KEY, String.class);
			} catch (NamingException e) {
				return null;
			}
		}
	}
}
