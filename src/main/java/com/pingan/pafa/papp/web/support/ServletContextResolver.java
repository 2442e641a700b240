/*
 * Declares a single method that hands callers a ServletContext.
 */
package com.pingan.pafa.papp.web.support;

import javax.servlet.ServletContext;

/**
 * 提供一个方法可以获得servletContext
 */
public interface ServletContextResolver {

    ServletContext resolveServletContext();
}
