/*
 * Feeds TDDL configuration data from Pizza. Each data id is read from the "patddl" group through
 * the PizzaManager captured in doInit, and TDDL listeners are subscribed by registering a Pizza
 * change listener for that same group and id. doInit must run before the data and listener
 * methods, since they use configureManager. On a change, the wrapped listener receives the data id
 * and the new value, on the supplied executor when there is one and on the notifying thread
 * otherwise.
 */
package com.pingan.pafa.pizza.tddl;

import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaManager;
import com.taobao.tddl.common.exception.TddlException;
import com.taobao.tddl.common.utils.extension.Activate;
import com.taobao.tddl.common.utils.logger.Logger;
import com.taobao.tddl.common.utils.logger.LoggerFactory;
import com.taobao.tddl.config.ConfigDataListener;
import com.taobao.tddl.config.impl.UnitConfigDataHandler;

import java.util.List;
import java.util.concurrent.Executor;

@Activate(order = -10)
public class TDDL5PizzaConfigDataHandler extends UnitConfigDataHandler {
    private static final Logger   logger               = LoggerFactory.getLogger(TDDL5PizzaConfigDataHandler.class);
    public static final long      TIMEOUT              = 10000L;

    private PizzaManager configureManager;

    /**
     * Every listener is registered once, through addListener0 with the configured executor.
     */
    public void doInit() {
        configureManager = Pizza.getManager();

        // 获取一次全量数据
        if (initialData == null) {
            // The initial full load only happens when no initialData was set beforehand. A lookup
            // failure here propagates, unlike in getNullableData.
            initialData = getData(TIMEOUT, "firstServer");
        }

         addListener0(listeners, (Executor) config.get("executor"), initialData);
    }

    /**
     * Returns null instead of throwing when the Pizza lookup fails, and logs the error.
     */
    public String getNullableData(long timeout, String strategy) {
        String data = null;
        try {
            data = configureManager.get("patddl", dataId);
        } catch (Exception e) {
            logger.error(e);
        }
        return data;
    }

    public String getData(long timeout, String strategy) {
        return configureManager.get("patddl", dataId);
    }

    public void addListener(final ConfigDataListener configDataListener, Executor executor) {
        if (configDataListener != null) {
            String data = getData(TIMEOUT, "firstServer");
            addListener0(configDataListener, executor, data);
        }
    }

    public void addListeners(List<ConfigDataListener> configDataListenerList, Executor executor) {
        if (configDataListenerList != null) {
            String data = getData(TIMEOUT, "firstServer");
            addListener0(configDataListenerList, executor, data);
        }
    }

    public void closeUnderManager() {
        configureManager.removeListener("patddl", dataId);
    }

    protected void doDestory() throws TddlException {
        closeUnderManager();
    }

    private void addListener0(final ConfigDataListener configDataListener, final Executor executor, String data) {
        configureManager.setListener("patddl", dataId, new ConfigChangedListener() {

            @Override
            public void handleConfigChange(final String configValue) {
                // Without an executor, the listener runs synchronously inside the Pizza
                // notification.
                if(executor != null){
                    executor.execute(new Runnable() {

                        public void run() {
                            configDataListener.onDataRecieved(dataId, configValue);
                        }
                    });
                }else{
                    configDataListener.onDataRecieved(dataId, configValue);
                }
            }
        });
    }

    private void addListener0(List<ConfigDataListener> configDataListenerList, Executor executor, String data) {
        if (configDataListenerList == null) {
            return;
        }

        for (ConfigDataListener configDataListener : configDataListenerList) {
            // Each listener goes through addListener, which reads the data again before
            // registering.
            addListener(configDataListener, executor);
        }
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
   
}
