/*
 * Helps point log4j 2 at configuration taken from Pizza: it computes the local file that such
 * configuration is written to, and switches the current logger context to a new configuration
 * location.
 */
package com.pingan.pafa.pizza.log4j;

import com.pingan.pafa.pizza.Pizza;

import java.io.File;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * log4j 2 配置工具
 */
public class Log4j2Utils {

    /**
     * 从配置中心取得的log4j2配置写入的本地文件:
     * &lt;pafa.log.home 或 user.home/appName&gt;/pizza_log4j/&lt;appName&gt;.log4j2.xml
     */
    public static File resolveLocalConfigureFile() {
        String dir = System.getProperty("pafa.log.home");
        // A blank pafa.log.home counts as unset; with user.home /home/u and app demo the file
        // becomes /home/u/demo/pizza_log4j/demo.log4j2.xml.
        if (dir == null || (dir = dir.trim()).length() == 0) {
            dir = System.getProperty("user.home") + "/" + Pizza.getAppName();
        }
        return new File(dir + "/pizza_log4j/" + Pizza.getAppName() + ".log4j2.xml");
    }

    /**
     * 按指定配置重新配置log4j 2
     * @param configLocation 配置地址(file:、classpath:等)
     */
    public static void reconfigure(URI configLocation) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.setConfigLocation(configLocation);
    }
}
