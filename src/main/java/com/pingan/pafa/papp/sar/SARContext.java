/*
 * Contract for a SAR unit that handles service requests as an application controller and also
 * exposes its Spring context, its name, a running flag and servlet request handling.
 */
package com.pingan.pafa.papp.sar;

import com.garnonia.pafa.app.biz.ac.ApplicationController;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ConfigurableApplicationContext;

public interface SARContext extends ApplicationController {
	ConfigurableApplicationContext getSpringContext();

	String getSARName();

	boolean handleWebRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException;

	boolean isRunning();
}
