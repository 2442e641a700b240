/*
 * Application controller that forwards each request to a SAR dispatcher, chosen either by SAR name
 * from the PApp container or, when no name is set, from the current Spring context.
 */
package com.pingan.pafa.papp.sar.context;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.sar.SARDispatcher;

import java.rmi.RemoteException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SARLocalApplicationController implements ApplicationController,
		ApplicationContextAware {
	private ApplicationContext applicationContext;
	private String sarName;

	@Override
	public ServiceResponse handleRequest(ServiceRequest request)
			throws ApplicationControllerException, RemoteException {
		ApplicationController dispatcher = null;
		// A set name is looked up in the global PApp instance on each request; otherwise the
		// default dispatcher bean of this context is used, which requires setApplicationContext to
		// have run. The dispatcher's response or exception is passed straight back.
		if (sarName != null) {
			dispatcher = PApp.getInstance().getSARContainer(sarName);
		} else {
			dispatcher = applicationContext.getBean(
					SARSpringContext.BEAN_NAME_DEF_DISPATCHER,
					SARDispatcher.class);
		}
		return dispatcher.handleRequest(request);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public String getSarName() {
		return sarName;
	}

	public void setSarName(String sarName) {
		this.sarName = sarName;
	}
}
