/*
 * Stand-in for TDDL's config data handler base: not the real library; init stores the dataId,
 * listeners, config and initial data and then calls doInit, destroy calls doDestory.
 */
package com.taobao.tddl.config.impl;

import com.taobao.tddl.common.exception.TddlException;
import com.taobao.tddl.config.ConfigDataListener;

import java.util.List;
import java.util.Map;

public abstract class UnitConfigDataHandler {

    protected String                   dataId;
    protected List<ConfigDataListener> listeners;
    protected String                   initialData;
    protected Map<String, Object>      config;

    /**
     * initialData may be null: the subclass then fetches the data itself.
     */
    public void init(String dataId, List<ConfigDataListener> listeners, Map<String, Object> config, String initialData) {
        this.dataId = dataId;
        this.listeners = listeners;
        this.config = config;
        this.initialData = initialData;
        doInit();
    }

    public void destroy() throws TddlException {
        doDestory();
    }

    protected abstract void doInit();

    protected abstract void doDestory() throws TddlException;
}
