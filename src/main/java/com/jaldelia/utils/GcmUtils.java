package com.jaldelia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldelia.httpclient.MasqHttpClient;
import com.jaldelia.interfaces.IMasqHttpCallback;
import com.jaldelia.managers.SharedPrefManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * This is the GCM Registration class.
 * It registers the device with GCM and sends the registration id to the server.
 */
public class GcmUtils {

    // Change Registration Id when app_version changes.

    protected static final String SENDER_ID                     = "YOUR_GCM_SENDER_ID";
    protected static final String PROPERTY_REG_ID               = "gcm_registration_id";
    protected static final String PROPERTY_APP_VERSION          = "app_version_for_gcm";

    private GoogleCloudMessaging gcm;
    private Context context;
    private String reg_id;



    /**
     * Registration only starts when no stored id is valid for the current app version and a user
     * is logged in (user_id is non-zero), because the id is sent together with that user_id.
     */
    public static void checkGcm(Context context){
        String gcm_registration_id = getRegistrationId(context);

        if(gcm_registration_id.equals("")){
            int user_id = SharedPrefManager.getInstance().get("user_id", 0);
            if(user_id != 0) {
                GcmUtils gcmUtils = new GcmUtils(context);
                gcmUtils.setAndSendGcm();
            }
        }
    }


    /**
     * The local keys are removed synchronously before the background call. getRegistrationId
     * therefore returns "" at once, even if the unregister later fails, and that result is
     * ignored.
     */
    public void unregister(){
        SharedPrefManager.getInstance().remove(PROPERTY_REG_ID);
        SharedPrefManager.getInstance().remove(PROPERTY_APP_VERSION);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    gcm.unregister();

                } catch (IOException ex) {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {

            }

        }.execute(null, null, null);
    }


    /**
     * reg_id stays empty until register succeeds in setAndSendGcm.
     */
    public GcmUtils(Context context) {
        gcm = GoogleCloudMessaging.getInstance(context);
        this.context = context;
        reg_id = "";
    }



    /**
     * Fetch and Send registration id to MASQ server
     */
    protected void setAndSendGcm() {
        // register performs blocking network I/O, so it runs in doInBackground. Its result is used
        // in onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    reg_id = gcm.register(SENDER_ID);

                } catch (IOException ex) {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On IOException nothing is sent or stored, so a later checkGcm call tries again.
                if(success){
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("reg_id", reg_id));
                    params.add(new BasicNameValuePair("user_id", String.valueOf(SharedPrefManager.getInstance().get("user_id", 0))));

                    MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "api/reg_device_gcm", params, new IMasqHttpCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObject) {
                            // The id is persisted only when the server answers success=true. A
                            // missing flag reads as false, which leaves the id unstored, so
                            // checkGcm will register again.
                            if(DataHandler.getAsBoolean(responseObject, "success")){
                                storeRegistrationId();
                            }
                        }

                        @Override
                        public void onFail() {

                        }
                    });



                }
            }

        }.execute(null, null, null);
    }


    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     * complete.
     */
    public static String getRegistrationId(Context context) {
        String registrationId = SharedPrefManager.getInstance().get(PROPERTY_REG_ID,"");

        if (registrationId.equals("")) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration id
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = SharedPrefManager.getInstance().get(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Any mismatch with the stored version, such as after an app update, invalidates the id
        // and makes checkGcm register again.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration id and app versionCode in the
     * application's shared preferences.
     */
    private void storeRegistrationId() {
        // The version is stored next to the id so that getRegistrationId can detect an app update.
        int appVersion = getAppVersion(context);

        SharedPrefManager.getInstance().set(PROPERTY_REG_ID, reg_id);
        SharedPrefManager.getInstance().set(PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        int toReturn;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            toReturn = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // MIN_VALUE marks an unknown version, which is the same value getRegistrationId uses
            // when no version is stored.
            toReturn = Integer.MIN_VALUE;
        }

        return toReturn;
    }
}
