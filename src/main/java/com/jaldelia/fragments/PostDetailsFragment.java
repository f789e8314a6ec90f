/*
 * Shows one post with its comments and lets the user like the post or a comment, add a comment and
 * open per-comment dialogs; every network action is delegated to the hosting HomeActivity. Results
 * come back through the public ...RequestFinished and ...RequestFailed methods, which update the
 * shared Post, the comments list and the views built in onCreateView. Polling is a chain: each
 * fetch result schedules the next fetch 7.5 s later on the Handler while not paused, and onPause,
 * onResume, refreshPost and onDestroy start or break that chain. Local edits set skipNextUpdate so
 * that the next fetched result is dropped rather than written over them. onCreateView must have
 * run before any callback that touches views.
 */
package com.jaldelia.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelia.activities.HomeActivity;
import com.jaldelia.customviews.CircleImageView;
import com.jaldelia.customviews.PostCommentItemView;
import com.jaldelia.customviews.RoundedImageView;
import com.jaldelia.dialogs.CommentOperationsDialog;
import com.jaldelia.dialogs.ConfirmationDialog;
import com.jaldelia.dialogs.DialogConstants;
import com.jaldelia.pojos.Comment;
import com.jaldelia.pojos.Post;
import com.jaldelia.utils.ColorHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.social.masq.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class PostDetailsFragment extends Fragment
{
	private View view;

	private Post post;
	/**
	 * Post id from the "postId" argument; it stays 0 when the fragment was built from a Post.
	 */
	private int post_id;
	/**
	 * The adapter reads this field directly, so replacing the list means notifying the adapter
	 * afterwards.
	 */
	private ArrayList<Comment> comments;
	private PostCommentsAdapter postCommentsAdapter;
	private HomeActivity activity;

	private ListView postCommentsListView;
	private EditText commentAdd;
	private ImageView commentLoading;
	private TextView commentAddButton;
	private TextView commentCantComment;
	private LinearLayout noConnectionHolder;

	private TextView header_likeCount;
	private TextView header_commentCount;
	private TextView header_postText;
	private TextView header_relationInfo;
	private ImageView header_relationImage;
	private ImageView header_pop_over;
	private RoundedImageView header_postImage;

	/**
	 * Set after a local like or a new comment; fetchPostRequestFinished then discards exactly one
	 * response and clears it.
	 */
	private boolean skipNextUpdate;
	private Handler mHandler;
	/**
	 * True between onPause and onResume; while set, fetch results do not schedule the next poll.
	 */
	private boolean paused;
	/**
	 * Delay between the end of one fetch and the start of the next: 7500 ms, i.e. 7.5 s.
	 */
	private long refreshPostIntervalMs = 7500;
	private Runnable mRefreshPostRunnable;
	private AnimationDrawable commentLoadingAnimation;
	/**
	 * Last seen list height, starting at 0; the global layout listener compares against it to spot
	 * the list shrinking.
	 */
	private int lastListHeight;
	private Animation zoomInOutAnimation;
	private static final String DIALOG_FRAGMENT_TAG = "CommentOperationsDialog";
	
	private View sending_post_loading_holder; 
	private ImageView sending_post_loading_image;
	private AnimationDrawable sending_post_loading_image_animation;

	public static PostDetailsFragment newInstance(int postId)
	{
		PostDetailsFragment f = new PostDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("postId", postId);
		f.setArguments(args);
		return f;
	}

	public static PostDetailsFragment newInstance(Post post)
	{
		PostDetailsFragment f = new PostDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable("post", post);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		// onAttach runs before onCreate, so the activity is ready for the fetch there. Attaching
		// to any other activity type throws ClassCastException.
		this.activity = (HomeActivity) activity;

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		paused = false;

		mHandler = new Handler();

		// Polls by the loaded post's id when one exists, otherwise by the id argument.
		mRefreshPostRunnable = new Runnable()
		{
			public void run()
			{
				if (post == null)
					activity.fetchPost(post_id);
				else
					activity.fetchPost(post.getId());
			}
		};

		Bundle args = getArguments();
		// A parcelled Post is shown at once and then refreshed. A bare id shows the loading
		// overlay until the first fetch returns.
		if (args.containsKey("post"))
		{
			post = args.getParcelable("post");

			activity.fetchPost(post.getId());
		}
		else if (args.containsKey("postId"))
		{
			post_id = args.getInt("postId");

			activity.fetchPost(post_id);
		}
		else
		{
			// Reached when neither argument key is present.
			throw new NullPointerException("post or postId must be set");
		}

		comments = new ArrayList<Comment>();
		skipNextUpdate = false;

		zoomInOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_out);
	}

	/**
	 * Copies the current post into the header and the comment bar. The two flags pulse the
	 * counters when a refresh brought higher counts. It needs post, the views and the adapter to
	 * be set.
	 */
	public void fillViewDatas(boolean doNewCommentAnimation, boolean doNewLikeAnimation)
	{
		header_commentCount.setText(String.valueOf(post.getComment_count()));

		header_likeCount.setText(String.valueOf(post.getLike_count()));

		header_postText.setText(post.getText());

		// With a photo URL, the image loader fills the view on a white background. With a null or
		// empty URL, a pattern drawable on the post's colour is used instead.
		if (post.getPhoto_src() != null && !post.getPhoto_src().equals(""))
		{
			ImageLoader.getInstance().displayImage(post.getPhoto_src(), header_postImage);
			header_postImage.setBackgroundColor(Color.WHITE);
		}
		else
		{
			header_postImage.setImageDrawable(ColorHelper.getPostDrawable(post.getPattern(), getActivity()));
			header_postImage.setBackgroundColor(ColorHelper.getPostColor(post.getColor(), getActivity()));
		}

		// Relation 0 and 1 show the relation text with a friend icon and relation 2 shows the city
		// with a location icon. Any other value leaves the previous text and icon in place.
		if (post.getRelation() == 0)
		{
			header_relationInfo.setText(post.getRelation_info());
			header_relationImage.setImageResource(R.drawable.friend);
		}
		else if (post.getRelation() == 1)
		{
			header_relationInfo.setText(post.getRelation_info());
			header_relationImage.setImageResource(R.drawable.friend_of_friend);
		}
		else if (post.getRelation() == 2)
		{
			header_relationInfo.setText(post.getCity());
			header_relationImage.setImageResource(R.drawable.location);
		}

		if (post.isUser_liked())
		{
			header_likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
		}
		else
		{
			header_likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_selector, 0, 0, 0);
		}

		header_pop_over.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showDotMenuDialog();
			}
		});

		header_likeCount.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The like is applied locally first, so the next fetch result is skipped and
				// cannot undo it before the server sees the change.
				skipNextUpdate = true;

				// Toggles the liked flag and the count. For example, 5 not liked becomes 6 liked,
				// and another tap gives 5 not liked; the matching request goes to the activity.
				if (post.isUser_liked())
				{
					post.setUser_liked(false);
					post.setLike_count(post.getLike_count() - 1);

					activity.dislikePost(post.getId());
				}
				else
				{
					post.setUser_liked(true);
					post.setLike_count(post.getLike_count() + 1);

					activity.likePost(post.getId());
				}

				if (post.isUser_liked())
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
				else
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_selector, 0, 0, 0);

				((TextView) v).setText(String.valueOf(post.getLike_count()));

				v.startAnimation(zoomInOutAnimation);
			}
		});

		// The adapter reads the comments field, so this reassignment must come before
		// notifyDataSetChanged.
		comments = post.getComments();
		postCommentsAdapter.notifyDataSetChanged();

		// Relation 2 posts cannot be commented on: the input and button are hidden and disabled,
		// and a notice is shown instead.
		if (post.getRelation() == 2)
		{
			commentAdd.setEnabled(false);
			commentAddButton.setEnabled(false);

			commentAdd.setVisibility(View.GONE);
			commentAddButton.setVisibility(View.GONE);
			commentCantComment.setVisibility(View.VISIBLE);
		}
		else
		{
			commentAdd.setEnabled(true);
			commentAddButton.setEnabled(true);

			commentCantComment.setVisibility(View.GONE);

			// The hint changes only when there are no comments; it is not reset once comments
			// appear.
			if (comments.size() == 0)
				commentAdd.setHint(R.string.be_the_first_commenter);

			commentAdd.setVisibility(View.VISIBLE);
			commentAddButton.setVisibility(View.VISIBLE);
		}

		if (doNewCommentAnimation)
			header_commentCount.startAnimation(zoomInOutAnimation);

		if (doNewLikeAnimation)
			header_likeCount.startAnimation(zoomInOutAnimation);
	}
	
	public void showDotMenuDialog()
	{
		activity.showDotMenuDialog(post);
	}

	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.post_details_fragment_layout, container, false);
		
		sending_post_loading_holder = view.findViewById(R.id.sending_post_loading_holder);
		sending_post_loading_image = (ImageView) view.findViewById(R.id.sending_post_loading_image);
		// The image's drawable must be an AnimationDrawable or this cast throws.
		sending_post_loading_image_animation = (AnimationDrawable) sending_post_loading_image.getDrawable();
		
		// The empty listener makes the overlay consume taps so views behind it do not react while
		// loading.
		sending_post_loading_holder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		sending_post_loading_holder.setVisibility(View.GONE);
		
		noConnectionHolder = (LinearLayout) view.findViewById(R.id.no_connection_holder);

		noConnectionHolder.setVisibility(View.GONE);
		
		// Tapping the no-connection panel hides it and retries the fetch by the id argument.
		noConnectionHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				noConnectionHolder.setVisibility(View.GONE);

				startLoadingAnimation();
				activity.fetchPost(post_id);
			}
		});

		postCommentsListView = (ListView) view.findViewById(R.id.post_comments_list_view);

		// The header is inflated against the list for layout params but attached only by
		// addHeaderView below. That shifts every comment by one list position: comment i sits at
		// position i + 1.
		View headerView = inflater.inflate(R.layout.post_item_layout, postCommentsListView, false);

		header_postImage = (RoundedImageView) headerView.findViewById(R.id.post_image);
		header_relationImage = (ImageView) headerView.findViewById(R.id.relation_image);
		header_pop_over = (ImageView) headerView.findViewById(R.id.post_pop_over);

		header_likeCount = (TextView) headerView.findViewById(R.id.txt_like_count);
		header_commentCount = (TextView) headerView.findViewById(R.id.txt_comment_count);
		header_postText = (TextView) headerView.findViewById(R.id.post_text);
		header_relationInfo = (TextView) headerView.findViewById(R.id.txt_relation_info);
		commentAdd = (EditText) view.findViewById(R.id.comment_add);
		commentAddButton = (TextView) view.findViewById(R.id.comment_send);
		commentCantComment = (TextView) view.findViewById(R.id.comment_cant_comment);
		commentLoading = (ImageView) view.findViewById(R.id.comment_loading);

		// When the list gets taller, only the new height is recorded. When it gets shorter, for
		// example from 1200 to 700, the list jumps to position getCount(), which is the last
		// comment because of the header offset. Equal heights do nothing.
		postCommentsListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				int currentHeight = 0;

				if (postCommentsListView.getHeight() > lastListHeight)
				{
					currentHeight = postCommentsListView.getHeight();
					lastListHeight = currentHeight;
				}
				else if (lastListHeight > postCommentsListView.getHeight())
				{
					currentHeight = postCommentsListView.getHeight();
					lastListHeight = currentHeight;
					postCommentsListView.post(new Runnable()
					{
						public void run()
						{
							postCommentsListView.setSelection(postCommentsAdapter.getCount());
						}
					});
				}
			}
		});

		// Empty or whitespace-only text is ignored. Otherwise the input is locked and a spinner
		// shown until commentAddRequestFinished unlocks them, which prevents double sends.
		commentAddButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				String commentToAdd = commentAdd.getText().toString().trim();

				if (!commentToAdd.equals(""))
				{
					commentAdd.setEnabled(false);
					commentAddButton.setEnabled(false);

					postCommentsListView.post(new Runnable()
					{
						public void run()
						{
							// With the header at 0, position count - 1 is the second-to-last
							// comment, or the header when there is only one comment.
							postCommentsListView.setSelection(postCommentsAdapter.getCount() - 1);
						}
					});

					commentLoading.setVisibility(View.VISIBLE);
					commentLoading.post(new Runnable()
					{
						public void run()
						{
							commentLoadingAnimation.start();
						}
					});

					activity.addComment(commentToAdd, post.getId());
				}
			}
		});

		// The keyboard's send action runs the same steps as the send button. It reports the action
		// as handled even when the text is empty, so the default IME action does not run.
		commentAdd.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					String commentToAdd = commentAdd.getText().toString().trim();

					if (!commentToAdd.equals(""))
					{
						commentAdd.setEnabled(false);
						commentAddButton.setEnabled(false);

						postCommentsListView.post(new Runnable()
						{
							public void run()
							{
								postCommentsListView.setSelection(postCommentsAdapter.getCount() - 1);
							}
						});

						commentLoading.setVisibility(View.VISIBLE);
						commentLoading.post(new Runnable()
						{
							public void run()
							{
								commentLoadingAnimation.start();
							}
						});

						activity.addComment(commentToAdd, post.getId());
					}

					handled = true;
				}
				return handled;
			}
		});

		commentAdd.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			// Walks backward and looks at each character pair at indices i-2 and i-1. When both
			// are spaces or newlines, it deletes the one at i-1. For example, "a  b" becomes "a b"
			// at i = 3. The final pair of the text is not examined, and each edit here calls this
			// method again.
			public void afterTextChanged(Editable s)
			{
				for (int i = s.length() - 1; i >= 2; i--)
				{
					if (s.subSequence(i - 2, i).toString().equals("\n\n") || s.subSequence(i - 2, i).toString().equals("  ") || s.subSequence(i - 2, i).toString().equals("\n ") || s.subSequence(i - 2, i).toString().equals(" \n"))
					{
						s.replace(i - 1, i, "");
						i--;
					}
				}
			}
		});

		// Read after the image is found but before any listener can fire, because those listeners
		// run only on later user events.
		commentLoadingAnimation = (AnimationDrawable) commentLoading.getDrawable();

		postCommentsListView.addHeaderView(headerView);
		postCommentsAdapter = new PostCommentsAdapter();
		postCommentsListView.setAdapter(postCommentsAdapter);
		// A long press on the header yields a null item, because the header was added without
		// data, and the press is not consumed. The author of a comment gets a removal
		// confirmation. Anyone else gets the comment operations dialog, told whether they own the
		// post.
		postCommentsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				boolean handled = false;

				final Comment comment = (Comment) parent.getItemAtPosition(position);

				if (comment == null)
				{
					handled = false;
				}
				else
				{
					if (comment.isOwner())
					{						
						DialogFragment dialogFragment = ConfirmationDialog.newInstance(DialogConstants.REMOVE_COMMENT, R.string.remove_comment_confirmation, R.drawable.delete_content_icon, comment.getId());
						
						showDialog("TAG1", dialogFragment);
					}
					else
					{						
						DialogFragment dialogFragment = CommentOperationsDialog.newInstance(comment.getId(), post.isOwner(), comment.isOwner());
						
						showDialog("TAG2", dialogFragment);
					}

					handled = true;
				}

				return handled;
			}
		});

		// Input stays disabled until fillViewDatas enables it for a post that allows comments.
		commentAdd.setEnabled(false);
		commentAddButton.setEnabled(false);

		commentAdd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); 

		// With a post already in hand, the header is filled straight away and unread items are
		// checked. Otherwise the loading overlay stays up until the first fetch result or failure.
		if (post != null)
		{
			activity.checkForUnread(post.getId());
			fillViewDatas(false, false);
		}
		else
		{
			startLoadingAnimation();
		}

		return view;
	}

	/**
	 * Returns false when the result is for another post, and id 0 counts as a match. It reads
	 * post.getId(), so the post must already be loaded.
	 */
	public boolean commentAddRequestFinished(boolean success, String flash, int post_id, Comment comment)
	{
		boolean result = true;

		if (post_id == post.getId() || post_id == 0)
		{
			// On success the comment is appended and the count is bumped locally, and one refresh
			// is skipped so it cannot overwrite them. On failure the server's flash message is
			// shown as a toast.
			if (success && comment != null)
			{
				skipNextUpdate = true;

				post.addComment(comment);

				post.setComment_count(post.getComment_count() + 1);

				header_commentCount.setText(String.valueOf(post.getComment_count()));

				postCommentsAdapter.notifyDataSetChanged();

				postCommentsListView.post(new Runnable()
				{
					public void run()
					{
						postCommentsListView.setSelection(postCommentsAdapter.getCount() - 1);
					}
				});

				commentAdd.setText("");

				header_commentCount.startAnimation(zoomInOutAnimation);
			}
			else
			{
				Toast.makeText(getActivity(), flash, Toast.LENGTH_LONG).show();
			}

			// Runs for success and failure alike, undoing the lock and spinner set when the
			// comment was sent.
			commentAdd.setEnabled(true);
			commentAddButton.setEnabled(true);

			commentLoading.setVisibility(View.GONE);
			commentLoading.post(new Runnable()
			{
				public void run()
				{
					commentLoadingAnimation.stop();
				}
			});
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Applies a fetched post response and schedules the next poll.
	 */
	public void fetchPostRequestFinished(JSONObject object)
	{
		boolean checkForUnread = false;
		boolean doNewCommentAnimation = false;
		boolean doNewLikeAnimation = false;

		// A null post means this is the first successful load, which triggers the one-time scroll
		// and unread check further down.
		if (post == null)
		{
			checkForUnread = true;
		}
		else if (skipNextUpdate)
		{
			skipNextUpdate = false;

			if (!paused)
				mHandler.postDelayed(mRefreshPostRunnable, refreshPostIntervalMs);

			return;
		}

		// A response without a "post" object changes nothing, but the loading overlay is still
		// hidden and polling continues.
		JSONObject postJsonObject = object.optJSONObject("post");

		if (postJsonObject != null)
		{
			Post newPost = new Post(postJsonObject);

			if (post != null)
			{
				// Counters pulse only when they grew. For example, likes going from 3 to 4 pulse,
				// while 4 to 3 does not.
				if (newPost.getLike_count() > post.getLike_count())
					doNewLikeAnimation = true;

				if (newPost.getComment_count() > post.getComment_count())
					doNewCommentAnimation = true;
			}

			post = newPost;

			// Keeps the list fragment tagged "posts_fragment" showing the same data as this detail
			// view, when that fragment exists.
			PostsFragment postFragment = (PostsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("posts_fragment");

			if (postFragment != null)
				postFragment.updatePost(post);

			fillViewDatas(doNewCommentAnimation, doNewLikeAnimation);
		}

		// This runs only on the first successful load: it scrolls to the newest comment and checks
		// for unread items once. With the header at position 0, getCount is the newest comment's
		// position.
		if (post != null && checkForUnread)
		{
			postCommentsListView.post(new Runnable()
			{
				public void run()
				{
					postCommentsListView.setSelection(postCommentsAdapter.getCount());
				}
			});
			activity.checkForUnread(post.getId());
		}

		stopLoadingAnimation();

		// Each completed fetch schedules exactly one next fetch, so at most one poll is pending at
		// a time.
		if (!paused)
			mHandler.postDelayed(mRefreshPostRunnable, refreshPostIntervalMs);
	}

	/**
	 * Cancels the pending poll and fetches at once; the result then schedules the following poll.
	 */
	public void refreshPost()
	{
		mHandler.removeCallbacks(mRefreshPostRunnable);
		mHandler.post(mRefreshPostRunnable);
	}

	public void onPause()
	{
		// A fetch already in flight still returns, but paused stops it from scheduling another.
		mHandler.removeCallbacks(mRefreshPostRunnable);
		paused = true;
		super.onPause();
	}

	public void onResume()
	{
		super.onResume();
		// Only a resume that follows a pause restarts polling. On the first resume the fetch
		// started in onCreate drives the chain.
		if (paused)
			mHandler.postDelayed(mRefreshPostRunnable, refreshPostIntervalMs);
		paused = false;
	}

	/**
	 * Only a failed first load shows the no-connection panel. Nothing is rescheduled here, so
	 * polling resumes only after a later successful fetch, for example from refreshPost or the
	 * retry panel.
	 */
	public void fetchPostRequestFailed()
	{
		if (post == null)
		{
			noConnectionHolder.setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
		}

		stopLoadingAnimation();
	}

	public void sharePost()
	{
		if (post != null)
			activity.onSharePost(post);
	}

	/**
	 * The flash toast is always shown. The subscribed flag changes only on success for the
	 * currently shown post.
	 */
	public void unsubscribeRequestFinished(boolean success, String flash, int post_id)
	{
		Toast.makeText(getActivity(), flash, Toast.LENGTH_LONG).show();

		if (success && post != null && post.getId() == post_id)
			post.setUser_subscribed(false);
	}

	public void subscribeRequestFinished(boolean success, String flash, int post_id)
	{
		Toast.makeText(getActivity(), flash, Toast.LENGTH_LONG).show();

		if (success && post != null && post.getId() == post_id)
			post.setUser_subscribed(true);
	}

	/**
	 * Serves the comments field to the list. Positions here exclude the header, which the list
	 * adds in front.
	 */
	private class PostCommentsAdapter extends BaseAdapter
	{

		public int getCount()
		{
			return comments.size();
		}

		public Comment getItem(int position)
		{
			return comments.get(position);
		}

		public long getItemId(int position)
		{
			return comments.get(position).getId();
		}

		/**
		 * Reuses row views through a holder stored in the view tag. The layout's root must be a
		 * PostCommentItemView for the casts below.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final CommentHolder holder;
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.post_comment_item_layout, parent, false);
				holder = new CommentHolder();

				holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);
				holder.commentText = (TextView) convertView.findViewById(R.id.txt_comment);
				holder.passedTime = (TextView) convertView.findViewById(R.id.txt_passed_time);
				holder.profileImage = (CircleImageView) convertView.findViewById(R.id.profile_image);

				convertView.setTag(holder);
			}
			else
			{
				holder = (CommentHolder) convertView.getTag();
			}

			final Comment comment = comments.get(position);

			holder.commentText.setText(comment.getText());

			holder.likeCount.setText(String.valueOf(comment.getLike_count()));

			holder.passedTime.setText(comment.getDate());

			holder.profileImage.setImageResource(ColorHelper.getCommentDrawableId(comment.getAvatar_id(), getActivity()));
			// Color.parseColor throws IllegalArgumentException when the comment's colour string
			// cannot be parsed.
			holder.profileImage.changeBackgroundColor(Color.parseColor(comment.getColor()));

			if (comment.isUser_liked())
				holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
			else
				holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_selector, 0, 0, 0);

			// Rebound on every bind so the listener acts on the comment now shown in this recycled
			// row. Like the post like, it toggles locally and then asks the activity.
			holder.likeCount.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (comment.isUser_liked())
					{
						comment.setUser_liked(false);
						comment.setLike_count(comment.getLike_count() - 1);

						activity.dislikeComment(comment.getId());
					}
					else
					{
						comment.setUser_liked(true);
						comment.setLike_count(comment.getLike_count() + 1);

						activity.likeComment(comment.getId());
					}

					TextView view = (TextView) v;

					if (comment.isUser_liked())
						view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
					else
						view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_selector, 0, 0, 0);

					view.setText(String.valueOf(comment.getLike_count()));

					view.startAnimation(zoomInOutAnimation);
				}
			});

			// Only the last comment drops its bottom connector dots; every row draws top dots.
			if (comments.size() - 1 == position)
			{
				((PostCommentItemView) convertView).setDrawBottomDots(false);
				((PostCommentItemView) convertView).setDrawTopDots(true);
			}
			else
			{
				((PostCommentItemView) convertView).setDrawBottomDots(true);
				((PostCommentItemView) convertView).setDrawTopDots(true);
			}

			return convertView;
		}

		public boolean isEmpty()
		{
			// Always reporting non-empty keeps the list treating the adapter as having content,
			// even with zero comments.
			return false;
		}
	}

	private class CommentHolder
	{
		public TextView likeCount;
		public TextView commentText;
		public TextView passedTime;
		public CircleImageView profileImage;
	}

	/**
	 * Removes the first comment with a matching id and decrements the post's count. If nothing
	 * matches, nothing changes.
	 */
	public void removeCommentFromPost(int commentId)
	{
		for (int i = 0; i < comments.size(); i++)
		{
			if (comments.get(i).getId() == commentId)
			{
				comments.remove(i);

				post.setComment_count(post.getComment_count() - 1);

				postCommentsAdapter.notifyDataSetChanged();
				header_commentCount.setText(String.valueOf(post.getComment_count()));

				header_commentCount.startAnimation(zoomInOutAnimation);

				break;
			}
		}
	}
	
	/**
	 * Removes any fragment found under the given tag, then shows the dialog on the back stack so
	 * Back dismisses it. show commits the transaction.
	 */
	private void showDialog(String tag, DialogFragment dialogFragment)
	{
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    
	    Fragment prev = getFragmentManager().findFragmentByTag(tag);
	    
	    if (prev != null)
	    {
	        ft.remove(prev);
	    }
	    
	    ft.addToBackStack(null);

	    dialogFragment.show(ft, DIALOG_FRAGMENT_TAG);
	}
	
	public void startLoadingAnimation()
	{
		sending_post_loading_holder.setVisibility(View.VISIBLE);
		
		// Posting defers start until the image's queue runs, after it is attached to the window.
		sending_post_loading_image.post(new Runnable() {
			
			@Override
			public void run() {
				sending_post_loading_image_animation.start();
			}
		});
	}

	public void stopLoadingAnimation()
	{
		sending_post_loading_holder.setVisibility(View.GONE);
		
		sending_post_loading_image.post(new Runnable() {
			
			@Override
			public void run() {
				sending_post_loading_image_animation.stop();
			}
		});
	}
	
	public void onDestroy() 
	{
		// Drops any pending poll so no fetch is started after the fragment is gone.
		mHandler.removeCallbacks(mRefreshPostRunnable);
		super.onDestroy();
	}

}
