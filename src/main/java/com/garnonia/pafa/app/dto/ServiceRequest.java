/*
 * Holds a request as a mutable parameter map plus an optional session. The requested service id is
 * not a field of its own. It is an entry in the map under KEY_REQUESTED_SERVICE_ID, so its getter
 * and setter read and write that map. The map is never null, because the constructors and
 * setParameters replace null with an empty HashMap.
 */
package com.garnonia.pafa.app.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务请求: the requested ESA and its parameters. The requested service id is also kept in the
 * parameters, since only the parameters travel over Dubbo.
 */
public class ServiceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Parameter key holding the requested service id. */
    public static final String KEY_REQUESTED_SERVICE_ID = "pafa_requested_service_id";

    private Map<String, Object> parameters;

    private SessionDTO sessionDTO;

    public ServiceRequest() {
        this.parameters = new HashMap<String, Object>();
    }

    /** The map is copied, so later changes to the request leave the caller's map as it was. */
    public ServiceRequest(Map<String, Object> parameters) {
        this.parameters = (parameters == null) ? new HashMap<String, Object>()
                : new HashMap<String, Object>(parameters);
    }

    public String getRequestedServiceID() {
        Object id = parameters.get(KEY_REQUESTED_SERVICE_ID);
        // A non-string value stored under the key comes back as its toString text.
        return id == null ? null : id.toString();
    }

    public void setRequestedServiceID(String requestedServiceID) {
        // Passing null stores a null entry rather than removing the key; the getter then returns
        // null.
        parameters.put(KEY_REQUESTED_SERVICE_ID, requestedServiceID);
    }

    public Map<String, Object> getParameters() {
        // Returns the live map, so changes made through it alter this request.
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        // Unlike the map constructor, this keeps a non-null map as the same instance rather than
        // copying it.
        this.parameters = (parameters == null) ? new HashMap<String, Object>() : parameters;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public SessionDTO getSessionDTO() {
        return sessionDTO;
    }

    public void setSessionDTO(SessionDTO sessionDTO) {
        this.sessionDTO = sessionDTO;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass that does not override toString prints its
        // own name.
        return getClass().getSimpleName() + "[" + getRequestedServiceID() + "]";
    }
}
