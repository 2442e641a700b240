/*
 * Contract for expanding configuration values: init loads the variable table, handle converts one
 * value, and shutdown releases listeners.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.pizza.PizzaManager;

/**
 * PAFA 全局变量表处理器.<br>
 * 
 */
public interface IGlobalVariablesHandler {
    
    public String handle(String group, String key, String originalValue);
    
    public void init(final String projectId, final PizzaManager originalPizzaManager);
    
    public void shutdown();
    
}
