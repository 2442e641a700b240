/*
 * Builds the root Spring context from a template resource bundled with the framework, filled with
 * the application name and a small property set. The constructor copies the fling.cmd.enable
 * system property, default "true", into those properties and then builds the context. The
 * properties are registered as a singleton bean before refresh, and shutdown closes the context.
 */
package com.pingan.pafa.papp.root;

import com.pingan.pafa.papp.context.ConfigurePropertiesFactoryBean;
import com.pingan.pafa.papp.utils.PAppInnerResourceUtils;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.spring.PizzaXmlApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;

/**
 * 默认根上下文
 */
class RootContextBean extends RootContext {
	protected Log logger = LogFactory.getLog(this.getClass());
	public static final String BEAN_ID_PROPERTIES = "_root_properties";
	private ConfigurableApplicationContext context;
	
	public RootContextBean() {
		Properties properties = new Properties();
		// Only this one key is passed on; -Dfling.cmd.enable=false gives "false", and an unset
		// property gives "true".
		properties.put("fling.cmd.enable", System.getProperty("fling.cmd.enable", "true"));
		context = newContext(Pizza.getAppName(), properties);
	}
	
	@Override
	public void shutdown() {
		if (context != null) {
			try {
				context.close();
				// Cleared only after a successful close; if close throws, the reference is kept
				// and a later shutdown call tries again.
				context = null;
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	protected ConfigurableApplicationContext newContext(final String appName, final Properties attrs) {
		ConfigurableApplicationContext pappContext = new PizzaXmlApplicationContext(appName, new Resource[] { getInnerResource(attrs, appName) });
		pappContext.setId("_papp_root");

		if (logger.isInfoEnabled()) {
			logger.info("RootContext=" + pappContext + "");
		}
		// A post-processor runs during refresh before ordinary beans are created, so beans defined
		// in the template can refer to the properties bean by this name.
		pappContext.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor(){
			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
				beanFactory.registerSingleton(BEAN_ID_PROPERTIES, new ConfigurePropertiesFactoryBean(attrs));
			}});
		pappContext.refresh();
		return pappContext;
	}

	protected Resource getInnerResource(Properties attrs, String appName) {
		// The template is resolved with this model, which holds the properties under attrs and the
		// name under appName.
		Map<Object, Object> model = new HashMap<Object, Object>(8);
		model.put("attrs", attrs);
		model.put("appName", appName);
		return PAppInnerResourceUtils.getResource("root/papp_root.spring.xml", model);
	}
}
