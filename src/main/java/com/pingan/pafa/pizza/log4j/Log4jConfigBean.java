/*
 * Log4j 1.x counterpart of the log4j2 listener: it reads a properties-format logging configuration
 * from the config store at startup and on change, and passes it straight to PropertyConfigurator
 * without writing a local file.
 */
package com.pingan.pafa.pizza.log4j;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.pizza.BaseConfigListener;
import com.pingan.pafa.pizza.Pizza;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Log4jConfigBean extends BaseConfigListener {

    private static final String KEY_SUFFIX = ".log4j.properties";

    public Log4jConfigBean() {
        setConfigRequiredExists(false);
        setDynamicConfig(true);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The group defaults to papp and the key to the app name plus .log4j.properties, both set
        // before the parent initializes.
        if (getConfigGroup() == null) {
            setConfigGroup("papp");
        }

        if (getConfigKey() == null) {
            setConfigKey(Pizza.getAppName() + KEY_SUFFIX);
        }

        super.afterPropertiesSet();
    }

    @Override
    protected void onChanged(String configValue) {
        processConfig(configValue);
    }

    @Override
    protected void onStatupLoad(String configValue) {
        processConfig(configValue);
    }

    protected void processConfig(String configValue) {
        Properties properties = null;
        if (configValue != null) {
            properties = Pafa5ConfigUtils.toProperties(configValue);
            // Null text, or text that yields no properties, is ignored and the prior configuration
            // is kept.
            if (properties != null && properties.size() > 0) {
                PropertyConfigurator.configure(properties);
            }
        }
    }

}
