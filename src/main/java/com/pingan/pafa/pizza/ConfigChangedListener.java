package com.pingan.pafa.pizza;

/**
 * Callback registered through Pizza.setListener for a single group and key.
 */
public interface ConfigChangedListener {

    /**
     * 配置变更监听处理
     * @param newValue 新值
     */
    void handleConfigChange(String newValue);
}
