/*
 * Offers two actions on a comment, chosen by whether the user owns the post or the comment, and
 * hands the chosen one to the host activity instead of acting on it itself. newInstance stores the
 * comment id and the ownership flags in the arguments, onAttach binds the host as
 * ICommentOperations, and onCreateView labels the buttons and wires them up. Each action calls
 * showConfirmationDialog with an operation code, a tag, a message resource, an icon resource and
 * the comment id, then dismisses this dialog.
 */
package com.jaldelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.jaldelia.interfaces.ICommentOperations;
import com.social.masq.R;

public class CommentOperationsDialog extends DialogFragment {

    /******************* Constants **********************/

    private static final String COMMENT_ID_TAG = "commentId";
    /**
     * These argument keys are read back in onCreateView, so the ownership flags survive the
     * fragment being recreated.
     */
    private static final String POST_OWNER_TAG = "isPostOwner";
    private static final String COMMENT_OWNER_TAG = "isCommentOwner";
    /**
     * Tags passed to showConfirmationDialog together with each operation code.
     */
    private static final String POST__DELETE_COMMENT = "PostDeleteCommentDialog";
    private static final String POST__REPORT_COMMENT = "PostReportCommentDialog";
    private static final String POST_REPORT_AND_HIDE = "PostReportAndHideDialog";

    /******************* Members **********************/

    private ICommentOperations mCommentOperations;

    /******************* Public Methods **********************/

    public static DialogFragment newInstance(int commentId, boolean isPostOwner, boolean isCommentOwner) {
        DialogFragment commentOperations = new CommentOperationsDialog();
        Bundle args = new Bundle();
        args.putInt(COMMENT_ID_TAG, commentId);
        args.putBoolean(POST_OWNER_TAG, isPostOwner);
        args.putBoolean(COMMENT_OWNER_TAG, isCommentOwner);
        commentOperations.setArguments(args);

        return commentOperations;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Every button handler calls this host, so an activity that doesn't implement the
            // interface fails here at attach time, with a message naming it.
            mCommentOperations = (ICommentOperations) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ICommentOperations!");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which the base
        // class does after this method. The transparent background leaves only the inflated layout
        // visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parentView = inflater.inflate(R.layout.dialog_selection_comment_operation, container);

        Button selection1 = (Button) parentView.findViewById(R.id.btn_selection_1);
        Button selection2 = (Button) parentView.findViewById(R.id.btn_selection_2);

        boolean isPostOwner = getArguments().getBoolean(POST_OWNER_TAG);
        boolean isCommentOwner = getArguments().getBoolean(COMMENT_OWNER_TAG);

        // A post owner can delete or report any comment on the post.
        if (isPostOwner) {
            selection1.setText(getResources().getText(R.string.delete_comment));
            selection1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is confirmed through a second dialog rather than done here. The
                    // comment id is read from the arguments at click time.
                    mCommentOperations.showConfirmationDialog(DialogConstants.REMOVE_COMMENT,
                            POST__DELETE_COMMENT, R.string.remove_comment_confirmation,
                            R.drawable.delete_content_icon, getArguments().getInt(COMMENT_ID_TAG));
                    dismiss();
                }
            });

            selection2.setText(getResources().getString(R.string.report_comment));
            selection2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommentOperations.showConfirmationDialog(DialogConstants.REPORT_COMMENT,
                            POST__REPORT_COMMENT, R.string.report_comment_confirmation,
                            R.drawable.subscribe_ok, getArguments().getInt(COMMENT_ID_TAG));
                    dismiss();
                }
            });
        } else if (!isPostOwner && !isCommentOwner){
            selection1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommentOperations.showConfirmationDialog(DialogConstants.REPORT_COMMENT,
                            POST__REPORT_COMMENT, R.string.report_comment_confirmation,
                            R.drawable.subscribe_ok, getArguments().getInt(COMMENT_ID_TAG));
                    dismiss();
                }
            });

            selection1.setText(getResources().getString(R.string.report_comment));

            selection2.setText(getResources().getString(R.string.hide_user_from_comment));
            selection2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the report message text but sends the REPORT_AND_BLOCK_AUTHOR code,
                    // so only the code tells the two report paths apart.
                    mCommentOperations.showConfirmationDialog(DialogConstants.REPORT_AND_BLOCK_AUTHOR,
                            POST_REPORT_AND_HIDE, R.string.report_comment_confirmation,
                            R.drawable.subscribe_ok, getArguments().getInt(COMMENT_ID_TAG));
                    dismiss();
                }
            });
        }

        // The close button only dismisses and makes no call to the host.
        parentView.findViewById(R.id.btn_popover_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return parentView;
    }
}
