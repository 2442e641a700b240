/*
 * Exposes one Properties object, given at construction, as a singleton Spring bean; getObject
 * returns that same instance every time, so a change made to it by any holder is seen by all.
 */
package com.pingan.pafa.papp.context;

import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;

/**
 * Publishes a configuration Properties object as a Spring bean.
 */
public class ConfigurePropertiesFactoryBean implements FactoryBean<Properties> {

	private final Properties properties;

	public ConfigurePropertiesFactoryBean(Properties properties) {
		// A null configuration is published as an empty one.
		this.properties = (properties == null) ? new Properties() : properties;
	}

	@Override
	public Properties getObject() throws Exception {
		return properties;
	}

	@Override
	public Class<?> getObjectType() {
		return Properties.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
