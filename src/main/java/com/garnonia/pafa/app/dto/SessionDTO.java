/*
 * Serializable pair of caller identifiers, a transaction id and a user id, attached to a
 * ServiceRequest. Both are plain mutable strings with no checks and default to null.
 */
package com.garnonia.pafa.app.dto;

import java.io.Serializable;

/**
 * Caller session of a request: the transaction (request) id and the user id.
 */
public class SessionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String txnId;

    private String userId;

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
