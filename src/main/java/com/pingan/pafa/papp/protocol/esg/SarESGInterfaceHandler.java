/*
 * Lets the ESG context deliver web requests to one SAR by forwarding each call to the SARContext
 * given at construction.
 */
package com.pingan.pafa.papp.protocol.esg;

import com.garnonia.esg.rpc.protocol.springrest.ESGInterfaceHandler;
import com.pingan.pafa.papp.sar.SARContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 内置处理器实现.
 *
 */
public class SarESGInterfaceHandler implements ESGInterfaceHandler {
	private transient SARContext context;
	public SarESGInterfaceHandler() {}
	public SarESGInterfaceHandler(SARContext context) {
		this.context = context;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The boolean from handleWebRequest, which tells whether the SAR handled the request, is
		// not used here.
		context.handleWebRequest(request, response);
	}
}
