/*
 * Copies the test class's SARContextConfiguration into system properties in beforeTestClass,
 * before any test context loads. Each attribute goes through setProperty, which trims it and skips
 * blank values. This listener never clears them, so later test classes in the same JVM still see
 * them unless they set their own.
 */
package com.pingan.pafa.papp.test;

import com.pingan.pafa.papp.PAppAttrs;
import com.pingan.pafa.pizza.PizzaConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.support.AbstractTestExecutionListener;
import org.springframework.util.StringUtils;

/**
 * Applies the test class's {@link SARContextConfiguration} as system properties before the test
 * context (and so the PApp) is loaded: sarList -> papp.sar.list, protocols -> papp.protocols,
 * pizzaConfigFile -> the pizza config file property. Empty attributes set nothing.
 */
public class SARTestExecutionListener extends AbstractTestExecutionListener {

	protected Log logger = LogFactory.getLog(getClass());

	@Override
	public void beforeTestClass(TestContext testContext) throws Exception {
		// findAnnotation also searches superclasses and interfaces, so a shared base test class
		// can carry the configuration.
		SARContextConfiguration config = AnnotationUtils.findAnnotation(
				testContext.getTestClass(), SARContextConfiguration.class);
		if (config == null) {
			return;
		}
		setProperty(PAppAttrs.KEY_SAR_LIST,
				StringUtils.arrayToCommaDelimitedString(config.sarList()));
		setProperty(PAppAttrs.KEY_PROTOCOLS,
				StringUtils.arrayToCommaDelimitedString(config.protocols()));
		setProperty(PizzaConstants.KEY_CONFIG_FILE, config.pizzaConfigFile());
	}

	private void setProperty(String key, String value) {
		if (value != null && (value = value.trim()).length() > 0) {
			if (logger.isInfoEnabled()) {
				logger.info("SARContextConfiguration: " + key + "=" + value);
			}
			System.setProperty(key, value);
		}
	}

}
