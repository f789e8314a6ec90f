package com.jaldelia.interfaces;

/**
 * Single hook for showing a confirmation dialog about a post or comment.
 */
public interface ICommentOperations {
    void showConfirmationDialog(int post_id , String comment, int type, int requestCode, int resultCode) ;
}
