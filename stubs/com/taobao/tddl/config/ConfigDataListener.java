/*
 * Stand-in for TDDL's config listener: not the real library; it is told the new data of a dataId.
 */
package com.taobao.tddl.config;

public interface ConfigDataListener {

    void onDataRecieved(String dataId, String data);
}
