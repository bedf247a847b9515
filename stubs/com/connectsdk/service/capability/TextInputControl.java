package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

/**
 * Small replacement for the Connect SDK (not served): typing text on a device.
 */
public interface TextInputControl extends CapabilityMethods {
    TextInputControl getTextInputControl();

    CapabilityPriorityLevel getTextInputControlCapabilityLevel();

    void sendText(String input);

    void sendEnter();

    void sendDelete();

    ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener);

    /** No service here reports the keyboard state; it only answers with an error. */
    interface TextInputStatusListener extends ResponseListener<Object> {
    }
}
