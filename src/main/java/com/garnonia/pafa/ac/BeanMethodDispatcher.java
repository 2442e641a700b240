/*
 * Dispatches a ServiceMethodRequest to a Spring bean by reflection. handleRequest validates the
 * request and looks the bean up by name in the injected ApplicationContext. It then picks a public
 * method with findMethod by name, argument count and argument assignability, invokes it, and wraps
 * the return value in a fresh model map. The context must be set through setApplicationContext
 * before the first request; until then every call fails with IllegalStateException. Checked
 * exceptions from the target method surface as ApplicationControllerException, while unchecked
 * ones pass through as thrown.
 */
package com.garnonia.pafa.ac;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;

/**
 * Handles a ServiceMethodRequest: calls the named public method of the named bean of its
 * ApplicationContext with the request's arguments. The return value is put in the response model
 * under "result".
 */
public class BeanMethodDispatcher implements ApplicationController, ApplicationContextAware {

    /**
     * Model key under which handleRequest stores the invoked method's return value.
     */
    public static final String KEY_RESULT = "result";

    protected Log logger = LogFactory.getLog(getClass());

    private ApplicationContext applicationContext;

    public ServiceResponse handleRequest(ServiceRequest request) throws ApplicationControllerException {
        // Any other ServiceRequest type, and also null, is rejected here before the cast below.
        if (!(request instanceof ServiceMethodRequest)) {
            throw new IllegalArgumentException("Request<" + request + "> is not a ServiceMethodRequest.");
        }
        ServiceMethodRequest methodRequest = (ServiceMethodRequest) request;
        String beanName = methodRequest.getBeanName();
        String methodName = methodRequest.getMethodName();
        if (beanName == null || methodName == null) {
            throw new IllegalArgumentException("Bean name and method name are required: " + request);
        }
        if (applicationContext == null) {
            throw new IllegalStateException("ApplicationContext not set.");
        }
        Object[] args = methodRequest.getArguments();
        // A null argument array is treated as a call with no arguments, so findMethod can compare
        // lengths without a null check.
        if (args == null) {
            args = new Object[0];
        }
        // An unknown bean name makes Spring's getBean throw a BeansException, which propagates
        // unchecked.
        Object bean = applicationContext.getBean(beanName);
        // The lookup uses the bean's runtime class, so when the bean is a proxy, the proxy class's
        // public methods are searched.
        Method method = findMethod(bean.getClass(), methodName, args);
        if (method == null) {
            throw new IllegalArgumentException("Not found method<" + methodName + "> with "
                    + args.length + " matching argument(s) on bean<" + beanName + ">.");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Invoke bean<" + beanName + ">.method<" + methodName + ">.");
        }
        Object result;
        try {
            result = method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside the target method. Unchecked exceptions and
            // errors are rethrown as they are, and an ApplicationControllerException keeps its
            // type. Any other checked exception is wrapped, so the caller sees only the declared
            // exception.
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            if (target instanceof Error) {
                throw (Error) target;
            }
            if (target instanceof ApplicationControllerException) {
                throw (ApplicationControllerException) target;
            }
            throw new ApplicationControllerException(target);
        } catch (IllegalAccessException e) {
            throw new ApplicationControllerException(e);
        }
        // A void method yields null from invoke, so the model then maps "result" to null, which
        // HashMap accepts.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put(KEY_RESULT, result);
        // Response code and message are left null; only the model is filled.
        ServiceResponse response = new ServiceResponse();
        response.setModel(model);
        return response;
    }

    /** The first public method with that name whose parameters accept the arguments. */
    protected Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        // getMethods lists public methods, inherited ones included, in no guaranteed order. When
        // two overloads both accept the arguments, whichever comes first is chosen.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < types.length && match; i++) {
                // isAssignableValue lets a null argument match any non-primitive parameter and
                // lets a wrapper value match its primitive. For example, args {5, null} match
                // (int, String) but not (int, long).
                match = ClassUtils.isAssignableValue(types[i], args[i]);
            }
            if (match) {
                return method;
            }
        }
        // No candidate found; handleRequest turns this null into an IllegalArgumentException.
        return null;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
