/*
 * Holds a notification's server fields, read once by key in the JSON constructor. Only the new
 * comment and like counts have setters, so they can be changed locally after reading; the other
 * fields stay as read.
 */
package com.jaldelia.pojos;

import com.jaldelia.utils.DataHandler;

import org.json.JSONObject;

/**
 * Notification about a subscribed post, built from server JSON. color is the post's 1-based
 * color index.
 */
public class Notification {
    private int id;
    private int postId;
    private int newComments;
    private int newLikes;
    private String text;
    private String photoSrc;
    private int color;

    public Notification(JSONObject object) {
        id = DataHandler.getAsInt(object, "id");
        postId = DataHandler.getAsInt(object, "post_id");
        newComments = DataHandler.getAsInt(object, "new_comments");
        newLikes = DataHandler.getAsInt(object, "new_likes");
        text = DataHandler.getAsString(object, "text");
        photoSrc = DataHandler.getAsString(object, "photo_src");
        // The "color" key is read as an int.
        color = DataHandler.getAsInt(object, "color");
    }

    public int getId() {
        return id;
    }

    public int getPost_id() {
        return postId;
    }

    public int getNew_comments() {
        return newComments;
    }

    public void setNew_comments(int new_comments) {
        this.newComments = new_comments;
    }

    public int getNew_likes() {
        return newLikes;
    }

    public void setNew_likes(int new_likes) {
        this.newLikes = new_likes;
    }

    public String getText() {
        return text;
    }

    public String getPhoto_src() {
        return photoSrc;
    }

    public int getColor() {
        return color;
    }
}
