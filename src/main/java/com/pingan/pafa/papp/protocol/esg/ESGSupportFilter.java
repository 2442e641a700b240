/*
 * Servlet filter that answers every request itself through the shared ESGContext, always as JSON.
 * Once Spring has injected the configure resource and the servlet context, afterPropertiesSet
 * loads that resource as properties. It then initialises ESGContext with them, and doFilter passes
 * each request to that context.
 */
package com.pingan.pafa.papp.protocol.esg;

import com.garnonia.esg.rpc.protocol.springrest.ESGContext;
import com.pingan.pafa.papp.web.filter.AbstractWebFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ServletContextAware;

/**
 * ESG支持Filter.
 *
 */
public class ESGSupportFilter extends AbstractWebFilter implements InitializingBean, ServletContextAware {
	private ServletContext servletContext;
	private Resource configure;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	/**
	 * Requires configure to be set; Spring calls setServletContext before afterPropertiesSet, so
	 * servletContext is already present here. A read failure becomes a FatalBeanException and bean
	 * creation fails.
	 */
	protected void init() {
		Properties properties = new Properties();
		try (InputStream input = configure.getInputStream()) {
			properties.load(input);
		} catch (IOException e) {
			throw new FatalBeanException(e.getMessage(), e);
		}
		ESGContext.init(properties, servletContext);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,ServletException {
        // The content type is set before ESGContext writes the body; chain.doFilter is never
        // called, so later filters and servlets do not see the request.
        response.setContentType("application/json");
        ESGContext.getInstance().service((HttpServletRequest) request,(HttpServletResponse) response);
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public Resource getConfigure() {
		return configure;
	}
	public void setConfigure(Resource configure) {
		this.configure = configure;
	}
	public ServletContext getServletContext() {
		return servletContext;
	}
}
