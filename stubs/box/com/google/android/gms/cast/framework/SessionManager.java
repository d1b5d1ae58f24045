package com.google.android.gms.cast.framework;

/**
 * Stand-in: no cast session ever starts, so listeners are never called.
 */
public class SessionManager {

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
    }

    public void endCurrentSession(boolean stopCasting) {
    }

    public CastSession getCurrentCastSession() {
        return null;
    }
}
