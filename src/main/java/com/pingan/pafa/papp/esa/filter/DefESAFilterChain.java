/*
 * Walks a filter list for one request. Each doFilter call advances a shared index, so when a
 * filter calls doFilter on the chain, the walk resumes where the last call stopped. Once the list
 * is used up, the request goes to the target. clear drops the filters and the target and resets
 * the index.
 */
package com.pingan.pafa.papp.esa.filter;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PAppException;

import java.util.List;

/**
 * Runs the ESA filters that match the request, in list order, then hands the request to the
 * target. One chain serves one request.
 */
public class DefESAFilterChain implements ESAFilterChain {

    private List<ESAFilter> filters;

    private ApplicationController target;

    /**
     * Position of the next filter to test; it only moves forward until clear resets it.
     */
    private int index;

    public DefESAFilterChain(List<ESAFilter> filters, ApplicationController target) {
        this.filters = filters;
        this.target = target;
    }

    @Override
    public ServiceResponse doFilter(ServiceRequest request) throws Throwable {
        // Each call moves past the filters that do not match and runs the next one that does.
        while (filters != null && index < filters.size()) {
            // E.g. filters [A matching, B not matching]: the first call runs A; A calls doFilter,
            // B is skipped, and the target handles the request.
            ESAFilter filter = filters.get(index++);
            if (filter.match(request)) {
                return filter.doFilter(request, this);
            }
        }
        // With no target, reaching the end of the list is an error named after the requested ID.
        if (target == null) {
            throw new PAppException("ESA<" + request.getRequestedServiceID() + "> not found.");
        }
        return target.handleRequest(request);
    }

    public void clear() {
        filters = null;
        target = null;
        index = 0;
    }

}
