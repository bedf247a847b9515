package com.connectsdk.service.command;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Small replacement for the Connect SDK (not served): one request to a service's device, its
 * target URL, payload and HTTP method (POST unless set), sent by the service itself.
 */
public class ServiceCommand<T extends ResponseListener<? extends Object>> {
    protected DeviceService service;
    protected String target;
    protected Object payload;
    protected T responseListener;
    protected String httpMethod = "POST";

    public ServiceCommand(DeviceService service, String target, Object payload, T responseListener) {
        this.service = service;
        this.target = target;
        this.payload = payload;
        this.responseListener = responseListener;
    }

    public void send() {
        service.sendCommand(this);
    }

    public String getTarget() {
        return target;
    }

    public Object getPayload() {
        return payload;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    @SuppressWarnings("unchecked")
    public ResponseListener<Object> getResponseListener() {
        return (ResponseListener<Object>) responseListener;
    }
}
