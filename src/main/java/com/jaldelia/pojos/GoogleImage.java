/*
 * Holds one image search result's address, read from the JSON key "unescapedUrl".
 */
package com.jaldelia.pojos;

import com.jaldelia.utils.DataHandler;

import org.json.JSONObject;

/**
 * One result of the image search.
 */
public class GoogleImage {
    private String unescapedUrl;

    public GoogleImage(JSONObject object) {
        unescapedUrl = DataHandler.getAsString(object, "unescapedUrl");
    }

    public String getUnescapedUrl() {
        return unescapedUrl;
    }
}
