/*
 * Supplies Spring placeholder values from one configuration entry fetched through Pizza by group
 * and key. mergeProperties reads and parses that entry and, when dynamicConfig is set, registers
 * this bean as the entry's change listener. A change notification then refreshes the whole
 * application context, and destroy unregisters the listener. The read and the refresh both
 * synchronize on _lock, so they never overlap on one bean.
 */
package com.pingan.pafa.pizza.spring;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.Pizza;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 用于加载Pizza配置项的属性Bean
 *
 */
public class PropertyPlaceholderConfigBean extends PropertyPlaceholderConfigurer implements ApplicationContextAware,ConfigChangedListener,DisposableBean {

	/**
	 * 配置项
	 */
	protected String configKey;
	
	/**
	 * 配置组
	 */
	protected String configGroup;
	
	/**
	 * 动态配置
	 */
	protected boolean dynamicConfig = false;
	
	protected Object _lock = new Object();
	
	private ApplicationContext applicationContext;
	
	@Override
	protected Properties mergeProperties() throws IOException {
		// An unset key and group are defaulted on the first merge and written back to the fields,
		// so addListener and destroy use the same pair. For example, app name "demo" gives key
		// "demo.properties" in group "papp".
		if(configKey==null){
			configKey = Pizza.getAppName()+".properties";
		}
		if(configGroup==null){
			configGroup = "papp";
		}
		String configValue = null;
		synchronized (_lock) {
			try{
				configValue = Pizza.get(configGroup, configKey);
				Properties properties = null;
				// A null or blank value yields empty Properties rather than an error; otherwise
				// the trimmed text is parsed.
				if(configValue == null || (configValue = configValue.trim()).length() == 0){
					properties = new Properties();
				}else{
					properties = Pafa5ConfigUtils.toProperties(configValue);
				}
				addListener();
				return properties;
			}catch(Throwable e){
				throw new FatalBeanException("Config<"+configKey+"> group<"+configGroup+">error:"+e.getMessage()+",configValue:\n"+configValue,e);
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	protected void refresh() {
		synchronized (_lock) {
			if(dynamicConfig==true 
					&& null!=applicationContext 
					&& applicationContext instanceof ConfigurableApplicationContext){
				((ConfigurableApplicationContext) applicationContext).refresh();
			}
		}
	}
	
	/**
	 * 为配置项增加监听器
	 */
	protected void addListener() throws Exception {
		if(dynamicConfig==true){
			Pizza.setListener(configGroup, configKey, this);
		}
	}

	@Override
	public void handleConfigChange(String configValue) {
		refresh();
	}

	@Override
	public void destroy() throws Exception {
		if(dynamicConfig){
			Pizza.removeListener(configGroup, configKey, this);
		}
	}
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	public boolean isDynamicConfig() {
		return dynamicConfig;
	}

	public void setDynamicConfig(boolean dynamicConfig) {
		this.dynamicConfig = dynamicConfig;
	}

	public String getConfigGroup() {
		return configGroup;
	}

	public void setConfigGroup(String configGroup) {
		this.configGroup = configGroup;
	}
	
}
