/*
 * Serializable result of a controller call: a response code, a message and a raw model map. None
 * of these is set by default, and BeanMethodDispatcher fills only the model.
 */
package com.garnonia.pafa.app.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 服务响应: response code and message, and the model returned by the ESA.
 */
@SuppressWarnings("rawtypes")
public class ServiceResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String responseCode;

    private String responseMsg;

    /**
     * Raw map held as given; DefaultActionClient returns it directly when its dataType is "map".
     */
    private Map model;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public Map getModel() {
        return model;
    }

    public void setModel(Map model) {
        this.model = model;
    }

    @Override
    public String toString() {
        // The model is left out of the text form.
        return "ServiceResponse[responseCode=" + responseCode + ", responseMsg=" + responseMsg + "]";
    }
}
