/*
 * Holds one comment's server fields. The JSON constructor reads them by key, and the Parcel
 * constructor and writeToParcel must handle the same fields in the same order and types. The like
 * count and liked flag have setters so a like can be shown before reloading.
 */
package com.jaldelia.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaldelia.utils.DataHandler;

import org.json.JSONObject;

/**
 * Comment of a post, built from server JSON or from a Parcel. avatarId (0..20) and color
 * ("#RRGGBB") mark the commenter within one post.
 */
public class Comment implements Parcelable {
    private int id;
    private String text;
    private int likeCount;
    private String date;
    private int avatarId;
    private String color;
    private boolean userLiked;
    private boolean isOwner;

    public Comment(JSONObject object) {
        id = DataHandler.getAsInt(object, "id");
        text = DataHandler.getAsString(object, "text");
        likeCount = DataHandler.getAsInt(object, "like_count");
        date = DataHandler.getAsString(object, "date");
        avatarId = DataHandler.getAsInt(object, "avatar_id");
        color = DataHandler.getAsString(object, "color");
        // The server sends user_liked as a number but owner as a boolean, so they are read with
        // different helpers.
        userLiked = DataHandler.getAsBooleanFromInt(object, "user_liked");
        isOwner = DataHandler.getAsBoolean(object, "owner");
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field has to go at the same position
     * in both.
     */
    public Comment(Parcel in) {
        id = in.readInt();
        text = in.readString();
        likeCount = in.readInt();
        date = in.readString();
        avatarId = in.readInt();
        color = in.readString();
        userLiked = in.readByte() != 0;
        isOwner = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeInt(likeCount);
        dest.writeString(date);
        dest.writeInt(avatarId);
        dest.writeString(color);
        // Booleans travel as one byte, 1 or 0, and are read back as != 0.
        dest.writeByte((byte) (userLiked ? 1 : 0));
        dest.writeByte((byte) (isOwner ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this field to rebuild Comments and arrays of them from a Parcel.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getLike_count() {
        return likeCount;
    }

    public void setLike_count(int like_count) {
        this.likeCount = like_count;
    }

    public String getDate() {
        return date;
    }

    public int getAvatar_id() {
        return avatarId;
    }

    public String getColor() {
        return color;
    }

    public boolean isUser_liked() {
        return userLiked;
    }

    public void setUser_liked(boolean user_liked) {
        this.userLiked = user_liked;
    }

    public boolean isOwner() {
        return isOwner;
    }
}
