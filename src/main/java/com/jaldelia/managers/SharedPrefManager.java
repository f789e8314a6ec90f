/*
 * Singleton wrapper around one private SharedPreferences file that stores values such as the
 * session id, user id, hint flags and shared-intent content. initialize must be called with a
 * Context before any get, set or remove; each of those checks first and throws
 * NullPointerException otherwise. Writes use commit, so each one is written synchronously on the
 * calling thread before the method returns.
 */
package com.jaldelia.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {
    public static final String SESSION_ID = "session_id";
    public static final String USER_ID = "user_id";
    public static final String HINT_BLUR_SHOWED = "addpost_hint_blur";
    public static final String HINT_DIM_SHOWED = "addpost_hint_dim";
    public static final String HINT_COLOR_SHOWED = "addpost_hint_color";
    public static final String HINT_PATTERN_SHOWED = "addpost_hint_pattern";
    public static final String SHARED_TEXT = "shared_text_share_intent";
    public static final String SHARED_IMAGE = "shared_image_share_intent";
    private static SharedPrefManager instance = null;
    private SharedPreferences preference;


    private SharedPrefManager() {
    }

    /**
     * MODE_PRIVATE limits the file to this app. Calling initialize again simply rebinds to the
     * same named file.
     */
    public void initialize(Context context) {
        preference = context.getSharedPreferences("key.for.shared.pref.com.myster.asdfas;", Context.MODE_PRIVATE);
    }

    public static SharedPrefManager getInstance() {
        if (instance == null) {
            instance = new SharedPrefManager();
        }
        return instance;
    }

    private void checkIfInitialized() {
        if (preference == null) {
            throw new NullPointerException("SharedPrefManager is not initialized. Call initialize(Context context before usage");
        }
    }

    /**
     * The overloads of set and get are chosen by the compile-time type of value or def, so the
     * type used to write a key must match the one used to read it.
     */
    public void set(String key, String value) {
        checkIfInitialized();
        preference.edit().putString(key, value).commit();
    }

    /**
     * Returns def only when the key is absent, not when it holds an empty string.
     */
    public String get(String key, String def) {
        checkIfInitialized();
        return preference.getString(key, def);
    }

    public void set(String key, boolean value) {
        checkIfInitialized();
        preference.edit().putBoolean(key, value).commit();
    }

    public boolean get(String key, boolean def) {
        checkIfInitialized();
        return preference.getBoolean(key, def);
    }

    public void set(String key, int value) {
        checkIfInitialized();
        preference.edit().putInt(key, value).commit();
    }

    /**
     * Example: after set(USER_ID, 5), get(USER_ID, 0) returns 5, but get(USER_ID, 0L) picks the
     * long overload and SharedPreferences throws ClassCastException because the stored value is an
     * int.
     */
    public int get(String key, int def) {
        checkIfInitialized();
        return preference.getInt(key, def);
    }

    /**
     * Removing a key makes every later get for it return its def.
     */
    public void remove(String key) {
        checkIfInitialized();
        preference.edit().remove(key).commit();
    }

    public void set(String key, long value) {
        checkIfInitialized();
        preference.edit().putLong(key, value).commit();
    }

    public long get(String key, long def) {
        checkIfInitialized();
        return preference.getLong(key, def);
    }

}
