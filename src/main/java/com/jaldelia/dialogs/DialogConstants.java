/*
 * Integer codes that ConfirmationDialog switches on to pick a callback. DO_NOTHING has no case
 * there, so it only closes the dialog.
 */
package com.jaldelia.dialogs;

/**
 * Operation types handled by the confirmation dialogs.
 */
public abstract class DialogConstants {
    public static final int REMOVE_POST = 1;
    public static final int REMOVE_COMMENT = 2;
    public static final int REPORT_COMMENT = 3;
    public static final int REPORT_AND_BLOCK_AUTHOR = 4;
    public static final int SUBSCRIBE_POST = 5;
    public static final int UNSUBSCRIBE_POST = 6;
    public static final int DO_NOTHING = 7;
}
