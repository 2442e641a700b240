/*
 * Stores a response code and message as the map entries "responseCode" and "responseMsg" of a
 * Spring ModelMap, next to any other model attributes.
 */
package com.pingan.pafa.papp.esa;

import org.springframework.ui.ModelMap;

/**
 * ESA 响应模型，包含responseCode与responseMsg，默认responseCode为"0"
 */
public class ResponseModel extends ModelMap {

    private static final long serialVersionUID = 1L;

    public ResponseModel() {
        super();
        this.setResponseCode("0");
    }

    /**
     * A null code is stored as a null entry, and getResponseCode then returns null.
     */
    public ResponseModel(String responseCode) {
        super();
        this.setResponseCode(responseCode);
    }
    
    public ResponseModel(String responseCode,String responseMsg) {
        super();
        this.setResponseCode(responseCode);
        this.setResponseMsg(responseMsg);
    }

    public String getResponseCode() {
        // The entry is cast to String, so a non-String value stored under "responseCode" through
        // the map API throws ClassCastException here.
        return (String) get("responseCode");
    }

    public void setResponseCode(String responseCode) {
        this.put("responseCode", responseCode);
    }

    public String getResponseMsg() {
        return (String) get("responseMsg");
    }

    public void setResponseMsg(String responseMsg) {
        this.put("responseMsg", responseMsg);
    }

}
