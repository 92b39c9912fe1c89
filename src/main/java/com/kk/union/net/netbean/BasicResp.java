package com.kk.union.net.netbean;

/**
 * The plain "status, message" reply of the servers.
 */
public class BasicResp {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
