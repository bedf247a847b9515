package com.connectsdk.service.command;

/**
 * Small replacement for the Connect SDK (not served): the subscription a service returns for
 * events it cannot report; there is nothing to stop.
 */
public class NotSupportedServiceSubscription<T> implements ServiceSubscription<T> {
    @Override
    public void unsubscribe() {
    }
}
