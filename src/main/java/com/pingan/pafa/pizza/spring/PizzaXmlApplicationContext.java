/*
 * XML application context whose resource lookup also understands the pizza: prefix and turns such
 * locations into PizzaResource instances bound to the context's class loader. Every other location
 * goes through the standard Spring lookup.
 */
package com.pingan.pafa.pizza.spring;

import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class PizzaXmlApplicationContext extends AbstractXmlApplicationContext {
	private Resource[] configResources;
	
    public static String PIZZA_URL_PREFIX = "pizza:";
	
	@Override
	public Resource getResource(String location) {
		Assert.notNull(location, "Location must not be null");
		if(location.startsWith(PIZZA_URL_PREFIX)){
			// For example, "pizza:papp/app.xml" is passed on as the path "papp/app.xml" with the
			// prefix stripped.
			String path = location.substring(PIZZA_URL_PREFIX.length());
			return new PizzaResource(path, getClassLoader());
		}
		return super.getResource(location);
	}
	
	public PizzaXmlApplicationContext(String displayName) {
		 setDisplayName(displayName);
	}

	public PizzaXmlApplicationContext(String displayName, Resource[] configResources) {
		setDisplayName(displayName);
		this.configResources = configResources;
	}

	@Override
    protected Resource[] getConfigResources() {
        return configResources;
    }

}
