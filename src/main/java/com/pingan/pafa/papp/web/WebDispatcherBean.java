/*
 * Serves a request from the annotated controllers of one Spring context. setApplicationContext
 * points the handler mapping and the adapter at that context and initialises the adapter.
 * handleRequest then looks up a handler and lets the adapter invoke it, so setApplicationContext
 * must run first.
 */
package com.pingan.pafa.papp.web;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping;

/**
 * SAR默认的Web请求分发器: 由SAR上下文中的@Controller/@RequestMapping处理请求, 没有映射时返回false.
 */
@SuppressWarnings("deprecation")
public class WebDispatcherBean implements WebDispatcher, ApplicationContextAware {

	private final DefaultAnnotationHandlerMapping handlerMapping = new DefaultAnnotationHandlerMapping();

	private final Pafa5AnnotationMethodHandlerAdapter handlerAdapter = new Pafa5AnnotationMethodHandlerAdapter();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		handlerMapping.setApplicationContext(applicationContext);
		handlerAdapter.setApplicationContext(applicationContext);
		try {
			handlerAdapter.afterPropertiesSet();
		} catch (Exception ex) {
			// Adapter set-up failures become unchecked, to fit the signature of
			// setApplicationContext.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			HandlerExecutionChain chain = handlerMapping.getHandler(request);
			if (chain == null) {
				return false;
			}
			handlerAdapter.handle(request, response, chain.getHandler());
			return true;
		} catch (ServletException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other exception, including IOException, is wrapped, so the method throws only
			// ServletException.
			throw new ServletException(ex.getMessage(), ex);
		}
	}
}
