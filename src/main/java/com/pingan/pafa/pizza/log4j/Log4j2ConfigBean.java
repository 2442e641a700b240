/*
 * Applies a log4j2 XML configuration held in a config store, both at startup and each time it
 * changes. It writes the text to a local file and then reconfigures log4j2 from that file.
 */
package com.pingan.pafa.pizza.log4j;

import com.pingan.pafa.pizza.BaseConfigListener;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Log4j2ConfigBean extends BaseConfigListener {

    private static final String KEY_SUFFIX = ".log4j.xml";

    public Log4j2ConfigBean() {
        setConfigRequiredExists(false);
        setDynamicConfig(true);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The defaults must be set before the parent's afterPropertiesSet; for app name demo the
        // key becomes demo.log4j.xml in group papp.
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
        // A null value leaves the current logging setup as it is, while write or reconfigure
        // failures are rethrown as PizzaException.
        if (configValue != null) {
            File localFile = Log4j2Utils.resolveLocalConfigureFile();
            try {
                FileUtils.writeStringToFile(localFile, configValue, Pizza.getCharset().displayName());
            } catch (IOException e) {
                throw new PizzaException("Write file:" + localFile + " error,cause:" + e.getMessage(), e);
            }
            try {
                Log4j2Utils.reconfigure(localFile.toURI());
            } catch (Exception ex) {
                throw new PizzaException("Reconfigure log4j error,cause:" + ex.getMessage(), ex);
            }
        }
    }

}
