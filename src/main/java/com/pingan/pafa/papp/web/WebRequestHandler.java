/*
 * Contract for handling a servlet request and response, with a getter and setter for a processed
 * request kept alongside.
 */
package com.pingan.pafa.papp.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * Web请求处理
 * </pre>
 * 
 * 
 */
public interface WebRequestHandler {
	void handleRequest(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception;
	void setProcessedRequest(HttpServletRequest processedRequest);
	HttpServletRequest getProcessedRequest();
}
