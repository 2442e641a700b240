package com.pingan.pafa.papp.web;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * Web请求分发器
 * </pre>
 * 
 * 
 */
public interface WebDispatcher {
	/**
	 * @param request
	 * @param response
	 * @return true if request have handled,otherwise false.
	 * @throws ServletException
	 */
	boolean handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException;
}
