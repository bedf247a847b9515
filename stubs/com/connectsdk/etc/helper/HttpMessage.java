package com.connectsdk.etc.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Small replacement for the Connect SDK (not served): encoding of values put into request URLs.
 */
public final class HttpMessage {
    private HttpMessage() {
    }

    /** The value URL-encoded as UTF-8; null gives an empty string. */
    public static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
