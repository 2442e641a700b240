/*
 * Web filter that adds an X-Web-Filter header carrying the filter's Spring bean name to every
 * response before passing the request on, and logs its name and URL patterns once its properties
 * are set.
 */
package com.pingan.pafa.example.demo;

import com.pingan.pafa.papp.web.filter.AbstractWebFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.BeanNameAware;

/**
 * The example's web filter: adds its bean name to the response header X-Web-Filter, then
 * passes the request on.
 */
public class DemoWebFilter extends AbstractWebFilter implements BeanNameAware {

	private String name;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		((HttpServletResponse) response).addHeader("X-Web-Filter", name);
		// The header is added before the chain runs, so it is already in place when later code
		// commits the response.
		chain.doFilter(request, response);
	}

	@Override
	public void afterPropertiesSet() {
		logger.info("Web filter <" + name + "> patterns=" + getPatterns());
	}

	@Override
	public void setBeanName(String name) {
		this.name = name;
	}
}
