/*
 * An immutable pair set once in the constructor; SoapClient builds one for both result and fault
 * answers, and returns null instead when there is no answer at all.
 */
package com.TelbeVel.SecurityActivity.remote.common;

/**
 * The answer of one service call: success, and the result text (or the fault text on failure).
 */
public class ServerResponse {
    private boolean success;
    private String data;

    public ServerResponse(boolean success, String data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }
}
