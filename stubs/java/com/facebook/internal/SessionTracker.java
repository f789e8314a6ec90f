/*
 * Stand-in for the Facebook SDK's internal SessionTracker (sign-in service, not served): holds
 * one session, or follows Session's active session when none is given. The status callback is
 * accepted but never called (the app's callback does nothing).
 */
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {
    private Session session;

    public SessionTracker(Context context, Session.StatusCallback callback, Session session, boolean startTracking) {
        this.session = session;
    }

    /** The given session, or the active session when tracking the active one. */
    public Session getSession() {
        return session != null ? session : Session.getActiveSession();
    }

    /** null goes back to following the active session. */
    public void setSession(Session session) {
        this.session = session;
    }
}
