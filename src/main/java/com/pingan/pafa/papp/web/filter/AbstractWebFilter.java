/*
 * Supplies the WebFilter pattern list and keeps the FilterConfig from init for subclasses, which
 * write doFilter. Patterns stay null until set, and PAppWebDispatcherBean skips a filter whose
 * patterns are null.
 */
package com.pingan.pafa.papp.web.filter;

import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the WebFilter beans: holds the URL patterns set in the Spring configuration. The filter
 * is a Spring bean, so its life cycle is that of the bean (afterPropertiesSet/destroy); init gets
 * only the filter config.
 */
public abstract class AbstractWebFilter implements WebFilter {

	protected Log logger = LogFactory.getLog(getClass());

	private List<String> patterns;

	/**
	 * Null until init is called.
	 */
	protected FilterConfig filterConfig;

	@Override
	public List<String> getPatterns() {
		return patterns;
	}

	public void setPatterns(List<String> patterns) {
		this.patterns = patterns;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	@Override
	public void destroy() {
		// Holds no resources of its own.
	}

}
