/*
 * Ties a bean to one Pizza configuration item. afterPropertiesSet can read the value once and pass
 * it to onStatupLoad, then can register this bean as a change listener; destroy removes that
 * listener. The group and key used at registration are kept apart, so destroy removes the
 * registration that was made even if the setters were called again later.
 */
package com.pingan.pafa.pizza;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 配置项监听基类: 启动时读取配置项 configGroup/configKey 交给{@link #onStatupLoad(String)},
 * 动态配置时注册监听,配置变更交给{@link #onChanged(String)}.
 */
public abstract class BaseConfigListener implements InitializingBean, DisposableBean, ConfigChangedListener {

    protected Log logger = LogFactory.getLog(this.getClass());

    /** 配置组 */
    private String configGroup;

    /** 配置项 */
    private String configKey;

    /** 启动时是否载入配置 */
    private boolean loadOnStatup = true;

    /** 是否监听配置变更 */
    private boolean dynamicConfig;

    /** 启动载入时配置项是否必须存在 */
    private boolean configRequiredExists = true;

    /** 已注册的监听所在的组/项 */
    private String listenedGroup;

    /**
     * Non-null only while a listener registration is held; destroy goes by listenedKey to tell.
     */
    private String listenedKey;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (loadOnStatup) {
            String configValue = Pizza.get(configGroup, configKey);
            // An empty value counts as missing.
            if ((configValue == null || configValue.length() == 0) && configRequiredExists) {
                throw new PizzaException("Not found config</" + configGroup + "/" + configKey + ">.");
            }
            onStatupLoad(configValue);
        }
        if (dynamicConfig) {
            // Registration comes after the startup load, so within this method onStatupLoad runs
            // before any change can be delivered.
            Pizza.setListener(configGroup, configKey, this);
            listenedGroup = configGroup;
            listenedKey = configKey;
        }
    }

    @Override
    public void handleConfigChange(String newValue) {
        // Every change is passed straight on, with no comparison to the previous value.
        onChanged(newValue);
    }

    @Override
    public void destroy() throws Exception {
        if (listenedKey != null) {
            String group = listenedGroup;
            String key = listenedKey;
            // The fields are cleared before removeListener, so a second destroy, or one after
            // removeListener threw, does nothing.
            listenedGroup = null;
            listenedKey = null;
            Pizza.removeListener(group, key, this);
        }
    }

    /**
     * 启动时载入的配置值
     * @param configValue 配置值,不存在时为null
     */
    protected abstract void onStatupLoad(String configValue);

    /**
     * 配置变更
     * @param configValue 新值,被删除时为null
     */
    protected abstract void onChanged(String configValue);

    public String getConfigGroup() {
        return configGroup;
    }

    public void setConfigGroup(String configGroup) {
        this.configGroup = configGroup;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public void setLoadOnStatup(boolean loadOnStatup) {
        this.loadOnStatup = loadOnStatup;
    }

    public void setDynamicConfig(boolean dynamicConfig) {
        this.dynamicConfig = dynamicConfig;
    }

    public void setConfigRequiredExists(boolean configRequiredExists) {
        this.configRequiredExists = configRequiredExists;
    }

}
