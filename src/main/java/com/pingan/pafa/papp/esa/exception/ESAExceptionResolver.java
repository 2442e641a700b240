/*
 * Turns a failure thrown while serving a request into the ServiceResponse returned for it.
 */
package com.pingan.pafa.papp.esa.exception;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

public interface ESAExceptionResolver {

    ServiceResponse resolveException(ServiceRequest request, Throwable tx);

}
