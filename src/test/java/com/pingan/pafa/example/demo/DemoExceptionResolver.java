/*
 * Turns an IllegalStateException from an ESA into a response with code "500" and the exception's
 * message; for any other throwable it returns null and does not handle it.
 */
package com.pingan.pafa.example.demo;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.esa.exception.ESAExceptionResolver;

/**
 * The example's exception resolver: an IllegalStateException becomes response code "500".
 */
public class DemoExceptionResolver implements ESAExceptionResolver {

	@Override
	public ServiceResponse resolveException(ServiceRequest request, Throwable tx) {
		if (!(tx instanceof IllegalStateException)) {
			return null;
		}
		ServiceResponse response = new ServiceResponse();
		response.setResponseCode("500");
		response.setResponseMsg(tx.getMessage());
		return response;
	}
}
