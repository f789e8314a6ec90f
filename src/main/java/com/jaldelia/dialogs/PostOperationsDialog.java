/*
 * Shows the actions for one Post (flag, remove, subscribe or unsubscribe, share, close) in an
 * untitled dialog with a transparent background. The post travels in the fragment's arguments
 * bundle, is put there by newInstance, and is read back by getPost whenever a handler needs it.
 * The host activity must implement IPostOperations. It is captured in onAttach and cleared in
 * onDetach. Each action button passes the post to the matching callback and then dismisses the
 * dialog.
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

import com.jaldelia.interfaces.IPostOperations;
import com.jaldelia.pojos.Post;
import com.social.masq.R;

public class PostOperationsDialog extends DialogFragment
{
	private static final String POST_KEY = "Post";

	private IPostOperations mPostOperations;

	/**
	 * Build the dialog through this factory. The post goes into the arguments bundle, and the
	 * framework keeps that bundle when it recreates the fragment.
	 */
	public static DialogFragment newInstance(Post post)
	{
		DialogFragment fragment = new PostOperationsDialog();
		Bundle args = new Bundle();
		args.putParcelable(POST_KEY, post);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the post back from the arguments on each call, so newInstance must have been used to
	 * create this fragment.
	 */
	private Post getPost()
	{
		return getArguments().getParcelable(POST_KEY);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			mPostOperations = (IPostOperations) activity;
		}
		catch (ClassCastException e)
		{
			// Rethrown with a message naming the activity, so a host that lacks the interface
			// fails as soon as it attaches.
			throw new ClassCastException(activity.toString() + " must implement IPostOperations.");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Called before the dialog gets its content, because window features can only be requested
		// at that point.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// A transparent window background leaves only the inflated layout's own drawing visible.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(R.layout.dialog_post_operations, container, false);

		Button subscribeButton = (Button) parentView.findViewById(R.id.btn_subscribe);
		// Only the label depends on the subscription state. The click handler below calls
		// onSubscribePost in both cases.
		if (getPost().isUser_subscribed())
		{
			subscribeButton.setText(R.string.unsubscribe);
		}
		else
		{
			subscribeButton.setText(R.string.subscribe);
		}

		parentView.findViewById(R.id.btn_flag).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPostOperations.onFlagPost(getPost());
				PostOperationsDialog.this.dismiss();

			}
		});

		parentView.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPostOperations.onRemovePost(getPost());
				PostOperationsDialog.this.dismiss();

			}
		});

		parentView.findViewById(R.id.btn_subscribe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPostOperations.onSubscribePost(getPost());
				PostOperationsDialog.this.dismiss();
			}
		});

		parentView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPostOperations.onSharePost(getPost());
				PostOperationsDialog.this.dismiss();
			}
		});

		parentView.findViewById(R.id.btn_popover_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PostOperationsDialog.this.dismiss();
			}
		});

		return parentView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Dropping the reference keeps the fragment from holding on to an activity it has left.
		mPostOperations = null;
	}
}
