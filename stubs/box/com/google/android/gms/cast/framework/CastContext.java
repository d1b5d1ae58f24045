package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * For the tests, which run without Google Play services: a stand-in for the cast framework's
 * entry point (it comes before the served one on the test class path). No cast device is ever
 * found, so playback stays on the phone.
 */
public class CastContext {
    private static CastContext sInstance;

    private final SessionManager mSessionManager = new SessionManager();

    public static CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }
}
