/*
 * Serves ApplicationController calls by forwarding them through Dubbo generic invocation.
 * handleRequest resolves a GenericService for the request's service id and passes both to the
 * inherited handleRequest(request, service) of DubboServiceRequestHandler. References are created
 * lazily, one per ESA name, and shared by all threads through a ConcurrentHashMap guarded by
 * double-checked locking. afterPropertiesSet must run before the first request for consumerName to
 * take effect.
 */
package com.garnonia.pafa.appclient.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * @Description: 通过Dubbo泛化调用远程ESA的ApplicationController
 *
 * Each ESA is referenced as a GenericService whose interface is the ESA name. The registry comes
 * from the consumer config or the global Dubbo properties (dubbo.registry.address); a
 * dubbo.reference.url property (system or Dubbo properties) makes every reference a direct one.
 */
public class ApplicationControllerDubboClient extends DubboServiceRequestHandler implements ApplicationController, InitializingBean {
    
    protected Log logger = LogFactory.getLog(getClass());
    
    private ConsumerConfig consumerConfig;
    
    /**
     * Dubbo application name of this consumer; without it the consumer config's application, then
     * dubbo.application.name, is used.
     */
    private String consumerName;
    
    /**
     * Built from consumerName in afterPropertiesSet. It stays null when no name is given, and then
     * no application is set on references here.
     */
    private ApplicationConfig application;
    
    /**
     * ESA name -> reference; a reference is kept only once it was created successfully.
     */
    private final Map<String, ReferenceConfig<GenericService>> references = new ConcurrentHashMap<String, ReferenceConfig<GenericService>>();
    
    @Override
    public void afterPropertiesSet() throws Exception {
        if (consumerName != null) {
            application = new ApplicationConfig(consumerName);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Dubbo client consumerName=" + consumerName + ",consumerConfig=" + consumerConfig);
        }
    }
    
    @Override
    public ServiceResponse handleRequest(ServiceRequest request) throws ApplicationControllerException, RemoteException {
        // The ESA name used for the reference is the request's requested service id.
        return handleRequest(request, getGenericService(request.getRequestedServiceID()));
    }
    
    protected GenericService getGenericService(String esaName) {
        // Fast path without locking, for names whose reference is already cached.
        ReferenceConfig<GenericService> reference = references.get(esaName);
        if (reference != null) {
            return reference.get();
        }
        synchronized (references) {
            // Checked again under the lock, so two threads racing on a new name create only one
            // reference.
            reference = references.get(esaName);
            if (reference == null) {
                reference = new ReferenceConfig<GenericService>();
                // The ESA name serves as the Dubbo interface name. Generic mode lets the call go
                // through GenericService without that interface class being present.
                reference.setInterface(esaName);
                reference.setGeneric(true);
                if (application != null) {
                    reference.setApplication(application);
                }
                if (consumerConfig != null) {
                    reference.setConsumer(consumerConfig);
                }
                // A failed get() leaves the reference unusable, so it is cached only after it succeeds.
                GenericService service = reference.get();
                references.put(esaName, reference);
                if (logger.isInfoEnabled()) {
                    logger.info("ESA<" + esaName + "> dubbo reference created.");
                }
                return service;
            }
        }
        // Reached when another thread cached the reference between the unlocked check and
        // acquiring the lock.
        return reference.get();
    }
    
    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }
    
    public void setConsumerConfig(ConsumerConfig consumerConfig) {
        this.consumerConfig = consumerConfig;
    }
    
    public String getConsumerName() {
        return consumerName;
    }
    
    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
    }
}
