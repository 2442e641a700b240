/*
 * A filter decides through match whether it applies to a request, and doFilter handles the
 * request, passing it on through the chain.
 */
package com.pingan.pafa.papp.esa.filter;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

public interface ESAFilter {

    boolean match(ServiceRequest request) throws Throwable;

    ServiceResponse doFilter(ServiceRequest request, ESAFilterChain chain) throws Throwable;

}
