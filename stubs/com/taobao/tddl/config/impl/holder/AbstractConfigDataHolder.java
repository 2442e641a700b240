/*
 * Stand-in for TDDL's config data holder base: not the real library; configHouse keeps the data
 * held per dataId, and an id not held yet is queried through queryAndHold and then kept.
 */
package com.taobao.tddl.config.impl.holder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractConfigDataHolder {

    /**
     * dataId -> data; a null data is kept too.
     */
    protected Map<String, String> configHouse = Collections.synchronizedMap(new HashMap<String, String>());

    protected String getDataFromSonHolder(String dataId) {
        if (configHouse.containsKey(dataId)) {
            return configHouse.get(dataId);
        }
        // 无单元名
        Map<String, String> result = queryAndHold(Collections.singletonList(dataId), null);
        String data = (result == null) ? null : result.get(dataId);
        configHouse.put(dataId, data);
        return data;
    }

    protected abstract Map<String, String> queryAndHold(List<String> dataIds, String unitName);
}
