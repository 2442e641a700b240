/*
 * Detects at class load whether log4j2 is present. When the application has no logging file of its
 * own at the classpath root, it configures logging from a default file kept in this class's
 * package. getLogger returns a commons-logging log named PIZZA, and the handler reads the
 * detection result through isLog4j2.
 */
package com.pingan.pafa.pizza.log4j;

import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.util.ClassUtils;
import org.springframework.util.ResourceUtils;

public class PizzaDefaultLogger {

    private static final String LOG_NAME = "PIZZA";

    private static volatile boolean isLog4j_2 = true;

    static {
        try {
            // The flag must be settled first because the file check and the branch below both read
            // it; if the class can't be loaded it becomes false.
            ClassUtils.forName("org.apache.logging.log4j.Logger", ClassUtils.getDefaultClassLoader());
        } catch (Exception e) {
            isLog4j_2 = false;
        }

        if (!defConfigFileEnable()) {
            if (isLog4j2()) {
                // 设置默认自动配置
                try {
                    Log4j2Utils.reconfigure(ResourceUtils.toURI(getResourceName("log4j2.xml")));
                } catch (Exception e) {
                    // Errors are only printed, so a missing default file does not stop the class
                    // from loading.
                    e.printStackTrace();
                }
            } else {
                // 设置默认自动配置
                try {
                    PropertyConfigurator.configure(ResourceUtils.getURL(getResourceName("log4j.properties")));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected static boolean isLog4j2() {
        return isLog4j_2;
    }

    public static String getResourceName(String fileSimpleName) {
        // For log4j2.xml this yields classpath:com/pingan/pafa/pizza/log4j/log4j2.xml.
        return ResourceUtils.CLASSPATH_URL_PREFIX
                + PizzaDefaultLogger.class.getPackage().getName().replaceAll("\\.", "/") + "/" + fileSimpleName;
    }

    public static Log getLogger() {
        return LogFactory.getLog(LOG_NAME);
    }

    protected static boolean defConfigFileEnable() {
        // Log4j2 counts only log4j2.xml, while log4j 1.x accepts log4j.properties or log4j.xml;
        // getFile needs a file-system path, so a file found only inside a jar counts as absent.
        if (isLog4j2()) {
            try {
                ResourceUtils.getFile(ResourceUtils.CLASSPATH_URL_PREFIX + "log4j2.xml");
            } catch (FileNotFoundException e) {
                return false;
            }
        } else {
            try {
                ResourceUtils.getFile(ResourceUtils.CLASSPATH_URL_PREFIX + "log4j.properties");
            } catch (FileNotFoundException e) {
                try {
                    ResourceUtils.getFile(ResourceUtils.CLASSPATH_URL_PREFIX + "log4j.xml");
                } catch (FileNotFoundException e1) {
                    return false;
                }
            }
        }
        return true;
    }

}
