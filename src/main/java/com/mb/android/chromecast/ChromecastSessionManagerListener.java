/*
 * Adapts Cast session lifecycle events to a Chromecast instance. Started and resumed sessions both
 * count as connected, start and resume failures both count as failures, and an end is passed on
 * only with a nonzero error code. Events that arrive before registerCallbacks are dropped.
 */
package com.mb.android.chromecast;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public class ChromecastSessionManagerListener implements SessionManagerListener {

    private Chromecast callback;

    public ChromecastSessionManagerListener() {
        callback = null;
    }

    public void registerCallbacks(Chromecast chromecast) {
        callback = chromecast;
    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {

        if (callback != null)
            callback.onConnectedToSession(session, sessionId);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {

        if (callback != null)
            callback.onConnectToSessionFailed(session, error);
    }

    /**
     * The resume event carries no session id, so the id is read from the session itself.
     */
    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {

        if (callback!= null)
            callback.onConnectedToSession(session, session.getSessionId());
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {

        if (callback!= null)
            callback.onConnectToSessionFailed(session, error);
    }

    @Override
    public void onSessionEnding(Session session) {

    }

    @Override
    public void onSessionEnded(Session session, int error) {

        // Error code 0 marks a normal end, which is not passed on.
        if (callback!= null && error != CastStatusCodes.SUCCESS)
            callback.onSessionEndedWithError(session, error);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {

    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {

    }
}
