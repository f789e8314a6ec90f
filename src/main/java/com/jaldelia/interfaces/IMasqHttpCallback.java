/*
 * Reports an HTTP request's outcome: the resulting JSONObject on success, or onFail.
 */
package com.jaldelia.interfaces;

import org.json.JSONObject;

public interface IMasqHttpCallback {
    void onSuccess(JSONObject jsonObject);
    void onFail();
}
