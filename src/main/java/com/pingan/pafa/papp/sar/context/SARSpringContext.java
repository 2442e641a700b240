/*
 * Builds and refreshes the Spring context of one SAR, then keeps its SAR dispatcher and, for
 * web-enabled SARs, its web dispatcher. The public newSpringContext gathers a generated default
 * XML and an optional per-SAR XML, then picks a web or plain context. It then registers the SAR
 * properties bean, refreshes the context and calls initBeans, in that order.
 * setServletContextOnStarted later attaches a servlet context to a web context that has none.
 */
package com.pingan.pafa.papp.sar.context;

import com.pingan.pafa.papp.context.ConfigurePropertiesFactoryBean;
import com.pingan.pafa.papp.sar.SARAttrs;
import com.pingan.pafa.papp.sar.SARDispatcher;
import com.pingan.pafa.papp.utils.PAppInnerResourceUtils;
import com.pingan.pafa.papp.web.WebDispatcher;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.spring.PizzaResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.support.ServletContextAwareProcessor;

public class SARSpringContext {
	protected Log logger = LogFactory.getLog(getClass());
	/**
	 * Bean name used for the dispatcher when the SAR attributes name none.
	 */
	public static final String BEAN_NAME_DEF_DISPATCHER = "_sar_def_dispatcher";
	private static final String SAR_DEF_SPRING_XML = "sar/context/sar_default.spring.xml";
	private static final String KEY_PREFIX_SPRING = ".spring.xml";
	public static final String BEAN_ID_SAR_PROPERTIES = "_sar_properties";

	private SARDispatcher dispatcher;
	private WebDispatcher webDispatcher;

	/**
	 * Both context types get the class loader and the config location "sar:*.spring.xml", which is
	 * expanded by the SAR resource resolver; only the web variant receives the servlet context.
	 */
	protected ConfigurableApplicationContext newSpringContext(
			Resource[] resources, ClassLoader classLoader, SARAttrs attrs,
			ServletContext servletContext, SARResourceResolver resourceResolver) {
		if (attrs.isWebEnable()) {
			SARXmlWebApplicationContext context = new SARXmlWebApplicationContext(attrs.getSarName(), resources, resourceResolver);
			context.setClassLoader(classLoader);
			context.setServletContext(servletContext);
			context.setConfigLocation("sar:"
					+ "*" + KEY_PREFIX_SPRING);
			return context;
		}
		SARXmlApplicationContext context = new SARXmlApplicationContext(attrs.getSarName(), resources, resourceResolver);
		context.setClassLoader(classLoader);
		context.setConfigLocation("sar:"
				+ "*" + KEY_PREFIX_SPRING);
		return context;
	}

	/**
	 * Builds the default XML resource from the bundled path and a model holding the SAR attributes
	 * and the application name.
	 */
	protected Resource getInnerResource(SARAttrs attrs) {
		Map<Object, Object> model = new HashMap<Object, Object>();
		model.put("attrs", attrs);
		model.put("appName", Pizza.getAppName());
		return PAppInnerResourceUtils.getResource(SAR_DEF_SPRING_XML, model);
	}

	/**
	 * Needs a refreshed context; getBean throws if the named dispatcher is missing, or, for web
	 * SARs, if there is no single WebDispatcher.
	 */
	protected void initBeans(ConfigurableApplicationContext context,
			SARAttrs attrs) {
		String beanName = attrs.getDispatcher();
		if (beanName == null) {
			beanName = BEAN_NAME_DEF_DISPATCHER;
		}
		dispatcher = context.getBean(beanName, SARDispatcher.class);
		if (attrs.isWebEnable()) {
			webDispatcher = context.getBean(WebDispatcher.class);
		}
	}

	public ConfigurableApplicationContext newSpringContext(
			ApplicationContext parent, ClassLoader classLoader,
			final SARAttrs attrs, ServletContext servletContext) {
		final String sarName = attrs.getSarName();
		// The generated default comes first and the optional file after it; for a SAR named
		// "order" that file is "sar/order.spring.xml", added only if it exists.
		List<Resource> resourceList = new ArrayList<Resource>(8);
		resourceList.add(getInnerResource(attrs));

		SARResourceResolver resourceResolver = new SARResourceResolver(attrs.getBasePackage());
		PizzaResource def = new PizzaResource("sar/"
				+ sarName + KEY_PREFIX_SPRING);
		if (def.exists()) {
			resourceList.add(def);
		}
		
		Resource[] resourceArray = new Resource[resourceList.size()];
		resourceList.toArray(resourceArray);
		ConfigurableApplicationContext newCtx = newSpringContext(resourceArray, classLoader,
				attrs, servletContext, resourceResolver);
		newCtx.setParent(parent);

		// Registered before refresh, so the properties bean exists as a singleton before other
		// beans are created and can be referenced by them.
		newCtx.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
			@Override
			public void postProcessBeanFactory(
					ConfigurableListableBeanFactory beanFactory)
					throws BeansException {
				beanFactory
						.registerSingleton(
								BEAN_ID_SAR_PROPERTIES,
								new ConfigurePropertiesFactoryBean(attrs
										.getProperties()));

			}
		});
		newCtx.refresh();
		initBeans(newCtx, attrs);
		return newCtx;
	}

	/**
	 * Synchronized and a no-op once a servlet context is set, so the context is attached only
	 * once. The added post-processor covers beans created later, while existing non-lazy
	 * singletons get the context pushed directly; lazy and non-singleton beans receive it through
	 * the processor when they are created.
	 */
	public static synchronized void setServletContextOnStarted(
			ConfigurableWebApplicationContext context,
			ServletContext servletContext) {
		if (context.getServletContext() != null) {
			return;
		}
		context.setServletContext(servletContext);
		ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
		beanFactory.addBeanPostProcessor(new ServletContextAwareProcessor(
				servletContext, null));
		String[] beanNames = beanFactory
				.getBeanNamesForType(ServletContextAware.class);
		if (beanNames != null && beanNames.length > 0) {
			ServletContextAware bean = null;
			BeanDefinition bd = null;
			for (String beanName : beanNames) {
				bd = beanFactory.getBeanDefinition(beanName);
				if (bd.isSingleton() && !bd.isLazyInit()) {
					bean = (ServletContextAware) beanFactory.getBean(beanName);
					bean.setServletContext(servletContext);
				}
			}
		}
	}


	public SARDispatcher getDispatcher() {
		return dispatcher;
	}


	public WebDispatcher getWebDispatcher() {
		return webDispatcher;
	}
}
