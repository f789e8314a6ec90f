/*
 * Builds signed request URLs for the server from stored session data and request parameters.
 * transformToSecureUrl appends fixed query fields (app type, version code, session key, user id,
 * timestamp), then adds the parameters: for GET they go into the URL itself, for POST they are
 * only part of the signed data. When a user id is stored, hash adds an HMAC-SHA256 of that data,
 * keyed by the persisted API key plus the timestamp and user id. initialize should run first so
 * the real version code is sent.
 */
package com.jaldelia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.jaldelia.managers.SharedPrefManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class is responsible for filtering all the requests sending to the server.
 * It is also responsible for session management and add
 * <p/>
 * secure_key on the request
 */
public class RequestHelper {


    private static final String API_KEY = "api_key";
    private static final String UUID_KEY = "uuid_key";

    /**
     * Stays 1 until initialize reads the package's versionCode.
     */
    private static int versionCode = 1;


    /*
    * Adds Secure_Key into request to the server
    * */
    public static String transformToSecureUrl(String requestPath, String method, List<NameValuePair> params) {

        String path = "";
        String dataPath = "";
        StringBuilder urlBuilder = new StringBuilder();

        //appending path
        urlBuilder.append(requestPath);
        // Every URL starts its query string here, so later fields can always begin with "&".
        urlBuilder.append("?app_type=android");

        //appending app version
        urlBuilder.append("&app_version=").append(versionCode);

        //appending session key
        String ses_key = SharedPrefManager.getInstance().get("session_id", "");
        // Anonymous requests carry no session key, because an empty stored value means none was
        // saved.
        if (!ses_key.equals("")) {
            urlBuilder.append("&ses_key=");
            urlBuilder.append(ses_key);
        }

        //appending user_id
        int user_id = SharedPrefManager.getInstance().get("user_id", 0);
        if (user_id != 0) {
            urlBuilder.append("&user_id=");
            urlBuilder.append(user_id);
        }

        //appending program timestamp
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Seconds, not milliseconds; the same string is part of the HMAC key, so a signature only
        // matches this timestamp.
        urlBuilder.append("&ts=");
        urlBuilder.append(timeStamp);

        // For GET the URL sent and the data signed are identical, both with the encoded
        // parameters.
        if (method.equals("GET")) {
            urlBuilder.append(getQuery(params));
            path = urlBuilder.toString();
            dataPath = urlBuilder.toString();

        } else if (method.equals("POST")) {
            // For POST the returned URL excludes the parameters, but the signed data includes them
            // sorted by key, so the server must rebuild that same order to verify.
            path = urlBuilder.toString();
            urlBuilder.append(postQuery(params));
            dataPath = urlBuilder.toString();

        }

        // Without a stored user id no signature is added, and the URL is returned as built.
        if (user_id != 0) {
            return hash(path, dataPath, timeStamp, user_id);
        } else {
            return path;
        }

    }

    public static void generateNewRandomApiKey() {
        SharedPrefManager.getInstance().set(API_KEY, ApiKeyGenerator.generate());
    }

    /**
     * Created and saved on first use, so later calls sign with the same key until
     * generateNewRandomApiKey replaces it.
     */
    public static String getApiKey() {
        String apiKey = SharedPrefManager.getInstance().get(API_KEY, null);
        if (apiKey == null) {
            apiKey = ApiKeyGenerator.generate();
            SharedPrefManager.getInstance().set(API_KEY, apiKey);
        }
        return apiKey;
    }

    public static String getUUID() {
        String uuid = SharedPrefManager.getInstance().get(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPrefManager.getInstance().set(UUID_KEY, uuid);
        }
        return uuid;
    }

    /*
    * This is the hashing algorithm for the params
    * */
    private static String hash(String path, String data, String timeStamp, int user_id) {
        StringBuilder urlBuilder = new StringBuilder(path).append("&request_information=");

        //Creating secret keys
        StringBuilder secretBuilder = new StringBuilder(getApiKey()).append(timeStamp).append(user_id);

        //hashing the url
        try {

            // Slashes are removed from the signed data only; the returned URL keeps its path
            // unchanged.
            data = data.replace("/", "");

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secretBuilder.toString().getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte bytes[] = sha256_HMAC.doFinal(data.getBytes());
            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
                // pair: byte 0x0a gives "10a" and then "0a".
                String c = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
                urlBuilder.append(c);
            }

        } catch (Exception e) {
            // On failure the URL still ends with an empty request_information value.
            e.printStackTrace();
        }


        return urlBuilder.toString();
    }


    public static String getQuery(List<NameValuePair> params) {

        StringBuilder result = new StringBuilder();
        for (NameValuePair pair : params) {
            result.append("&");
            try {
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Side effect: the caller's list is cleared and refilled sorted, with URL-encoded values, so
     * the body later sent matches the signed string.
     */
    private static String postQuery(List<NameValuePair> params) {

        StringBuilder result = new StringBuilder();
        List<String> keyList = new ArrayList<String>(params.size());
        Bundle sortedParams = new Bundle();

        //retrieving all keys into the List and bundle (for correlation)

        for (NameValuePair pair : params) {
            keyList.add(pair.getName());
            // For a repeated key the Bundle keeps only the last value, while keyList keeps every
            // copy; keys a=1 and a=2 become "&a=2&a=2".
            sortedParams.putString(pair.getName(), pair.getValue());
        }

        //Sorting the list
        Collections.sort(keyList);
        params.clear();


        String value;
        for (String key : keyList) {
            value = sortedParams.getString(key);
            try {
                // Only values are encoded here; keys are used as given, unlike getQuery, which
                // encodes both.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            params.add(new BasicNameValuePair(key, value));
            result.append("&").append(key).append("=").append(value);
        }

        return result.toString();
    }


    /**
     * Any failure while reading package info falls back to version 1.
     */
    public static void initialize(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            versionCode = 1;
        }
    }
}
