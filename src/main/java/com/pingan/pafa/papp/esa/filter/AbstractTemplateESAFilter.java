/*
 * Template filter that wraps the rest of the chain with subclass hooks. preFilter runs first, then
 * the chain, and afterFilter always runs last, receiving the response on success or the thrown
 * error, which is rethrown unchanged.
 */
package com.pingan.pafa.papp.esa.filter;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

public abstract class AbstractTemplateESAFilter extends AbstractESAFilter {

    protected abstract void preFilter(ServiceRequest request);

    protected abstract void afterFilter(ServiceRequest request, ServiceResponse response, Throwable tx);

    @Override
    public ServiceResponse doFilter(ServiceRequest request, ESAFilterChain chain) throws Throwable {
        Throwable tx = null;
        ServiceResponse resp = null;
        try {
            preFilter(request);
            resp = chain.doFilter(request);
            return resp;
        } catch (Throwable ex) {
            tx = ex;
            throw ex;
        } finally {
            // On failure resp is null and tx is set; on success tx is null. An exception thrown by
            // preFilter also reaches afterFilter.
            afterFilter(request, resp, tx);
        }
    }

    @Override
    public abstract int getOrder();

}
