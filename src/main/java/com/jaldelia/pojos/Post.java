/*
 * Holds one post and its comments, built either from a server JSON object or from a Parcel. The
 * JSON constructor reads each field through DataHandler helpers and turns the comments array into
 * Comment objects. writeToParcel and the Parcel constructor must keep the same field order and
 * types, so that CREATOR can rebuild a Post passed between Android components. Posts sort by
 * feedId, largest first, through compareTo.
 */
package com.jaldelia.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaldelia.utils.DataHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post implements Comparable<Post>, Parcelable {
    private int id;
    private String date;
    private String text;
    private String photoSrc;
    private String city;
    private String country;
    private int color;
    private int pattern;
    private int likeCount;
    /**
     * A long, unlike the int id; it drives the ordering in compareTo.
     */
    private long feedId;
    private int commentCount;
    /**
     * userSubscribed and userLiked are read with getAsBooleanFromInt, while isOwner is read with
     * getAsBoolean, so the JSON keys differ in how they are decoded.
     */
    private boolean userSubscribed;
    private boolean userLiked;
    private int relation;
    private String relation_info;
    private boolean isOwner;
    /**
     * Both constructors set this to a fresh list, so addComment works right after construction.
     */
    private ArrayList<Comment> comments;

    public Post(JSONObject object) {
        id = DataHandler.getAsInt(object, "id");
        date = DataHandler.getAsString(object, "date");
        text = DataHandler.getAsString(object, "text");
        photoSrc = DataHandler.getAsString(object, "photo_src");
        city = DataHandler.getAsString(object, "city");
        country = DataHandler.getAsString(object, "country");
        color = DataHandler.getAsInt(object, "color");
        pattern = DataHandler.getAsInt(object, "pattern");
        likeCount = DataHandler.getAsInt(object, "like_count");
        feedId = DataHandler.getAsLong(object, "feed_id");
        commentCount = DataHandler.getAsInt(object, "comment_count");
        userSubscribed = DataHandler.getAsBooleanFromInt(object, "user_subscribed");
        userLiked = DataHandler.getAsBooleanFromInt(object, "user_liked");
        relation = DataHandler.getAsInt(object, "relation");
        relation_info = DataHandler.getAsString(object, "relation_info");
        isOwner = DataHandler.getAsBoolean(object, "owner");
        comments = new ArrayList<Comment>();
        // The loop below calls length() on this result, so it relies on getAsJsonArray returning
        // an array rather than null.
        JSONArray comments_array = DataHandler.getAsJsonArray(object, "comments");

        for (int i = 0; i < comments_array.length(); i++) {
            // optJSONObject returns null for entries that are not objects, and those are skipped.
            // For example, an array of an object, the number 5 and another object yields 2
            // comments. The list size can therefore differ from both the array length and
            // commentCount.
            JSONObject comment_object = comments_array.optJSONObject(i);
            if (comment_object != null) {
                comments.add(new Comment(comment_object));
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    public Post(Parcel in) {
        id = in.readInt();
        date = in.readString();
        text = in.readString();
        photoSrc = in.readString();
        city = in.readString();
        country = in.readString();
        color = in.readInt();
        pattern = in.readInt();
        likeCount = in.readInt();
        feedId = in.readLong();
        commentCount = in.readInt();
        // Booleans travel as a single byte, 1 or 0; any nonzero byte reads back as true.
        userSubscribed = in.readByte() != 0;
        userLiked = in.readByte() != 0;
        relation = in.readInt();
        relation_info = in.readString();
        isOwner = in.readByte() != 0;
        comments = new ArrayList<Comment>();
        // readTypedList rebuilds each element through Comment.CREATOR, matching writeTypedList on
        // the write side.
        in.readTypedList(comments, Comment.CREATOR);
    }

    /**
     * Must mirror the Parcel constructor field for field; see the ordering rule there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(text);
        dest.writeString(photoSrc);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeInt(color);
        dest.writeInt(pattern);
        dest.writeInt(likeCount);
        dest.writeLong(feedId);
        dest.writeInt(commentCount);
        dest.writeByte((byte) (userSubscribed ? 1 : 0));
        dest.writeByte((byte) (userLiked ? 1 : 0));
        dest.writeInt(relation);
        dest.writeString(relation_info);
        dest.writeByte((byte) (isOwner ? 1 : 0));
        dest.writeTypedList(comments);
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR to unparcel Post objects, so the name
     * must not change.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhoto_src() {
        return photoSrc;
    }

    public void setPhoto_src(String photo_src) {
        this.photoSrc = photo_src;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public int getLike_count() {
        return likeCount;
    }

    public void setLike_count(int like_count) {
        this.likeCount = like_count;
    }

    public long getFeed_id() {
        return feedId;
    }

    public void setFeed_id(long feed_id) {
        this.feedId = feed_id;
    }

    public int getComment_count() {
        return commentCount;
    }

    public void setComment_count(int comment_count) {
        this.commentCount = comment_count;
    }

    public boolean isUser_subscribed() {
        return userSubscribed;
    }

    public void setUser_subscribed(boolean user_subscribed) {
        this.userSubscribed = user_subscribed;
    }

    public boolean isUser_liked() {
        return userLiked;
    }

    public void setUser_liked(boolean user_liked) {
        this.userLiked = user_liked;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public String getRelation_info() {
        return relation_info;
    }

    public void setRelation_info(String relation_info) {
        this.relation_info = relation_info;
    }

    /**
     * Example: for this.feedId 5 and another.feedId 9, Long(9).compareTo(5) is positive, so this
     * post sorts after the one with 9.
     */
    @Override
    public int compareTo(Post another) {
        // Descending by feedId, compared as longs so that any gap keeps its sign.
        return Long.valueOf(another.getFeed_id()).compareTo(feedId);
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the post.
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Only appends to the list; commentCount is left as it was and has to be updated separately
     * through setComment_count.
     */
    public void addComment(Comment comment) {
        comments.add(comment);
    }
}
