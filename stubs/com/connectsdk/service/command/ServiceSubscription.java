package com.connectsdk.service.command;

/**
 * Small replacement for the Connect SDK (not served): a subscription to a device's events,
 * handed to the listener of type T.
 */
public interface ServiceSubscription<T> {
    void unsubscribe();
}
