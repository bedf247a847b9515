package com.google.android.gms.cast;

/**
 * Plain stand-in for the Cast SDK's media control intents (play-services-cast is not served): the
 * route category of Cast devices that run a given receiver application.
 */
public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
