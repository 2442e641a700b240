/*
 * Spring test ContextLoader that starts the PApp singleton and hands the test a Spring context.
 * Locations are read as SAR names; the first one, or else the first entry of the papp.sar.list
 * property, picks whose context is returned, and with neither PApp's own context is used. It then
 * makes sure PApp has a servlet context, creating a mock one if needed, and stores the chosen
 * context and a new mock session as attributes there for BaseSARTest to read.
 */
package com.pingan.pafa.papp.test;

import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.PAppException;
import com.pingan.pafa.papp.sar.SARContainer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.ContextLoader;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * <pre>
 * SAR ContextLoader.
 * </pre>
 * 
 * 
 */

public class SARContextLoader implements ContextLoader {
	protected final static String DEF_MOCK_SESSION_KEY = "pafa_test_default_mock_session";
	public ApplicationContext loadContext(String... locations) throws Exception {
		String sarName = null;
		if (locations != null && locations.length > 0) {
			// Locations {"a","b"} set the property to "a,b" and choose "a"; this is written before
			// startup() runs.
			System.setProperty("papp.sar.list", StringUtils.arrayToDelimitedString(locations, ","));
			sarName = locations[0];
		} else {
			String sarList = System.getProperty("papp.sar.list");
			if(sarList!=null&&sarList.length()>0){
				sarName = sarList.split(",")[0];
			}
		}
		
		PApp papp = PApp.getInstance();
		papp.startup();
		
		ServletContext servletContext = papp.getServletContext();
		if (servletContext == null) {
			servletContext = createMockServletContext();
			papp.setServletContext(servletContext);
		}
		HttpSession session = createMockSession(servletContext);
		
		ApplicationContext context = null;
		if (sarName != null) {
			SARContainer sar = papp.getSARContainer(sarName);
			// An unknown SAR name fails the load with PAppException after PApp has already
			// started.
			if (sar == null)
				throw new PAppException("SAR<" + sarName + "> not exists...");
			context = sar.getSpringContext();
		} else {
			context = papp.getSpringContext();
		}
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		servletContext.setAttribute(DEF_MOCK_SESSION_KEY, session);
		
		return context;
	}
	public String[] processLocations(Class<?> testClass, String... locations) {
		// Returned unchanged, so loadContext gets the configured locations as SAR names.
		return locations;
	}
	protected MockServletContext createMockServletContext() {
		return new MockServletContext();
	}

	protected MockHttpSession createMockSession(ServletContext servletContext) {
		return new MockHttpSession(servletContext);
	}

}
