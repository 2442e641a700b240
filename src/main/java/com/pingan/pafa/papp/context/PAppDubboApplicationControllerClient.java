/*
 * Routes a service request to the in-process PApp when the requested service is exported locally,
 * and otherwise to the inherited Dubbo client. handleRequest checks three things in order: the
 * localPriority field, the request's "pafa_local_priority" parameter, then PApp.isExported for the
 * requested service ID. Only when all three pass does it set "pafa_local_flag" on the request and
 * call handleRequestByLocal, passing localInvokeIncludeFilters.
 */
package com.pingan.pafa.papp.context;

import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.appclient.dubbo.ApplicationControllerDubboClient;
import com.pingan.pafa.papp.PApp;

import java.rmi.RemoteException;

public class PAppDubboApplicationControllerClient extends ApplicationControllerDubboClient {
	// 本地优先处理
	private boolean localPriority=true;
	// local invoke include filters
	private boolean localInvokeIncludeFilters = true;
	
	@Override
	public ServiceResponse handleRequest(ServiceRequest request)
			throws ApplicationControllerException, RemoteException {
		if(isLocalPriority()){
			// 判定request对象是否存在指定<key,value>
			Object localPriority=request.getParameter("pafa_local_priority");
			// A missing parameter counts as consent, and so does "true" in any case; any other
			// value, such as "FALSE" or "yes", sends the call remote.
			if(localPriority==null || "true".equalsIgnoreCase(localPriority.toString())){
				String esaName=request.getRequestedServiceID();
				PApp papp=PApp.getInstance();
				// local has export this esaName?
				if(papp.isExported(esaName)){
					if(logger.isInfoEnabled()){
						logger.info("ESA<"+esaName+"> local priority invoked.");
					}
					// 本地请求标志
					request.setParameter("pafa_local_flag", true);
					return papp.handleRequestByLocal(request, localInvokeIncludeFilters);
				}
			}
		}
		// Reached when local priority is off, the request parameter refuses it, or the service is
		// not exported locally.
		return super.handleRequest(request);
	}

	public boolean isLocalPriority() {
		return localPriority;
	}

	public void setLocalPriority(boolean localPriority) {
		this.localPriority = localPriority;
	}

	public boolean isLocalInvokeIncludeFilters() {
		return localInvokeIncludeFilters;
	}

	public void setLocalInvokeIncludeFilters(boolean localInvokeIncludeFilters) {
		this.localInvokeIncludeFilters = localInvokeIncludeFilters;
	}

	
}
