/*
 * Unchecked exception whose cause DubboServiceRequestHandler unwraps and rethrows after a failed
 * generic call.
 */
package com.garnonia.pafa.dubbo;

/**
 * @Description: dubbo远程调用的业务异常
 */
public class DubboGenericException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public DubboGenericException(String msg, Throwable th) {
        super(msg, th);
    }
    
    public DubboGenericException(Throwable th) {
        super(th);
    }
}
