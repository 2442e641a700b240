/*
 * Carries the bean name, method name and argument array that BeanMethodDispatcher needs for a
 * reflective call, on top of the inherited ServiceRequest parameters and session.
 */
package com.garnonia.pafa.ac;

import com.garnonia.pafa.app.dto.ServiceRequest;

/**
 * A request that calls a method of a bean of the SAR's Spring context (see BeanMethodDispatcher).
 */
public class ServiceMethodRequest extends ServiceRequest {

    private static final long serialVersionUID = 1L;

    private String beanName;

    private String methodName;

    /**
     * Positional arguments, held as given without copying; null is allowed and is treated by the
     * dispatcher as no arguments.
     */
    private Object[] arguments;

    public ServiceMethodRequest() {
    }

    /**
     * Called with no trailing arguments, Java passes an empty array here, not null.
     */
    public ServiceMethodRequest(String beanName, String methodName, Object... arguments) {
        this.beanName = beanName;
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        // Shows only the call target, not the arguments.
        return "ServiceMethodRequest[" + beanName + "." + methodName + "]";
    }
}
