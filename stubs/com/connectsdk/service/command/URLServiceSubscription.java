package com.connectsdk.service.command;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small replacement for the Connect SDK (not served): a subscription kept by its service under a
 * target name, with the listeners the service tells when that target changes.
 */
public class URLServiceSubscription<T extends ResponseListener<?>> extends ServiceCommand<T> implements ServiceSubscription<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public URLServiceSubscription(DeviceService service, String target, Object payload, T listener) {
        super(service, target, payload, listener);
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public T addListener(T listener) {
        listeners.add(listener);
        return listener;
    }

    public List<T> getListeners() {
        return listeners;
    }

    @Override
    public void unsubscribe() {
        service.unsubscribe(this);
    }
}
