package com.google.android.gms.cast.framework.media;

/**
 * Plain stand-in for the Cast framework's media options (the Cast SDK is not served): whether the
 * framework shows its own media notification (none when the options are null).
 */
public class CastMediaOptions {
    private final Object notificationOptions;

    private CastMediaOptions(Object notificationOptions) {
        this.notificationOptions = notificationOptions;
    }

    public static class Builder {
        private Object notificationOptions;

        /**
         * Takes any object here, not only NotificationOptions as in the Cast framework.
         */
        public Builder setNotificationOptions(Object notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions);
        }
    }
}
