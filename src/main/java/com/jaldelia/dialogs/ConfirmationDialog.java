/*
 * Asks the user to confirm one operation on a post or comment and, on confirmation, reports it to
 * the host activity. newInstance packs the operation code, the message and icon resources and the
 * content id into the arguments, and the private getters read them back on demand. Tapping the
 * icon switches on the code to call the matching IConfirmationOperations method with the content
 * id, then dismisses; the close icon only dismisses.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelia.interfaces.IConfirmationOperations;
import com.social.masq.R;

public class ConfirmationDialog extends DialogFragment {

    /******************* Constants **********************/

    private static final String DIALOG_TYPE = "DialogType";
    private static final String MESSAGE_TEXT_RESOURCE = "MessageTextResource";
    private static final String CONFIRM_ICON_RESOURCE = "ConfirmIconResource";
    private static final String CONTENT_ID = "ContentID";

    /******************* Members **********************/

    private IConfirmationOperations mConfirmationOperations;

    /******************* Public Methods **********************/

    public static DialogFragment newInstance(int dialogType, int textResource,
                                             int iconResource, int contentID) {
        DialogFragment frag = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TYPE, dialogType);
        args.putInt(MESSAGE_TEXT_RESOURCE, textResource);
        args.putInt(CONFIRM_ICON_RESOURCE, iconResource);
        args.putInt(CONTENT_ID, contentID);

        frag.setArguments(args);

        return frag;
    }

    /******************* Private Methods **********************/

    private int getDialogType() {
        // Reading from the arguments rather than from fields lets a recreated fragment rebuild the
        // same dialog.
        return getArguments().getInt(DIALOG_TYPE);
    }

    private int getTextResource() {
        return getArguments().getInt(MESSAGE_TEXT_RESOURCE);
    }

    private int getIconResource() {
        return getArguments().getInt(CONFIRM_ICON_RESOURCE);
    }

    private int getContentId() {
        return getArguments().getInt(CONTENT_ID);
    }

    /******************* Overridden Methods **********************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // All confirm handling goes through this host reference, so attaching to an activity
            // that lacks the interface throws immediately, with the activity's name in the
            // message.
            mConfirmationOperations = (IConfirmationOperations) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IConfirmationOperations");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the base class sets the dialog's content. The transparent background
        // shows only the inflated layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false for attachToRoot returns the layout itself, which the fragment then places
        // in the dialog.
        View parentView = inflater.inflate(R.layout.dialog_confirm_action, container, false);
        TextView confirmationMessage = (TextView) parentView.findViewById(R.id.txt_confirm_message);
        confirmationMessage.setText(getResources().getString(getTextResource()));

        ImageView confirmOperation = (ImageView) parentView.findViewById(R.id.img_confirm_icon);

        // An icon resource of 0 hides the icon. Because the confirm listener sits on that icon,
        // only the close icon is usable in that case.
        if (getIconResource() != 0) {
            confirmOperation.setImageResource(getIconResource());
        } else {
            confirmOperation.setVisibility(View.GONE);
        }

        ImageView closeDialog = (ImageView) parentView.findViewById(R.id.img_close_icon);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each code maps to exactly one callback; for example, REMOVE_COMMENT (2) calls
                // onRemoveComment with the stored id.
                switch (getDialogType()) {
                    case DialogConstants.REMOVE_POST: {
                        mConfirmationOperations.onRemovePost(getContentId());
                        break;
                    }

                    case DialogConstants.REMOVE_COMMENT: {
                        mConfirmationOperations.onRemoveComment(getContentId());
                        break;
                    }

                    case DialogConstants.REPORT_COMMENT: {
                        mConfirmationOperations.onReportComment(getContentId());
                        break;
                    }

                    case DialogConstants.REPORT_AND_BLOCK_AUTHOR: {
                        mConfirmationOperations.onReportAndHideAuthor(getContentId());
                        break;
                    }

                    case DialogConstants.SUBSCRIBE_POST: {
                        mConfirmationOperations.onSubscribePost(getContentId());
                        break;
                    }

                    case DialogConstants.UNSUBSCRIBE_POST: {
                        mConfirmationOperations.onUnSubscribePost(getContentId());
                        break;
                    }

                    // Codes with no case, such as DO_NOTHING, call nothing and just reach the
                    // dismiss below.
                    default: {
                        break;
                    }
                }
                // Runs after every branch, so the dialog closes whether or not a callback ran.
                dismiss();
            }
        });

        return parentView;
    }
}
