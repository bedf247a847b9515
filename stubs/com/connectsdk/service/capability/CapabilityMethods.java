package com.connectsdk.service.capability;

/**
 * Small replacement for the Connect SDK (not served): what every capability of a service has,
 * how well the service supports a capability.
 */
public interface CapabilityMethods {
    /**
     * Only two levels here, fewer than the Connect SDK enum.
     */
    enum CapabilityPriorityLevel {
        NOT_SUPPORTED, HIGH
    }

    CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz);
}
