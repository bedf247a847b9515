package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (not served).
 */
public abstract class Kit {
}
