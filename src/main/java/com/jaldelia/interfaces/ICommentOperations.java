/*
 * Asks the implementer to show a confirmation dialog tied to one comment id.
 */
package com.jaldelia.interfaces;

public interface ICommentOperations {
    void showConfirmationDialog(int dialogType , String tag, int messageText, int confirmIcon, int commentId) ;
}
