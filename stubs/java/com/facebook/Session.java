/*
 * Stand-in for the Facebook SDK's Session (sign-in service, not served). A session is built
 * CREATED; openForRead starts com.facebook.LoginActivity for result (request code
 * DEFAULT_AUTHORIZE_ACTIVITY_CODE) and goes OPENING; onActivityResult opens it with the
 * EXTRA_ACCESS_TOKEN the result carries, or closes it as CLOSED_LOGIN_FAILED.
 * The active session is held statically.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static volatile Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    private Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public void openForRead(OpenRequest request) {
        synchronized (this) {
            if (state != SessionState.CREATED) {
                throw new IllegalStateException("Session can only be opened once, it is " + state);
            }
            state = SessionState.OPENING;
        }
        Activity activity = request.activity;
        activity.startActivityForResult(new Intent(activity, LoginActivity.class),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Returns true when the result was the login this session was waiting for. */
    public synchronized boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null && token.length() > 0) {
            accessToken = token;
            state = SessionState.OPENED;
        } else {
            accessToken = null;
            state = SessionState.CLOSED_LOGIN_FAILED;
        }
        return true;
    }

    public synchronized void closeAndClearTokenInformation() {
        accessToken = null;
        if (!state.isClosed()) {
            state = SessionState.CLOSED;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** The id is accepted and not used: there is no Facebook server to send it to. */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    /** Login settings; only the activity that starts the login screen is used. */
    public static class OpenRequest {
        final Activity activity;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }
}
