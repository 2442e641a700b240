/*
 * Exports two service IDs in a fixed order and handles requests for them. demo.fail always throws
 * IllegalStateException with the name parameter in its message. Any other ID gets a response whose
 * model holds a greeting and the filteredBy value that filters set on the way in, and whose code
 * is taken from that model.
 */
package com.pingan.pafa.example.demo;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.esa.ESADispatcher;
import com.pingan.pafa.papp.esa.ResponseModel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The example's ESAs: demo.echo answers from its parameters, demo.fail throws.
 */
public class DemoESADispatcher implements ESADispatcher {

	@Override
	public Set<String> resolveExportESAs() {
		return new LinkedHashSet<String>(Arrays.asList("demo.echo", "demo.fail"));
	}

	@Override
	public ServiceResponse handleRequest(ServiceRequest request) {
		if ("demo.fail".equals(request.getRequestedServiceID())) {
			throw new IllegalStateException("demo failure for " + request.getParameter("name"));
		}
		ResponseModel model = new ResponseModel();
		model.put("message", "Hello " + request.getParameter("name"));
		model.put("filteredBy", request.getParameter("filteredBy"));
		ServiceResponse response = new ServiceResponse();
		response.setResponseCode(model.getResponseCode());
		response.setModel(model);
		return response;
	}
}
