/*
 * ESA filter that appends its name to the filteredBy request parameter, separated by commas, then
 * passes the request down the chain; filters named a then b leave "a,b".
 */
package com.pingan.pafa.example.demo;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.esa.filter.AbstractESAFilter;
import com.pingan.pafa.papp.esa.filter.ESAFilterChain;

/**
 * The example's ESA filter: records its passage (its name) in the request parameter filteredBy.
 */
public class DemoESAFilter extends AbstractESAFilter {

	private String name = "demoFilter";

	@Override
	public ServiceResponse doFilter(ServiceRequest request, ESAFilterChain chain) throws Throwable {
		Object before = request.getParameter("filteredBy");
		request.setParameter("filteredBy", (before == null ? "" : before + ",") + name);
		return chain.doFilter(request);
	}

	public void setName(String name) {
		this.name = name;
	}
}
