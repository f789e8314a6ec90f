/*
 * Builds a plain Dialog themed with CustomDialogTheme from the logoutdialog layout, with an empty
 * title. Its host activity must be a HomeActivity, or the cast in the confirm listener throws.
 */
package com.jaldelia.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jaldelia.activities.HomeActivity;
import com.social.masq.R;

/**
 * Logout confirmation. Only the confirm button calls HomeActivity.logout; the close icon just
 * dismisses.
 */
public class LogoutDialogFragment extends DialogFragment {
	public static LogoutDialogFragment newInstance(HomeActivity activity) {
		return new LogoutDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialogLogout = new Dialog(getActivity(), R.style.CustomDialogTheme);

		dialogLogout.setContentView(R.layout.logoutdialog);
		dialogLogout.setTitle("");
		ImageView close = (ImageView) dialogLogout.findViewById(R.id.imageView1);
		Button logout = (Button) dialogLogout.findViewById(R.id.logout_confirm);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogLogout.dismiss();
			}
		});

		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).logout();
				// Dismissed only after logout has been called on the activity.
				dialogLogout.dismiss();
			}
		});

		return dialogLogout;
	}
}
