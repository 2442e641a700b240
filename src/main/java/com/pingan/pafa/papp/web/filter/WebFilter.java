/*
 * Combines the servlet Filter contract with Spring's init and destroy callbacks, and exposes a
 * list of patterns.
 */
package com.pingan.pafa.papp.web.filter;

import java.util.List;

import javax.servlet.Filter;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Web层的Filter
 */
public interface WebFilter extends Filter, DisposableBean, InitializingBean {

    List<String> getPatterns();
}
