/*
 * Passes a request to the next filter in line and returns its response.
 */
package com.pingan.pafa.papp.esa.filter;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

public interface ESAFilterChain {

    ServiceResponse doFilter(ServiceRequest request) throws Throwable;

}
