/*
 * Prepares the Dubbo registry and protocol configs in afterPropertiesSet and hands them out
 * through the overridden getRegistryConfig and getProtocolConfig, which throw once the configs are
 * cleared. init merges a default properties template, filled with the pizza manager, app name and
 * local host and then passed through the embedded value resolver, with an optional properties
 * resource. It then forces dubbo.application.name to appName and publishes the result through
 * Dubbo's ConfigUtils before filling the configs. Lifecycle stop clears the configs and start
 * rebuilds them only after a stop.
 */
package com.pingan.pafa.papp.protocol.dubbo;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.papp.PAppException;
import com.pingan.pafa.papp.utils.PAppInnerResourceUtils;
import com.pingan.pafa.pizza.Pizza;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.context.Lifecycle;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringValueResolver;

/**
 * Dubbo 协议配置
 */
public class DubboProtocolConfigBean extends DubboESAExportBean  implements Lifecycle,InitializingBean,EmbeddedValueResolverAware{

	/**
	 * 协议配置
	 */
	private ProtocolConfig protocol;
	/**
	 * 注册配置
	 */
	private RegistryConfig registry;
	/**
	 * 应用名称
	 */
	private String appName;
	/**
	 * 配置文件
	 */
	private Resource configureResource;
	/**
	 * 占位符解析(PApp配置,其次系统属性)
	 */
	private StringValueResolver valueResolver;
	
	
	/**
	 * 是否运行
	 */
	private boolean isRunning=true;
	
	@Override
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * isRunning starts true, so a start() before any stop() does nothing; the first configs come
	 * from afterPropertiesSet.
	 */
	@Override
	public void start() {
		if(!isRunning){
			init();
		}
		isRunning=true;
	}

	@Override
	public void stop() {
		// After stop or destroy, getRegistryConfig and getProtocolConfig throw
		// IllegalStateException until start() builds new configs.
		if(protocol !=null){
			protocol=null;
		}
		if(registry != null){
			registry=null;
		}
		isRunning=false;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	/**
	 * 初始化配置
	 */
	public void init(){
		Properties properties = new Properties();
		String configValue = getDefConfig();
		if(configValue != null){
			// The template's ${...} placeholders take the PApp's settings, as in the context's XML.
			if(valueResolver != null){
				configValue = valueResolver.resolveStringValue(configValue);
			}
			Pafa5ConfigUtils.toProperties(properties, configValue);
			
		}
		// The resource is loaded after the template, so any key present in both takes the
		// resource's value; the reader uses the platform default charset.
		if(configureResource != null && configureResource.exists()){
			try (InputStreamReader reader = new InputStreamReader(configureResource.getInputStream())) {
				properties.load(reader);
			} catch (IOException e) {
				throw new PAppException("Read:"+configureResource+" error,cause:"+e.getMessage(), e);
			}
		}
		// A null or empty appName fails here with IllegalArgumentException before any Dubbo
		// property is published.
		Assert.hasLength(this.appName, "appName requried.");
		// Set after both sources, so neither the template nor the resource can change the
		// application name.
		properties.setProperty("dubbo.application.name", appName);
		// Publishing must come before appendDefProperties below, which fills still-unset config
		// fields from system properties and these published Dubbo properties.
		ConfigUtils.setProperties(properties);
		
		// A config injected through setRegistry keeps its own id; a new one gets dubbo.registry.id
		// or, e.g. for app "demo", "registry_demo".
		if(registry == null) {
			registry = new RegistryConfig();
			registry.setId(properties.getProperty("dubbo.registry.id", "registry_"+this.appName));
		}
		DubboConfigUtils.appendDefProperties(registry);
		if(logger.isInfoEnabled()){
			logger.info("registry="+registry);
		}
		if(protocol == null) {
			protocol = new ProtocolConfig();
			// As with the registry, an injected protocol is kept, and a new one defaults to e.g.
			// "protocol_demo".
			protocol.setId(properties.getProperty("dubbo.protocol.id", "protocol_"+this.appName));
		}		
        DubboConfigUtils.appendDefProperties(protocol);
        if(logger.isInfoEnabled()){
			logger.info("protocol="+protocol);
		}
       
	}
	
	/**
	 * 取默认配置
	 */
	protected String getDefConfig(){
		Map<Object,Object> model=new HashMap<Object,Object>();
		model.put("pizzaManager", Pizza.getProperty("pizza.manager"));
		model.put("pappName", this.appName);
		model.put("instanceIp", PNetUtils.getLocalHost());
		// The model keys pizzaManager, pappName and instanceIp fill the template; appName may
		// still be null here because it is checked only later in init.
		return PAppInnerResourceUtils.getStringResource("protocol/dubbo/def.dubbo.properties",model);
	}
	
	@Override
	protected RegistryConfig getRegistryConfig() {
		if(registry==null){
			throw new IllegalStateException("Protocol be stoped.");
		}
		return this.registry;
	}

	@Override
	protected ProtocolConfig getProtocolConfig() {
		if(protocol ==null){
			throw new IllegalStateException("Protocol be stoped.");
		}
		return protocol;
	}

	/**
	 * Clears both configs without changing isRunning, so while isRunning is still true a later
	 * start() skips init() and both getters keep throwing.
	 */
	@Override
	public void destroy() {
		protocol=null;
		registry=null;
	}

	@Override
	public void setEmbeddedValueResolver(StringValueResolver resolver) {
		this.valueResolver = resolver;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Resource getConfigureResource() {
		return configureResource;
	}

	public void setConfigureResource(Resource configureResource) {
		this.configureResource = configureResource;
	}

	public ProtocolConfig getProtocol() {
		return protocol;
	}

	public void setProtocol(ProtocolConfig protocol) {
		this.protocol = protocol;
	}

	public RegistryConfig getRegistry() {
		return registry;
	}

	public void setRegistry(RegistryConfig registry) {
		this.registry = registry;
	}

	
	
}
