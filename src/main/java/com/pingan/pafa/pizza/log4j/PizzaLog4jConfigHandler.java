/*
 * When handle is called, creates and starts the config listener that matches the detected log4j
 * version, and destroys it on shutdown.
 */
package com.pingan.pafa.pizza.log4j;

import com.pingan.pafa.pizza.BaseConfigListener;

import org.springframework.beans.factory.DisposableBean;

public class PizzaLog4jConfigHandler implements DisposableBean {

    private BaseConfigListener log4jConfig;

    /**
     * The first call to isLog4j2 also runs the default logging setup in PizzaDefaultLogger's
     * static block.
     */
    public void handle() throws Exception {
        if (PizzaDefaultLogger.isLog4j2()) {
            forLog4j_2();
        } else {
            forLog4j_12();
        }
    }

    protected void forLog4j_12() throws Exception {
        log4jConfig = new Log4jConfigBean();
        log4jConfig.afterPropertiesSet();
    }

    protected void forLog4j_2() throws Exception {
        log4jConfig = new Log4j2ConfigBean();
        log4jConfig.afterPropertiesSet();
    }

    public void destroy() throws Exception {
        if (log4jConfig != null) {
            log4jConfig.destroy();
            log4jConfig = null;
        }
    }

}
