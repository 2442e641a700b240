/*
 * Offers a web request to each SAR in list order until one reports that it handled it; when none
 * does, it logs a warning on the not-found logger and sends 404. It also holds a processed-request
 * slot that callers set and read, and clear() drops both references.
 */
package com.pingan.pafa.papp.web;

import com.pingan.pafa.papp.sar.SARContainer;
import com.pingan.pafa.papp.sar.SARContext;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * PApp Web请求处理
 * </pre>
 * 
 * 
 */
public class PAppWebRequestHandler implements WebRequestHandler {

	private List<SARContext> sars;
	private HttpServletRequest processedRequest;

	public PAppWebRequestHandler(List<SARContext> sars) {
		super();
		this.sars = sars;
	}

	public void clear() {
		// After clearing, handleRequest answers every request with 404 because the SAR list is
		// null.
		sars = null;
		processedRequest = null;
	}

	/**
	 * @return the processedRequest
	 */
	public HttpServletRequest getProcessedRequest() {
		return processedRequest;
	}

	/**
	 * @param processedRequest
	 *            the processedRequest to set
	 */
	public void setProcessedRequest(HttpServletRequest processedRequest) {
		this.processedRequest = processedRequest;
	}

	@Override
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A null or empty list goes straight to the 404 path.
		if (sars != null && sars.size() > 0) {
			for (int i = 0; i < sars.size(); i++) {
				SARContext sar = sars.get(i);
				// Null entries are skipped and each other entry must be a SARContainer or the cast
				// throws ClassCastException; the first one returning true ends the loop, so list
				// order sets priority.
				if (sar != null
						&& ((SARContainer)sar).handleWebRequest(request, response))
					return;
			}
		}
		noHandlerFound(request, response);
	}

	protected static final Log pageNotFoundLogger = LogFactory
			.getLog("papp.web.notFoundLogger");

	protected void noHandlerFound(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if (pageNotFoundLogger.isWarnEnabled()) {
			pageNotFoundLogger.warn("No mapping found for HTTP request with URI ["
					+ request.getRequestURI() + "] in papp...'");
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
