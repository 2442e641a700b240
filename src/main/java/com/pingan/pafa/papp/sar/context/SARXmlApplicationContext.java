/*
 * Plain SAR application context that passes resource locations and patterns through its SAR
 * resource resolver before normal Spring loading.
 */
package com.pingan.pafa.papp.sar.context;

import com.pingan.pafa.pizza.spring.PizzaXmlApplicationContext;

import java.io.IOException;

import org.springframework.core.io.Resource;

public class SARXmlApplicationContext extends PizzaXmlApplicationContext {
	private SARResourceResolver sarResourceResolver;

	@Override
	public Resource getResource(String location) {
		return super.getResource(sarResourceResolver
				.resolveResourceLocation(location));
	}

	/**
	 * Pattern lookups are handed entirely to the resolver, together with this context's pattern
	 * resolver.
	 */
	@Override
	public Resource[] getResources(String locationPattern) throws IOException {
		return sarResourceResolver.resolveResources(locationPattern,
				getResourcePatternResolver());
	}

	public SARXmlApplicationContext(String displayName , Resource[] resources,
			SARResourceResolver sarResourceResolver) {
		super(displayName,resources);
		this.sarResourceResolver = sarResourceResolver;
	}
}
