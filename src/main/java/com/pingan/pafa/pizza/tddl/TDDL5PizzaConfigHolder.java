/*
 * Config data holder for TDDL that loads each requested data id from the "patddl" group through
 * the PizzaManager. Lookups are answered from configHouse first, falling back to the son holder
 * for ids that are not there.
 */
package com.pingan.pafa.pizza.tddl;

import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaManager;
import com.taobao.tddl.common.utils.extension.Activate;
import com.taobao.tddl.config.impl.holder.AbstractConfigDataHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Activate(order = -10)
public class TDDL5PizzaConfigHolder extends AbstractConfigDataHolder {
    /**
     * Pizza.getManager() is read when the holder is constructed, so Pizza must already provide a
     * manager by then.
     */
    private PizzaManager configureManager = Pizza.getManager();

    protected Map<String, String> queryAndHold(List<String> dataIds, String unitName) {

        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < dataIds.size(); i++) {
            String dataId = dataIds.get(i);
            String content = configureManager.get("patddl", dataId);
            // An id with no content is stored with a null value, and a repeated id overwrites its
            // own entry.
            result.put(dataId, content);
        }
        return result;
    }

    public Map<String, String> getData(List<String> dataIds) {
        Map<String, String> result = new HashMap<String, String>();
        for(String dataId : dataIds){
            result.put(dataId, getData(dataId));
        }
        return result;
    }

    public String getData(String dataId) {
        return configHouse.containsKey(dataId) ? configHouse.get(dataId) : getDataFromSonHolder(dataId);
    }
    

}
