/*
 * Builds a MongoTemplate from settings held in the Pizza configuration store. Spring sets
 * configKey, and optionally configGroup, which the constructor defaults to "mongodb".
 * afterPropertiesSet then looks up the group/key value, turns it into Properties, and hands them
 * to the parent through setConfigureProperties before the parent finishes its own initialization.
 */
package com.pingan.pafa.mongodb;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;

import java.util.Properties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * MongoTemplate创建的配置定制实现
 */
public class MongoTemplatePizzaFactoryBean extends MongoTemplateFactoryBean implements InitializingBean {

	private String configKey;
	
	private String configGroup;
	
	/**
	 * 指明配置对应的key必须存在且不为空. 默认为true, 即加载配置时如果没有配置将抛出异常.
	 */
	private boolean configRequiredExists;
	
	public MongoTemplatePizzaFactoryBean(){
		setConfigRequiredExists(true);
		setConfigGroup("mongodb");
	}
	
	/**
	 * Assert throws IllegalArgumentException when the key or group is null or blank, so no lookup
	 * runs with an incomplete address.
	 */
	protected Properties loadPizzaConfigProperties(){
		Assert.hasText(getConfigKey(), "configKey required.");
		Assert.hasText(getConfigGroup(), "configGroup required.");
		
		String configValue = Pizza.get(getConfigGroup(), getConfigKey());
		// A missing or empty value is an error only when configRequiredExists is true; otherwise
		// that value goes straight to toProperties.
		if((configValue == null || configValue.length() == 0) && isConfigRequiredExists()){
			throw new PizzaException("Not found config</" + getConfigGroup()+ "/" + getConfigKey() + ">...");
		}
		return Pafa5ConfigUtils.toProperties(configValue);
	}
	
	public boolean isConfigRequiredExists() {
		return configRequiredExists;
	}

	public void setConfigRequiredExists(boolean configRequiredExists) {
		this.configRequiredExists = configRequiredExists;
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		// The properties are set before the parent's afterPropertiesSet runs, so that call already
		// sees them.
		this.setConfigureProperties(loadPizzaConfigProperties());
		
		super.afterPropertiesSet();
	}

	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	public String getConfigGroup() {
		return configGroup;
	}

	public void setConfigGroup(String configGroup) {
		this.configGroup = configGroup;
	}
	
}
