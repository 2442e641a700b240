/*
 * Defines the single entry point every controller implements: a ServiceRequest goes in and a
 * ServiceResponse comes out.
 */
package com.garnonia.pafa.app.biz.ac;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

import java.rmi.RemoteException;

/**
 * 应用控制器: handles a service request.
 */
public interface ApplicationController {

    ServiceResponse handleRequest(ServiceRequest request) throws ApplicationControllerException, RemoteException;
}
