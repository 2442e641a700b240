/*
 * Web application context that reads bean definitions first from resources passed to its
 * constructor and then from the configured locations, resolving locations that start with "pizza:"
 * to PizzaResource objects. Without a ServletContext, plain paths are looked up on the classpath
 * instead of in the web application, and no default location is ever added.
 */
package com.pingan.pafa.pizza.spring;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Web版的{@link PizzaXmlApplicationContext}: 载入给定的配置资源及配置地址,支持"pizza:"地址.
 * 可在没有ServletContext时启动(之后再通过setServletContext设置),此时没有默认的
 * /WEB-INF/applicationContext.xml,相对路径按classpath解析.
 */
public class PizzaXmlWebApplicationContext extends XmlWebApplicationContext {

	/**
	 * Public and not final, so any code can change the prefix this context and its callers match
	 * against.
	 */
	public static String PIZZA_URL_PREFIX = "pizza:";

	private Resource[] configResources;

	public PizzaXmlWebApplicationContext(String displayName, Resource[] configResources) {
		setDisplayName(displayName);
		this.configResources = configResources;
	}

	@Override
	public Resource getResource(String location) {
		Assert.notNull(location, "Location must not be null");
		// Only the prefix is stripped, so "pizza:group/beans.xml" becomes a PizzaResource for
		// "group/beans.xml"; all other locations get Spring's usual resolution.
		if (location.startsWith(PIZZA_URL_PREFIX)) {
			String path = location.substring(PIZZA_URL_PREFIX.length());
			return new PizzaResource(path, getClassLoader());
		}
		return super.getResource(location);
	}

	@Override
	protected Resource getResourceByPath(String path) {
		// Before setServletContext is called, a path such as /spring/beans.xml is looked up on the
		// classpath.
		if (getServletContext() == null) {
			return new ClassPathResource(path, getClassLoader());
		}
		return super.getResourceByPath(path);
	}

	/**
	 * 先载入给定的配置资源,再载入配置地址.
	 */
	@Override
	protected void loadBeanDefinitions(XmlBeanDefinitionReader reader) throws BeansException, IOException {
		// Either source may be absent, and with neither no bean definitions are loaded.
		if (configResources != null) {
			reader.loadBeanDefinitions(configResources);
		}
		String[] configLocations = getConfigLocations();
		if (configLocations != null) {
			for (String configLocation : configLocations) {
				reader.loadBeanDefinitions(configLocation);
			}
		}
	}

	/**
	 * 没有默认配置地址.
	 */
	@Override
	protected String[] getDefaultConfigLocations() {
		return null;
	}

	protected Resource[] getConfigResources() {
		return configResources;
	}
}
