/*
 * Client for one named ESA. afterPropertiesSet validates the ESA name and the controller bean
 * name, and it needs the ApplicationContext already injected, so the Spring callbacks must run
 * before invoke. Each invoke copies the caller's parameters into a new ServiceRequest and stamps
 * the ESA name as the requested service id. It then looks up the controller bean by name on every
 * call and returns either the model map or the whole response, depending on dataType. Checked
 * controller failures are rethrown unchecked.
 */
package com.garnonia.pafa.appclient;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.utils.ESAPatternUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Calls one ESA (name) through the ApplicationController bean named pafaAc. dataType "map"
 * returns the response model, any other value the ServiceResponse.
 */
public class DefaultActionClient implements IServiceClient, ApplicationContextAware, InitializingBean {

    public static final String DATA_TYPE_MAP = "map";

    private Log logger = LogFactory.getLog(DefaultActionClient.class);

    private ApplicationContext applicationContext;

    /**
     * Defaults to "map". The comparison in invoke is exact and case-sensitive, so a value such as
     * "MAP" returns the whole response.
     */
    private String dataType = DATA_TYPE_MAP;

    /**
     * When true, invoke skips its debug logging even if the logger has debug enabled.
     */
    private boolean disableLog;

    private String pafaAc;

    private String name;

    private Class<?> handleClazz;

    public void afterPropertiesSet() {
        ESAPatternUtils.check(name);
        if (pafaAc == null || pafaAc.trim().length() == 0) {
            throw new IllegalArgumentException("pafaAc is required for ESA<" + name + ">.");
        }
        if (applicationContext == null) {
            throw new IllegalStateException("ApplicationContext not set for ESA<" + name + ">.");
        }
        if (handleClazz != null) {
            // The log category is replaced only after all properties are set, so the order of
            // setter calls does not matter.
            logger = LogFactory.getLog(handleClazz);
        }
    }

    public Object invoke(ServiceParams params) {
        // The map constructor copies params, so setting the service id below does not add it to
        // the caller's ServiceParams.
        ServiceRequest request = new ServiceRequest(params);
        request.setRequestedServiceID(name);
        // Computed once, so the request and response log lines are either both written or both
        // skipped.
        boolean debug = !disableLog && logger.isDebugEnabled();
        if (debug) {
            logger.debug("Invoke ESA<" + name + "> by <" + pafaAc + ">, params=" + params);
        }
        // The bean is fetched on every call; a missing bean, or one that is not an
        // ApplicationController, fails here with a Spring BeansException.
        ApplicationController controller = applicationContext.getBean(pafaAc, ApplicationController.class);
        ServiceResponse response;
        try {
            response = controller.handleRequest(request);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Invoke ESA<" + name + "> failed: " + e.getMessage(), e);
        }
        if (debug) {
            logger.debug("ESA<" + name + "> response=" + response);
        }
        if (DATA_TYPE_MAP.equals(dataType)) {
            // A null response yields null here rather than a NullPointerException.
            return response == null ? null : response.getModel();
        }
        return response;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDisableLog(boolean disableLog) {
        this.disableLog = disableLog;
    }

    public void setPafaAc(String pafaAc) {
        this.pafaAc = pafaAc;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The class the client logs for. */
    public void setHandleClazz(Class<?> handleClazz) {
        this.handleClazz = handleClazz;
    }
}
