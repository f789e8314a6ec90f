/*
 * Shows the user's notifications in a grid that loads more pages as the user nears its end, with a
 * loading spinner and an empty-state label. Loading happens in two steps: refreshNotifications
 * sets the loading flag and asks the hosting HomeActivity for a page. The activity later hands
 * back the JSON through refreshNotificationsComplated, or reports failure through
 * refreshNotificationsComplatedWithError, and both clear the flag. Tapping a row clears its unread
 * counts, tells the activity to lower its count and hide this panel, and opens the post's details.
 * The notification list and paging state are created in onCreate, so they outlive view recreation.
 */
package com.jaldelia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelia.activities.HomeActivity;
import com.jaldelia.customviews.RoundedImageView;
import com.jaldelia.interfaces.IFragmentTransition;
import com.jaldelia.pojos.Notification;
import com.jaldelia.utils.ColorHelper;
import com.jaldelia.utils.DataHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.social.masq.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class NotificationsFragment extends Fragment {
	private NotificationsAdapter notificationGridViewAdatper;
	private GridView notificationGridView;
	private HomeActivity activity;
	private IFragmentTransition fragmentTrans;
	/**
	 * Next page number to request; set to one past the page reported by the last response.
	 */
	private int page;
	/**
	 * loading keeps scroll events from starting overlapping requests; canLoadMore turns false once
	 * a response has no positive next_page.
	 */
	private boolean loading, canLoadMore;
	/**
	 * Backing list read directly by the adapter; created in onCreate and emptied only when a page
	 * 0 response arrives.
	 */
	private ArrayList<Notification> notifications;
	
	private ImageView loadingImage;
	private AnimationDrawable loadingImageAnim;
	TextView notif_empty;
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notifications_fragment_layout, null );
		notificationGridView = (GridView) view.findViewById(R.id.gridview_holder);
		notif_empty = (TextView) view.findViewById(R.id.empty_notification);
		notificationGridViewAdatper = new NotificationsAdapter();
		notificationGridView.setAdapter(notificationGridViewAdatper);
		notificationGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows with unread comments change state. The passive overlay is shown at
				// once on the tapped view instead of waiting for a redraw, and the activity's
				// count is lowered once per such row.
				if (notifications.get(position).getNew_comments() > 0) {
					notifications.get(position).setNew_comments(0);
					notifications.get(position).setNew_likes(0);
					view.findViewById(R.id.notifications_passive).setVisibility(View.VISIBLE);
					activity.decreaseNotificationCount();
				}
				activity.hideNotificatons();
				fragmentTrans.replaceFragment(PostDetailsFragment.newInstance(notifications.get(position).getPost_id()), "post_details_fragment");
			}

		});
		notificationGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fetches when the last visible row is within six of the end. For example, with
				// firstVisibleItem 10, 8 visible and 24 total, 18 >= 18 triggers a request for
				// this.page.
				if (!loading && canLoadMore)
					if (firstVisibleItem+visibleItemCount>=totalItemCount-6)
						refreshNotifications(page);
			}
		});
		view.findViewById(R.id.notification_fragment_overlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.hideNotificatons();
			}
		});
		loadingImage = (ImageView) view.findViewById(R.id.dot_loading);
		loadingImageAnim = (AnimationDrawable) loadingImage.getDrawable();
		// The loading flag outlives the view, so a rebuilt view shows the spinner again if a
		// request is still pending.
		if (loading)
			showLoading();
		else
			hideLoading();
		return view;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// State is set here rather than in onCreateView so the list and paging position persist
		// while the fragment's view is destroyed and rebuilt.
		loading = false;
		page = 0;
		canLoadMore = true;
		notifications = new ArrayList<Notification>();
		super.onCreate(savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Both casts use the same activity; if either fails, it is rethrown with a message
			// naming the activity.
			this.activity = (HomeActivity) activity;
			fragmentTrans = (IFragmentTransition) activity;
		} catch (ClassCastException e) {
	      throw new ClassCastException(activity.toString() + " Activity Must Be HomeActivity");
	    }
	}
	
	/**
	 * Clears the unread counts of the first notification for the given post that has unread
	 * comments, then asks the activity to refresh posts with -1. Nothing happens if no entry
	 * matches.
	 */
	public void checkForUnread(int post_id){
		if (notifications != null && notifications.size()>0){
			for (int i=0; i<notifications.size(); i++){
				if (notifications.get(i).getPost_id() == post_id && notifications.get(i).getNew_comments()> 0){
					notifications.get(i).setNew_comments(0);
					notifications.get(i).setNew_likes(0);
					activity.refreshPostsWithLoading(-1);
					return;
				}
			}
		}
	}
	
	private void showLoading() {
		// Both views exist only after onCreateView, so calls made earlier are ignored.
		if (loadingImageAnim!=null && loadingImage!=null) {
			loadingImageAnim.start();
			loadingImage.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideLoading() {
		if (loadingImageAnim!=null && loadingImage!=null) {
			loadingImage.setVisibility(View.GONE);
			loadingImageAnim.stop();
		}
	}
	
	/**
	 * Ignored while a request is in flight; the page argument is passed unchanged to the activity.
	 */
	public void refreshNotifications(int page) {
		if (!loading) {
			loading = true;
			showLoading();
			activity.refreshNotifications(page);
		}
	}

	public void refreshNotificationsComplated(JSONObject response) {
		// This local shadows the field; the response's own page decides whether the list is
		// replaced.
		int page				= DataHandler.getAsInt(response, "page");
		DataHandler.getAsInt(response, "page_size");
		DataHandler.getAsInt(response, "prev_page");
		int next_page 			= DataHandler.getAsInt(response, "next_page");
		JSONArray notificationsJsonArray = DataHandler.getAsJsonArray(response, "notifications");
		
		// Page 0 is a fresh load, so older entries are dropped; later pages append. Array entries
		// that are not JSON objects are skipped.
		if (page == 0) {
			notifications.clear();
		}
		
		for (int i=0; i<notificationsJsonArray.length(); i++) {
			JSONObject notifJsonObject = notificationsJsonArray.optJSONObject(i);
			
			if (notifJsonObject != null) {
				notifications.add(new Notification(notifJsonObject));
			}
		}
		
		notificationGridViewAdatper.notifyDataSetChanged();
		
		// Stores the page to ask for next. A response for page 2 sets this.page to 3.
		page++;
		this.page = page;

		if (next_page>0){
			canLoadMore = true;
		} else {
			canLoadMore = false;
		}
		// The empty label reflects the whole list, not just the page that just arrived.
		if (notifications.size() == 0){
			notif_empty.setVisibility(View.VISIBLE);
		}
		else{
			notif_empty.setVisibility(View.GONE);
		}
		hideLoading();
		loading = false;
	}

	/**
	 * Only releases the spinner and the loading flag. The list, page and canLoadMore are kept, so
	 * the next scroll retries the same page.
	 */
	public void refreshNotificationsComplatedWithError() {
		hideLoading();
		loading = false;
	}

	/**
	 * Reads straight from the fragment's list, so every change to notifications needs
	 * notifyDataSetChanged before it is shown.
	 */
	private class NotificationsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Notification getItem(int position) {
			return notifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			return notifications.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			NotificationsHolder holder;
			// Recycled rows keep their child views in a NotificationsHolder tag, so findViewById
			// runs only when a row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.notif_item_layout, null);
				holder = new NotificationsHolder();
				holder.newCommentCount = (TextView) convertView.findViewById(R.id.new_comment_count);
				holder.newLikeCount = (TextView) convertView.findViewById(R.id.new_like_count);
				holder.postText = (TextView) convertView.findViewById(R.id.post_text);
				holder.postImage = (RoundedImageView) convertView.findViewById(R.id.post_image);
				holder.overlay = convertView.findViewById(R.id.notifications_passive);
				convertView.setTag(holder);
			} else {
				holder = (NotificationsHolder) convertView.getTag();
			}

			Notification notification = notifications.get(position);
			holder.postText.setText(notification.getText());
			holder.newCommentCount.setText(String.valueOf(notification.getNew_comments()));
			holder.newLikeCount.setText(String.valueOf(notification.getNew_likes()));
			
			// Both branches set the image and the background, because a recycled row may still
			// carry the other branch's values. Notifications without a photo show a colour from
			// ColorHelper instead.
			if ((notification.getPhoto_src()==null) || (notification.getPhoto_src().equals(""))) {				
				holder.postImage.setImageDrawable(null);
				holder.postImage.setBackgroundColor(ColorHelper.getPostColor(notification.getColor(),getActivity()));						
			} 			
			else{
				ImageLoader.getInstance().displayImage(notification.getPhoto_src(), holder.postImage);
				holder.postImage.setBackgroundColor(Color.WHITE);
			}
			
			// The passive overlay hides only for rows with unread comments; unread likes alone do
			// not affect it.
			if (notification.getNew_comments()>0){
				holder.overlay.setVisibility(View.GONE);
			}
			else{
				holder.overlay.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	private class NotificationsHolder {
		TextView newCommentCount;
		TextView newLikeCount;
		RoundedImageView postImage; 
		TextView postText;
		View overlay;
	}
}
