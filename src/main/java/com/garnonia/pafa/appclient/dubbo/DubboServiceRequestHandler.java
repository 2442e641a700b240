/*
 * Sends a ServiceRequest's parameters as a Dubbo generic call of handleRequest and turns the
 * returned map into a ServiceResponse. handleRequest unwraps a DubboGenericException into its
 * cause, then passes the GenericResult to the protected toServiceResponse.
 */
package com.garnonia.pafa.appclient.dubbo;

import com.alibaba.dubbo.rpc.service.GenericService;
import com.garnonia.pafa.ac.dubbo.GenericParam;
import com.garnonia.pafa.ac.dubbo.GenericResult;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.dubbo.DubboGenericException;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * @Description: 标准的泛化接口服务调用处理者
 *
 */
@SuppressWarnings("deprecation")
public class DubboServiceRequestHandler {
    
    private static final String ACTION_METHOD_NAME = "handleRequest";
    
    protected ServiceResponse handleRequest(ServiceRequest request, GenericService genericService) throws ApplicationControllerException,
            RemoteException {
        GenericResult result = null;
        try {
            // Generic invocation matches the remote method by name and parameter type names, hence
            // GenericParam's full class name; a null request sends a GenericParam holding null.
            result = (GenericResult) genericService.$invoke(ACTION_METHOD_NAME, new String[] { "com.garnonia.pafa.ac.dubbo.GenericParam" },
                    new Object[] { new GenericParam(request == null? null : request.getParameters()) });
        } catch (DubboGenericException ex) {
            // RuntimeException and ApplicationControllerException causes are rethrown as they are;
            // any other cause, null included, is wrapped in a new ApplicationControllerException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof ApplicationControllerException) {
                throw (ApplicationControllerException) cause;
            }
            throw new ApplicationControllerException(cause);
        }
        return toServiceResponse(result);
    }
    
    /**
     * Returns null when the result or its map is null; otherwise the whole map becomes the model,
     * and a non-String responseCode or responseMsg throws ClassCastException.
     */
    protected ServiceResponse toServiceResponse(GenericResult result) {
        Map<?, ?> resultMap = (result == null ? null : result.getResult());
        if (resultMap != null) {
            ServiceResponse response = new ServiceResponse();
            response.setResponseCode((String) resultMap.get("responseCode"));
            response.setResponseMsg((String) resultMap.get("responseMsg"));
            response.setModel(resultMap);
            return response;
        }
        return null;
    }
}
