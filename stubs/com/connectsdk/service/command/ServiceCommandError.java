package com.connectsdk.service.command;

/**
 * Small replacement for the Connect SDK (not served): why a command failed, with its HTTP status
 * code (0 when no answer came).
 */
public class ServiceCommandError extends Error {
    private int code;
    private Object payload;

    public ServiceCommandError() {
    }

    public ServiceCommandError(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.payload = payload;
    }

    public static ServiceCommandError notSupported() {
        return new ServiceCommandError(503, "not supported", null);
    }

    public static ServiceCommandError getError(int code) {
        return new ServiceCommandError(code, "HTTP error " + code, null);
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }
}
