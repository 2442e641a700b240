/*
 * Gives JUnit tests a Spring context built by SARContextLoader, plus helpers that build mock HTTP
 * requests and responses and run them through the PApp singleton. Each request is built on the
 * servlet context PApp holds and gets the mock session the loader stored there, so the helpers
 * work only after the runner has loaded the context. Every createMockRequest overload ends in
 * _createMockRequest, which normalizes the URI, picks the method and parses form text;
 * forJSONParams can then turn the request into a JSON POST.
 */
package com.pingan.pafa.papp.test;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.testing.MockTools;
import com.garnonia.pafa.testing.PafaTestExecutionListener;
import com.garnonia.pafa.web.testing.FormParamsParser;
import com.pingan.pafa.papp.PApp;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * SAR测试基类
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(loader = SARContextLoader.class)
@TestExecutionListeners({ DependencyInjectionTestExecutionListener.class,
		DirtiesContextTestExecutionListener.class, PafaTestExecutionListener.class, SARTestExecutionListener.class })
public class BaseSARTest extends MockTools implements InitializingBean, ApplicationContextAware {
	protected Log logger = LogFactory.getLog(getClass());
	// Applied to every request from _createMockRequest and every response from createMockResponse,
	// so it is also the byte encoding forJSONParams uses for those requests.
	protected String charset = "UTF-8";
	protected ApplicationContext applicationContext;
	// With a null method, _createMockRequest chooses GET because no form text is given.
	protected MockHttpServletRequest createMockRequest(String uri) {
		return createMockRequest(uri, (RequestMethod)null);
	}

	protected MockHttpServletRequest createMockRequest(String uri,
			RequestMethod method) {
		return createMockRequest(uri, method, null);
	}

	protected MockHttpServletRequest createMockRequest(String uri,
			String formParams) {
		return createMockRequest(uri, null, formParams);
	}

	protected MockHttpServletRequest createMockRequest(String uri,
			RequestMethod method, String formParams) {
		return _createMockRequest(uri, method, formParams);
	}

	protected MockHttpServletRequest forJSONParams(MockHttpServletRequest request,Object jsonObj){
		return forJSONParams(request,toJson(jsonObj));
	}
	// Forces POST and a JSON content type whatever method the request had, and writes the text as
	// the body in the request's character encoding; if that encoding is unsupported, the stack
	// trace is printed and the body is left unchanged.
	protected MockHttpServletRequest forJSONParams(MockHttpServletRequest request,String json){
		request.setContentType("application/json");
		request.setMethod("POST");
		try {
			request.setContent(json.getBytes(request.getCharacterEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return request;
	}

	private MockHttpServletRequest _createMockRequest(String uri,
			RequestMethod method, String formParams) {
		if (uri == null) {
			throw new IllegalArgumentException("URI is null");
		}
		uri = uri.trim().replaceAll("\\\\", "/");
		if (uri.charAt(0) != '/') {
			uri = "/" + uri;
		}
		MockHttpServletRequest request = new MockHttpServletRequest(
				getServletContext());
		request.setSession(getMockSession());
		request.setRequestURI(uri);

		// With no explicit method, non-empty form text means POST and null or empty text means
		// GET; whitespace-only text passes this length check as POST, yet hasText below adds no
		// parameters.
		if (method == null) {
			if (formParams != null && formParams.length() != 0) {
				method = RequestMethod.POST;
			} else {
				method = RequestMethod.GET;
			}
		}
		request.setMethod(method.toString());

		Map<String, String[]> paramsMap = null;
		if (StringUtils.hasText(formParams)) {
			paramsMap = new FormParamsParser().parse(formParams);
		}
		if (paramsMap != null) {
			request.setParameters(paramsMap);
		}
		request.setCharacterEncoding(charset);
		return request;
	}

	// Returns the session SARContextLoader stored under DEF_MOCK_SESSION_KEY, so all requests
	// built in a run share it; null if the loader has not run on this servlet context.
	protected MockHttpSession getMockSession() {
		return (MockHttpSession) getServletContext().getAttribute(
				SARContextLoader.DEF_MOCK_SESSION_KEY);
	}

	protected ServletContext getServletContext() {
		return PApp.getInstance().getServletContext();
	}

	protected String handleWebRequest(MockHttpServletRequest request,
			MockHttpServletResponse response) throws Exception {
		// The response body is read back with the response's character encoding, which
		// createMockResponse sets to charset.
		PApp.getInstance().handleWebRequest(request, response);
		return response.getContentAsString();
	}

	protected ServiceResponse handleRequest(ServiceRequest request)
			throws Exception {
		return PApp.getInstance().handleRequest(request);
	}

	protected MockHttpServletResponse createMockResponse() {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		resp.setCharacterEncoding(charset);
		return resp;
	}

	public final void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	// Does nothing here; subclasses can override it for setup that needs the injected context.
	public void afterPropertiesSet() throws Exception {
	}
}
