/*
 * Read-only reply with no setters: data is the payload on success, and status_code is a boxed
 * Integer that can be null.
 */
package org.alrenor.model.server;

import java.io.Serializable;

/**
 * Reply of the user server: status, status_code and message, and data on success.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false when it has never been set.
     */
    private boolean status;
    private Integer status_code;
    private String message;
    private Data data;

    public boolean isStatus() {
        return status;
    }

    public Integer getStatus_code() {
        return status_code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }
}
