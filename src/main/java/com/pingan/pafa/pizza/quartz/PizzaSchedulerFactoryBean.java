/*
 * Spring factory for a Quartz scheduler with local defaults: a 10 second startup delay, three
 * worker threads, and autostart and delay settings read from the Quartz properties. It stores the
 * application context in the scheduler context under the key context, records that key name under
 * spring_context_key, and removes both entries on destroy.
 */
package com.pingan.pafa.pizza.quartz;

import java.io.IOException;
import java.util.Properties;

import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.springframework.beans.FatalBeanException;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

public class PizzaSchedulerFactoryBean extends SchedulerFactoryBean {

    private String _applicationContextSchedulerContextKey = "context";

    public static final String KEY_APPLICATION_CONTEXT_KEY = "spring_context_key";

    public PizzaSchedulerFactoryBean() {
        setStartupDelay(10);
        // Passing an empty set runs the override below, so the thread count default applies even
        // when no properties or config file are given.
        setQuartzProperties(new Properties());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Must come before the parent's setup, which places the context entry; the key-name entry
        // is added afterwards, once the scheduler exists.
        setApplicationContextSchedulerContextKey(_applicationContextSchedulerContextKey);
        super.afterPropertiesSet();
        getScheduler().getContext().put(KEY_APPLICATION_CONTEXT_KEY, _applicationContextSchedulerContextKey);
    }

    @Override
    public void setConfigLocation(Resource configLocation) {
        if (logger.isInfoEnabled()) {
            logger.info("Loading Quartz config from [" + configLocation + "]");
        }
        // A missing file is only logged, so the properties set earlier, including the thread count
        // default, stay in effect.
        if (!configLocation.exists()) {
            logger.info("configLocation:" + configLocation + " not exists.");
            return;
        }
        Properties properteis = new Properties();
        try {
            PropertiesLoaderUtils.fillProperties(properteis, configLocation);
            setQuartzProperties(properteis);
        } catch (IOException e) {
            throw new FatalBeanException(e.getMessage(), e);
        }
    }

    @Override
    public void destroy() throws SchedulerException {
        SchedulerContext sc = getScheduler().getContext();
        if (sc != null) {
            sc.remove(KEY_APPLICATION_CONTEXT_KEY);
            sc.remove(_applicationContextSchedulerContextKey);
        }
        super.destroy();
    }

    @Override
    public void setQuartzProperties(Properties quartzProperties) {
        if (!quartzProperties.containsKey("org.quartz.threadPool.threadCount")) {
            quartzProperties.put("org.quartz.threadPool.threadCount", "3");
        }

        String p = quartzProperties.getProperty("org.quartz.autoStartup");
        if (p != null && (p = p.trim()).length() > 0) {
            // Boolean.valueOf turns anything other than true, in any case, into false, so
            // autoStartup=yes turns autostart off.
            setAutoStartup(Boolean.valueOf(p));
        }
        p = quartzProperties.getProperty("org.quartz.startupDelay");
        if (p != null && (p = p.trim()).length() > 0) {
            try {
                // A value such as 5s fails to parse, and the earlier delay, 10 unless changed, is
                // kept.
                setStartupDelay(Integer.valueOf(p));
            } catch (NumberFormatException ex) {
                // ignore - use default setting
            }
        }
        super.setQuartzProperties(quartzProperties);
    }

}
