/*
 * During initialization, collects every WebArgumentResolver and ModelAndViewResolver bean from the
 * application context, sorts each group with OrderComparator and installs them as this adapter's
 * custom resolvers.
 */
package com.pingan.pafa.papp.web;

import com.garnonia.pafa.web.PafaAnnotationMethodHandlerAdapter;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.OrderComparator;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.servlet.mvc.annotation.ModelAndViewResolver;

/**
 * Registers the context's WebArgumentResolver and ModelAndViewResolver beans, ordered.
 */

public class Pafa5AnnotationMethodHandlerAdapter extends
		PafaAnnotationMethodHandlerAdapter implements InitializingBean {

	public void afterPropertiesSet() throws Exception {
		Map<String, WebArgumentResolver> beans = this
				.getApplicationContext().getBeansOfType(
						WebArgumentResolver.class);
		// When no such beans exist, the setter is not called, so whatever resolvers were
		// configured before stay in place.
		if (beans != null && beans.size() > 0) {
			WebArgumentResolver[] resolvers = new WebArgumentResolver[beans.size()];
			beans.values().toArray(resolvers);
			// OrderComparator puts lower order values first and beans without an order last.
			OrderComparator.sort(resolvers);
			this.setCustomArgumentResolvers(resolvers);
		}

		Map<String, ModelAndViewResolver> modelAndViewResolvers = this
				.getApplicationContext().getBeansOfType(
						ModelAndViewResolver.class);
		if (modelAndViewResolvers != null && modelAndViewResolvers.size() > 0) {
			ModelAndViewResolver[] resolvers = new ModelAndViewResolver[modelAndViewResolvers
					.size()];
			modelAndViewResolvers.values().toArray(resolvers);
			OrderComparator.sort(resolvers);
			this.setCustomModelAndViewResolvers(resolvers);
		}
	}
}
