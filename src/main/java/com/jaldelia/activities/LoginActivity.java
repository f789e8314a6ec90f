/*
 * Signs the user in with Facebook, then trades the Facebook access token with the server for a
 * session key and user id. A click on the login button shows a blocking loading overlay and opens
 * a fresh Facebook session. Once that session is open, either at once or after the login screen
 * returns through onActivityResult, sendInfoToServer posts the token and the shared callback reads
 * the reply. Facebook sign-in and the server request each get one retry, tracked by the two
 * secondTry flags, before the overlay is hidden. A separate pair of slide animations swaps the
 * phone panel and the about panel.
 */
package com.jaldelia.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.jaldelia.httpclient.MasqHttpClient;
import com.jaldelia.interfaces.IMasqHttpCallback;
import com.jaldelia.managers.AnalyticsManager;
import com.jaldelia.managers.GPSTrackerManager;
import com.jaldelia.managers.SharedPrefManager;
import com.jaldelia.utils.BaseFragmentActivity;
import com.jaldelia.utils.DataHandler;
import com.jaldelia.utils.GpsUpdateHelper;
import com.jaldelia.utils.RequestHelper;
import com.social.masq.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends BaseFragmentActivity {

    private Button loginButton;
    private Session mCurrentSession;
    private View loadingAnimationOverlay;
    private ImageView loadingAnimationImageView;
    private AnimationDrawable loadingAnimationDrawable;

    /**
     * Set once sign-in has been restarted after a session came back unopened; a second unopened
     * result then hides the overlay instead of trying again.
     */
    private boolean secondTryToLoginFacebook;
    /**
     * True while the server request in flight is the retry; the callback uses it to pick the
     * analytics label and to stop after the second failure instead of resending.
     */
    private boolean secondTryToSendToServer;
    /**
     * Lets the layout listener shrink the button text on the first layout pass only, so later
     * relayouts, including the one setText triggers, skip the measuring.
     */
    private boolean passOnLayoutChange;

    /**
     * Tracks which panel is in front, so the holder click and the back key know whether to show or
     * hide the about panel.
     */
    private boolean aboutShowing;
    /**
     * slideIn and slideOut bring the about panel up over the phone panel; slideIni and slideOuti
     * run the reverse.
     */
    private Animation slideIn, slideOut, slideIni, slideOuti;
    private LinearLayout aboutHolder;
    private RelativeLayout phoneHolder;

    /**
     * Last token sent to the server, kept so the callback can resend it on a retry without going
     * back to Facebook.
     */
    private String fbTokenBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = (Button) findViewById(R.id.login_facebook_button);
        TextView neverPostText = (TextView) findViewById(R.id.never_post_txt);
        RelativeLayout neverPostHolder = (RelativeLayout) findViewById(R.id.never_post_holder);

        aboutHolder = (LinearLayout) findViewById(R.id.about_holder);
        phoneHolder = (RelativeLayout) findViewById(R.id.phone_holder);

        secondTryToSendToServer = false;
        secondTryToLoginFacebook = false;

        slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        slideIni = AnimationUtils.loadAnimation(this, R.anim.slide_in_upi);
        slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
        slideOuti = AnimationUtils.loadAnimation(this, R.anim.slide_out_upi);
        // The incoming panel becomes visible when its animation starts, and the outgoing one
        // leaves the layout only when the animation ends, so both are on screen while they slide.
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                aboutHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                phoneHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Mirror of the listener above, used when the about panel is hidden and the phone panel
        // returns.
        slideIni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                phoneHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                aboutHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");

        loginButton.setTypeface(font);
        neverPostText.setTypeface(font);
        ((TextView) findViewById(R.id.about_text_title)).setTypeface(font);
        ((TextView) findViewById(R.id.about_text_1)).setTypeface(font);
        ((TextView) findViewById(R.id.about_text_2)).setTypeface(font);
        ((TextView) findViewById(R.id.about_text_3)).setTypeface(font);


        neverPostHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aboutShowing) {
                    hideAbout();
                } else {
                    showAbout();
                }
            }
        });


        // Clearing the Facebook retry flag on each click gives every new attempt its own single
        // retry in onActivityResult.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                secondTryToLoginFacebook = false;
                signInWithFacebook();
            }
        });


        loadingAnimationOverlay = findViewById(R.id.login_loading_overlay);
        loadingAnimationImageView = (ImageView) findViewById(R.id.login_loading);
        loadingAnimationDrawable = (AnimationDrawable) loadingAnimationImageView.getDrawable();
        // The empty listener makes the overlay consume taps, so the controls beneath it can't be
        // pressed while loading.
        loadingAnimationOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });


        loginButton
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!passOnLayoutChange) {
                            passOnLayoutChange = true;
                            Paint textPaint = loginButton.getPaint();
                            float textWidth = textPaint.measureText(loginButton.getText().toString());
                            // The room left for text is the button width minus three times the
                            // icon's natural width. Example: a 600 px button with a 64 px icon
                            // leaves 600 - 192 = 408 px.
                            int availableWidth = loginButton.getWidth() - LoginActivity.this.getResources().getDrawable(R.drawable.facebook).getIntrinsicWidth() * 3;

                            // Shrink the label until it fits beside the Facebook icon
                            if (textWidth > availableWidth) {
                                while (textWidth > availableWidth) {
                                    // Each pass cuts the paint size by 10 percent, so 20 px
                                    // becomes 18, then 16.2, and so on until the measured text
                                    // fits.
                                    textPaint.setTextSize(textPaint.getTextSize() * 0.9f);
                                    textWidth = textPaint.measureText(loginButton.getText().toString());
                                }

                                // Setting the same text again makes the button lay itself out with
                                // the smaller paint size.
                                loginButton.setText(loginButton.getText());
                            }
                        }
                    }
                });
    }

    /**
     * aboutShowing flips at once rather than when the animation ends, so a quick second click
     * already starts the reverse slide.
     */
    private void showAbout() {
        aboutHolder.startAnimation(slideIn);
        phoneHolder.startAnimation(slideOut);
        aboutShowing = true;
    }

    private void hideAbout() {
        aboutHolder.startAnimation(slideIni);
        phoneHolder.startAnimation(slideOuti);
        aboutShowing = false;
    }

    private void showLoading() {
        loadingAnimationOverlay.setVisibility(View.VISIBLE);
        loadingAnimationImageView.setVisibility(View.VISIBLE);
        loadingAnimationDrawable.start();
    }

    private void hideLoading() {
        loadingAnimationOverlay.setVisibility(View.GONE);
        loadingAnimationImageView.setVisibility(View.GONE);
        loadingAnimationDrawable.stop();
    }

    /**
     * Any active session is closed and its token cleared first, so the login starts from an
     * unopened session; an error while closing is printed and ignored.
     */
    private void signInWithFacebook() {
        try {
            Session currentOpenFbSesssion = Session.getActiveSession();
            if (currentOpenFbSesssion != null) {
                currentOpenFbSesssion.closeAndClearTokenInformation();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The tracker is only used to look up the current session; its status callback does
        // nothing, so results are handled in onActivityResult.
        SessionTracker mSessionTracker = new SessionTracker(getBaseContext(), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
            }
        }, null, false);

        final String applicationId = Utility.getMetadataApplicationId(getBaseContext());

        mCurrentSession = mSessionTracker.getSession();
        // A missing or closed session is replaced by a new one built with the application id from
        // the manifest metadata and made the active session, which is the one onActivityResult
        // passes the result to.
        if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
            mSessionTracker.setSession(null);
            Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
            Session.setActiveSession(session);
            mCurrentSession = session;
        }

        if (!mCurrentSession.isOpened()) {
            // The request asks for birthday, email, basic info and friends, using single sign-on
            // with a fallback. openForRead usually completes later through onActivityResult; the
            // check right after it covers a session that is already open on return.
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
            openRequest.setPermissions(Arrays.asList("user_birthday", "email", "basic_info", "user_friends"));
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            mCurrentSession.openForRead(openRequest);
            if (mCurrentSession.isOpened()) {
                secondTryToSendToServer = false;
                sendInfoToServer(mCurrentSession.getAccessToken());
            }
        } else {
            secondTryToSendToServer = false;
            sendInfoToServer(mCurrentSession.getAccessToken());
        }
    }

    /**
     * The result goes to the active session first so its state is updated before mCurrentSession
     * is checked. An open session sends its token; otherwise sign-in is restarted once, and a
     * second unopened result hides the overlay and leaves the user here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        if (mCurrentSession != null && mCurrentSession.isOpened()) {
            secondTryToSendToServer = false;
            sendInfoToServer(mCurrentSession.getAccessToken());
        } else {
            if (secondTryToLoginFacebook) {
                hideLoading();
            } else {
                secondTryToLoginFacebook = true;
                signInWithFacebook();
            }
        }
    }


    /**
     * Handles the server reply for every request sendInfoToServer makes. Each failure path resends
     * the saved token once, then on the second failure hides the overlay and shows a toast;
     * success stores the user id and moves on.
     */
    private IMasqHttpCallback callback = new IMasqHttpCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            GpsUpdateHelper.markUpdated();

            boolean change_key = DataHandler.getAsBoolean(response, "change_key");
            boolean success = DataHandler.getAsBoolean(response, "success");
            int user_id = DataHandler.getAsInt(response, "user_id");
            String flash = DataHandler.getAsString(response, "flash");
            String ses_key = DataHandler.getAsString(response, "ses_key");

            // A non-empty ses_key is stored as session_id even when the reply reports failure.
            if (!ses_key.equals("")) {
                SharedPrefManager.getInstance().set("session_id", ses_key);
            }

            if (!success) {
                if (change_key) {
                    if ((secondTryToSendToServer)) {
                        AnalyticsManager.getInstance().sendEvent("User", "Login Try Second", "Login Failed Change Key");
                    } else {
                        AnalyticsManager.getInstance().sendEvent("User", "Login Try First", "Login Failed Change Key");
                    }

                    // On a change_key failure a new random API key is generated before the resend,
                    // so the retry built in sendInfoToServer carries the new key.
                    RequestHelper.generateNewRandomApiKey();

                    // The overlay stays up while the resend is in flight.
                    if ((secondTryToSendToServer)) {
                        hideLoading();
                        // The toast shows the server's flash message from this reply.
                        Toast.makeText(getBaseContext(), flash, Toast.LENGTH_SHORT).show();
                    } else {
                        secondTryToSendToServer = true;
                        sendInfoToServer(fbTokenBackup);
                    }
                } else {
                    if (secondTryToSendToServer) {
                        AnalyticsManager.getInstance().sendEvent("User", "Login Try Second", "Login Failed Error");
                    } else {
                        AnalyticsManager.getInstance().sendEvent("User", "Login Try First", "Login Failed Error");
                    }

                    if (secondTryToSendToServer) {
                        hideLoading();
                        Toast.makeText(getBaseContext(), flash, Toast.LENGTH_SHORT).show();
                    } else {
                        secondTryToSendToServer = true;
                        sendInfoToServer(fbTokenBackup);
                    }
                }
            } else {
                if (secondTryToSendToServer) {
                    AnalyticsManager.getInstance().sendEvent("User", "Login Try Second", "Login Success");
                } else {
                    AnalyticsManager.getInstance().sendEvent("User", "Login Try First", "Login Success");
                }

                // The stored user_id is what MainActivity checks to send later launches straight
                // to the home screen; finish takes the login screen off the back stack.
                SharedPrefManager.getInstance().set("user_id", user_id);
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onFail() {
            if (secondTryToSendToServer) {
                AnalyticsManager.getInstance().sendEvent("User", "Login Try Second", "Request Failed");
            } else {
                AnalyticsManager.getInstance().sendEvent("User", "Login Try First", "Request Failed");
            }

            if (secondTryToSendToServer) {
                hideLoading();
                Toast.makeText(getBaseContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
            } else {
                secondTryToSendToServer = true;
                sendInfoToServer(fbTokenBackup);
            }
        }
    };

    /**
     * Posts the token with the API key, device UUID, latitude, longitude and language to
     * facebook/api_login, with callback receiving the reply. The token is saved first so the
     * callback's retries can reuse it.
     */
    private void sendInfoToServer(String token) {
        fbTokenBackup = token;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("token", token));
        nameValuePairs.add(new BasicNameValuePair("key", RequestHelper.getApiKey()));
        nameValuePairs.add(new BasicNameValuePair("uuid", RequestHelper.getUUID()));

        GPSTrackerManager gps = GPSTrackerManager.getInstance();
        // getLocation is called so the tracker refreshes its position before latitude and
        // longitude are read.
        gps.getLocation();
        nameValuePairs.add(new BasicNameValuePair("lat", Double.toString(gps.getLatitude())));
        nameValuePairs.add(new BasicNameValuePair("lon", Double.toString(gps.getLongitude())));
        nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

        // The request is tagged with this class's simple name; the analytics event after it is
        // labelled first or second try from the same flag the callback uses.
        MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(), "POST", "facebook/api_login", nameValuePairs, callback);

        if (secondTryToSendToServer) {
            AnalyticsManager.getInstance().sendEvent("User", "Login Try Second", "Request");
        } else {
            AnalyticsManager.getInstance().sendEvent("User", "Login Try First", "Request");
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the about panel first; only when it is hidden does the key leave the screen.
        if (aboutShowing) {
            hideAbout();
        } else {
            super.onBackPressed();
        }
    }

}
