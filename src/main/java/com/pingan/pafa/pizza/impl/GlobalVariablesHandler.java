/*
 * Keeps a Properties table of per-project global variables, loaded from key
 * '<projectId>.properties' in group globalvars, and uses it to expand @{...} placeholders in
 * configuration values. init reads the table once through the given manager. Only when the table
 * is non-empty does init register a listener that reloads it on change, and shutdown removes that
 * listener. handle reads the volatile variables field without the lock, so each call works against
 * one whole table, either the old one or the new one.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.PizzaManager;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 全局环境变量处理器.<br>
 * 
 * =====================================================<br>
 *     PAFA全局环境变量池     globalvars共用配置子项 <br>
 * =====================================================<br>
 * 
 * <pre>
 * 说明：
 *     为减少配置复杂度,全局环境变量有共用子配置项来实现：
 *         ★  共用配置组：……/paconfigs/globalvars 
 *         ★  共用配置项：projectId.properties(默认)
 *         
 * 用法：
 *     1 配置全局环境变量值(按项目区分), 如在 5555.properties 中定义 server.ip 与 server.spc.url 两个变量;<br>
 *                      
 *     2 定义通用配置项目时，则可引用全局环境变量值, 如：<br>
 *          <blockquote>spc_url = @{server.spc.url}/spcweb/</p>
 *                      <p>dubbo_url = dubbo://@{server.ip}:22880/com.pingan.pafa.spc.core.IOpenPermissionManager</p>
 *                      <p>configUrl = http://@{server.ip}:42911/pams/config/</blockquote><p>
 *                      
 *     3 在基于Pizza项目的代码中,无需额外处理, 全局环境变量的处理器已经在Pizza框架内部实现了统一的处理；<br>
 *           
 *     4 配置占位符规范： @{...} 必然是 @{ 开头，} 结束,且中间为字符不能换行, 否则为不合法格式;
 *        若环境变量中不存在给定的key,则转换失败并抛出异常.<br>
 * </pre> <hr>
 */
public class GlobalVariablesHandler implements IGlobalVariablesHandler {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Replaced as a whole on each reload rather than mutated, so readers in handle never see a
     * half-loaded table. It stays null until init loads it.
     */
    private transient volatile Properties variables;

    /**
     * Serialises reloads coming from init and from the change listener; readers in handle do not
     * take it.
     */
    private Lock lock = new ReentrantLock();

    private volatile ConfigChangedListener pizzaListener;

    private volatile PizzaManager originalPizzaManager;

    private volatile String pizzaKey;

    private volatile String projectId;

    /**
     * Null values and values under 4 characters are returned unchanged. If init returned early,
     * variables is null, so a value with a placeholder fails here. Every failure is rethrown as
     * PizzaException naming group and key.
     */
    @Override
    public String handle(String group, String key, String originalValue) {
        try {
            if (originalValue == null || originalValue.length() < 4) {
                return originalValue; // 内容过短,不可能包含占位符
            }
            return GlobalVariablesConvertUtils.convert(this.variables, originalValue);
        } catch (Throwable th) {
            throw new PizzaException("Convert configContent for:/" + group + "/" + key
                    + " by GlobalEnvVariables error,cause:" + th.getMessage(), th);
        }
    }

    @Override
    public void init(final String projectId, final PizzaManager originalPizzaManager) {
        // With no project id, no table is loaded and no listener is registered, so variables stays
        // null.
        if (projectId == null || projectId.length() == 0) {
            if (logger.isInfoEnabled()) {
                logger.info("GlobalEnvVariables ConfigureContent=NULL,ProjectId be null.");
            }
            return;
        }

        this.pizzaKey = projectId + ".properties";
        this.projectId = projectId;
        this.originalPizzaManager = originalPizzaManager;

        final String configureContent = originalPizzaManager.get("globalvars", pizzaKey);

        initVariables(configureContent);

        // An empty or missing table gets no listener, so variables added to it later are not
        // picked up until init runs again.
        if (variables != null && !variables.isEmpty()) {// 全局环境变量表不为空才监听
            pizzaListener = new ConfigChangedListener() {

                @Override
                public void handleConfigChange(String pizzaContent) {
                    // Null or empty content yields an empty table, after which every non-blank
                    // placeholder fails to resolve.
                    initVariables(pizzaContent);
                }

            };
            originalPizzaManager.setListener("globalvars", pizzaKey, pizzaListener);
        }

    }

    @Override
    public void shutdown() {
        if (pizzaListener != null) {
            try {
                // Any failure while removing the listener is swallowed, so the fields below are
                // still cleared.
                this.originalPizzaManager.removeListener("globalvars", this.pizzaKey, pizzaListener);
            } catch (Throwable ex) {
            }
            pizzaListener = null;
        }
        this.originalPizzaManager = null;
    }

    protected void initVariables(String configureContent) {
        lock.lock();
        try {

            this.variables = loadProperties(configureContent);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Always returns a non-null table, empty when the content is null or empty. Content is parsed
     * in java.util.Properties format, so the line 'server.ip=host1' gives key server.ip the value
     * host1.
     */
    protected Properties loadProperties(String configureContent) {
        Properties variables = new Properties();
        if (configureContent != null && configureContent.length() > 0) {
            if (logger.isInfoEnabled()) {
                logger.info("Project:" + projectId + " GlobalEnvVariables ConfigureContent=\n" + configureContent);
            }
            Reader reader = new StringReader(configureContent);
            try {
                variables.load(reader);
            } catch (IOException e) {
            }
        } else if (logger.isInfoEnabled()) {
            logger.info("Project:" + projectId + " GlobalEnvVariables ConfigureContent=NULL.");
        }
        if (logger.isInfoEnabled()) {
            logger.info("Project:" + projectId + " GlobalEnvVariables=" + variables);
        }
        return variables;
    }

}
