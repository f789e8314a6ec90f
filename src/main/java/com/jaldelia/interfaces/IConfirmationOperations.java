package com.jaldelia.interfaces;

/**
 * Post actions take a post id; the others take a comment id.
 */
public interface IConfirmationOperations {
    void onRemovePost(int post_id);
    void onSubscribePost(int post_id);
    void onUnSubscribePost(int post_id);
    void onRemoveComment(int comment_id);
    void onReportComment(int comment_id);
    void onReportAndHideAuthor(int comment_id);
}
