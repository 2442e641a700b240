/*
 * Web variant of the SAR context that routes resource locations and patterns through a SAR
 * resource resolver, as the plain SAR context does.
 */
package com.pingan.pafa.papp.sar.context;

import com.pingan.pafa.pizza.spring.PizzaXmlWebApplicationContext;

import java.io.IOException;

import org.springframework.core.io.Resource;

public class SARXmlWebApplicationContext extends PizzaXmlWebApplicationContext {

	private SARResourceResolver sarResourceResolver;

	public SARXmlWebApplicationContext(String displayName ,Resource[] resources)
	{
		super(displayName,resources);
		sarResourceResolver = new SARResourceResolver(null);
	}

	public SARXmlWebApplicationContext(String displayName ,Resource[] resources,
			SARResourceResolver sarResourceResolver) {
		super(displayName ,resources);
		// A null resolver is replaced by one built with a null base package, so the overrides
		// below always have a resolver to call.
		if (sarResourceResolver == null)
		{
			this.sarResourceResolver = new SARResourceResolver(null);
		}else
		{
			this.sarResourceResolver = sarResourceResolver;
		}
		
	}

	@Override
	public Resource getResource(String location) {
		return super.getResource(sarResourceResolver
				.resolveResourceLocation(location));
	}

	@Override
	public Resource[] getResources(String locationPattern) throws IOException {
		return sarResourceResolver.resolveResources(locationPattern,
				getResourcePatternResolver());
	}
}
