/*
 * Builds a plain Dialog themed with CustomDialogTheme from the feedbackdialog layout, with an
 * empty title. The close icon dismisses it without sending anything.
 */
package com.jaldelia.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaldelia.activities.HomeActivity;
import com.social.masq.R;

/**
 * Feedback box. Send hands the trimmed text to HomeActivity.sendFeedback and dismisses; an empty
 * text is refused with a toast and the dialog stays.
 */
public class FeedbackDialogFragment extends DialogFragment {
	public static FeedbackDialogFragment newInstance(HomeActivity activity) {
		return new FeedbackDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialogFeedback = new Dialog(getActivity(), R.style.CustomDialogTheme);

		dialogFeedback.setContentView(R.layout.feedbackdialog);
		dialogFeedback.setTitle("");
		final EditText feedbackText = (EditText) dialogFeedback.findViewById(R.id.feedback_text);
		ImageView close = (ImageView) dialogFeedback.findViewById(R.id.imageView1);
		Button send = (Button) dialogFeedback.findViewById(R.id.feedback_send);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFeedback.dismiss();
			}
		});

		// The host activity must be a HomeActivity, or the cast in this listener throws when a
		// non-empty text is sent.
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming first means text made only of whitespace counts as empty.
				String feedback = feedbackText.getText().toString().trim();
				if (feedback.equals("")) {
					// The dialog stays open so the user can write something and try again.
					Toast.makeText(getActivity(), R.string.you_must_write_something, Toast.LENGTH_LONG).show();
				} else {
					((HomeActivity) getActivity()).sendFeedback(feedback);
					dialogFeedback.dismiss();
				}
			}
		});

		return dialogFeedback;
	}
}
