/*
 * Implements ApplicationController by passing each request unchanged to the PApp singleton's
 * handleRequest.
 */
package com.pingan.pafa.papp.context;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PApp;

import java.rmi.RemoteException;

/**
 * Unlike the Dubbo client, it sets no "pafa_local_flag" and has no remote fallback, and exceptions
 * from PApp reach the caller unchanged.
 */
public class PAppLocalApplicationController implements ApplicationController {
	
	/* (non-Javadoc)
	 * @see com.garnonia.pafa.app.biz.ac.ApplicationController#handleRequest(com.garnonia.pafa.app.dto.ServiceRequest)
	 */
	@Override
	public ServiceResponse handleRequest(ServiceRequest request)
			throws ApplicationControllerException, RemoteException {
		// hand over $request to papp
		return PApp.getInstance().handleRequest(request);
	}

}
