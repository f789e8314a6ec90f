/*
 * Runs the app's main feed screen. The screen has four layers: a PostsFragment list in
 * posts_frame, one more screen added over it in content_frame, a notifications panel declared in
 * the layout and kept hidden until toggled, and a left SlidingMenu. Navigation state is the
 * fragments' hidden flags plus currentVisibleFragmentTag. replaceFragment pushes a screen only
 * while the list is current, and onBackPressed peels back the menu, then the panel, then the
 * pushed screen. Fragments and dialogs call the public request methods. Each method sends one
 * MasqHttpClient request with a callback field, and the callback looks up the target fragment by
 * tag to deliver the result. The notification badge count starts at -1, meaning not yet known,
 * until the first server response sets it.
 */
package com.jaldelia.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jaldelia.dialogs.ConfirmationDialog;
import com.jaldelia.dialogs.DialogConstants;
import com.jaldelia.dialogs.FeedbackDialogFragment;
import com.jaldelia.dialogs.FlagDialogFragment;
import com.jaldelia.dialogs.LogoutDialogFragment;
import com.jaldelia.dialogs.PostOperationsDialog;
import com.jaldelia.fragments.LeftMenuFragment;
import com.jaldelia.fragments.NotificationsFragment;
import com.jaldelia.fragments.PostDetailsFragment;
import com.jaldelia.fragments.PostsFragment;
import com.jaldelia.httpclient.MasqHttpClient;
import com.jaldelia.interfaces.ICommentOperations;
import com.jaldelia.interfaces.IConfirmationOperations;
import com.jaldelia.interfaces.IFragmentTransition;
import com.jaldelia.interfaces.IMasqHttpCallback;
import com.jaldelia.interfaces.IPostOperations;
import com.jaldelia.managers.AnalyticsManager;
import com.jaldelia.managers.GPSTrackerManager;
import com.jaldelia.managers.SharedPrefManager;
import com.jaldelia.pojos.Comment;
import com.jaldelia.pojos.Post;
import com.jaldelia.utils.BaseFragmentActivity;
import com.jaldelia.utils.DataHandler;
import com.jaldelia.utils.GcmUtils;
import com.jaldelia.utils.GpsUpdateHelper;
import com.jaldelia.utils.ScreenUtils;
import com.social.masq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the navigation, post, confirmation and comment interfaces, so fragments and dialogs
 * can call back into this activity for screen changes and server requests.
 */
public class HomeActivity extends BaseFragmentActivity implements IFragmentTransition,IPostOperations,IConfirmationOperations,ICommentOperations {
	/**
	 * Assigned only in createMenuLeftFragment, so code that touches it (the restore block in
	 * onCreate, replaceFragment, onBackPressed) must run after that call.
	 */
	private SlidingMenu menuLeft;
	/**
	 * Visible exactly while the notifications panel is shown; toggleNotifications and
	 * hideNotificatons keep the two in step.
	 */
	private View notificationsOverlay;
	private NotificationsFragment notificationsFragment;
	private PostsFragment postsFragment;
	private ImageView titleBarNotificationImage;
	private ImageView title_bar_share;
	private TextView title_bar_refresh;
	private View masq_title_bar;
	private View masq_title_bar_inside;
	private TextView titleBarNotificationCount;
	/**
	 * Holds POSTS_FRAGMENT_TAG or the tag last passed to replaceFragment. The callbacks compare it
	 * with POST_DETAILS_FRAGMENT_TAG to decide whether a result goes to the detail screen or to
	 * the list.
	 */
	private String currentVisibleFragmentTag;
	/**
	 * Loaded from the "FirstLike" preference (default true) and cleared after the first like, so
	 * the tutorial dialog appears once per install.
	 */
	private boolean firstLike;
	private View loading_holder;
	private ImageView loading_image;
	private AnimationDrawable loading_image_animation;
	/**
	 * -1 until the first server count arrives; updateNotificationCount uses this to skip a panel
	 * refresh on the first update.
	 */
	private int notificationCount;
	/**
	 * One Animation instance shared by both badge views, so they zoom together.
	 */
	private Animation zoomInOutAnimation;
	public static final String POSTS_FRAGMENT_TAG = "posts_fragment";
	public static final String POST_DETAILS_FRAGMENT_TAG = "post_details_fragment";
	/**
	 * Matched in onActivityResult to refresh the feed after a post is added.
	 */
	public static final int ADD_POST_ACTIVITY_REQUEST_CODE=123;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity_layout);
		// Starting at -1 keeps the first count from any feed response from triggering a
		// notifications reload, because the reload in updateNotificationCount runs only when the
		// old count is not -1.
		notificationCount=-1;
		// Loaded once here and reused on every badge animation.
		zoomInOutAnimation=AnimationUtils.loadAnimation(getBaseContext(), R.anim.zoom_in_out);
		// After a rotation the fragments come back by themselves, so the restored list is reused.
		postsFragment = (PostsFragment) getSupportFragmentManager().findFragmentByTag(POSTS_FRAGMENT_TAG);
		
		// A fragment restored after recreation is reused; adding a new one unconditionally would
		// stack two lists in posts_frame.
		if(postsFragment == null){
			postsFragment = new PostsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.posts_frame, postsFragment, POSTS_FRAGMENT_TAG).commit();
		}
		
		masq_title_bar = findViewById(R.id.masq_title_bar);
		masq_title_bar_inside = findViewById(R.id.masq_title_bar_inside);
		title_bar_share = (ImageView)findViewById(R.id.title_bar_share);
		title_bar_refresh = (TextView)findViewById(R.id.title_bar_refresh);
		// The font is created from assets on every onCreate and applied only to the refresh label.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");  
		title_bar_refresh.setTypeface(font);
		loading_holder = findViewById(R.id.loading_holder);
		loading_image = (ImageView)findViewById(R.id.loading_image);
		loading_image_animation=(AnimationDrawable) loading_image.getDrawable();
		// The empty click listener makes the overlay clickable, so it consumes taps while visible
		// and the views underneath do not react during a loading request.
		loading_holder.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Do nothing
			}
		});
		loading_holder.setVisibility(View.GONE);
		titleBarNotificationCount = (TextView)findViewById(R.id.title_bar_notification_count);
		titleBarNotificationImage = (ImageView)findViewById(R.id.title_bar_notification);
		// Starting state is the list's outer title bar with the inner bar and share button hidden;
		// the restore block below may swap them.
		masq_title_bar.setVisibility(View.VISIBLE);
		masq_title_bar_inside.setVisibility(View.GONE);
		title_bar_share.setVisibility(View.GONE);
		// Default for a fresh start; the restore block overwrites it when content_frame already
		// holds a screen.
		currentVisibleFragmentTag=POSTS_FRAGMENT_TAG;
		setOnClicks();
		// Both must run before the restore block, which calls menuLeft.setSlidingEnabled and
		// relies on the panel being hidden.
		createNotificationsFragment();
		createMenuLeftFragment();
		// A restored detail screen is current again, over the hidden list and with the title bar
		// that replaceFragment gives it; a restored fragment comes back shown.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if(restored != null){
			getSupportFragmentManager().beginTransaction().hide(postsFragment).commit();
			masq_title_bar_inside.setVisibility(View.VISIBLE);
			masq_title_bar.setVisibility(View.GONE);
			menuLeft.setSlidingEnabled(false);
			// Mirrors replaceFragment: only the post detail screen gets the share button.
			if(restored.getTag().equals(POST_DETAILS_FRAGMENT_TAG))
				title_bar_share.setVisibility(View.VISIBLE);
			currentVisibleFragmentTag = restored.getTag();
		}
		firstLike=SharedPrefManager.getInstance().get("FirstLike", true);
		GcmUtils.checkGcm(this.getApplicationContext());
		// The extras are reset on the intent after reading, so reading the same intent again does
		// not reopen the post.
		if(getIntent().getBooleanExtra("from_notification", false)){
			getIntent().putExtra("from_notification", false);
			// A post id of 0 (missing extra) opens nothing.
			int post_id=getIntent().getIntExtra("post_id",0);
			getIntent().putExtra("post_id",0);
			if(post_id!=0)
				replaceFragment(PostDetailsFragment.newInstance(post_id),POST_DETAILS_FRAGMENT_TAG);
		}else{
			// With no notification to open, pending shared content from the preferences is
			// handled. Shared text is checked before a shared image, and both keys are removed
			// either way, so one share opens AddPostActivity once and cannot be replayed.
			String sharedText =SharedPrefManager.getInstance().get("shared_text_share_intent", null); 
			if(sharedText!=null)
			{
				String text=SharedPrefManager.getInstance().get("shared_text_share_intent", "");
				SharedPrefManager.getInstance().remove("shared_text_share_intent");
				SharedPrefManager.getInstance().remove("shared_image_share_intent");
				// Started for a result so onActivityResult can reload the feed when the new post
				// is saved with RESULT_OK.
				Intent i=new Intent(this, AddPostActivity.class);
				i.putExtra("text", text);
				startActivityForResult(i, ADD_POST_ACTIVITY_REQUEST_CODE);
			}
			else
			{
				String sharedImage =SharedPrefManager.getInstance().get("shared_image_share_intent", null); 
				if(sharedImage!=null)
				{
					String image=SharedPrefManager.getInstance().get("shared_image_share_intent", "");
					SharedPrefManager.getInstance().remove("shared_image_share_intent");
					SharedPrefManager.getInstance().remove("shared_text_share_intent");
					Intent i=new Intent(this, AddPostActivity.class);
					i.putExtra("image", image);
					startActivityForResult(i, ADD_POST_ACTIVITY_REQUEST_CODE);
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);	
		// Each open layer is closed in the same order onBackPressed checks them, one call per
		// layer. This returns the list to the current screen, which replaceFragment needs;
		// otherwise replaceFragment would do nothing and the tapped post would not open.
		if(intent.getBooleanExtra("from_notification", false)){
			if(menuLeft.isMenuShowing()){
				onBackPressed();
			}
			if(notificationsFragment.isVisible()){
				onBackPressed();
			}
			// A hidden list means a screen is over it in content_frame; this back step removes
			// that screen.
			if(postsFragment.isHidden()){
				onBackPressed();
			}
			intent.putExtra("from_notification", false);
			int post_id=intent.getIntExtra("post_id",0);
			intent.putExtra("post_id",0);
			if(post_id!=0)
				replaceFragment(PostDetailsFragment.newInstance(post_id),POST_DETAILS_FRAGMENT_TAG);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The location update runs only when GpsUpdateHelper asks for one. updateUserGpsCallback
		// calls markUpdated only when the server reports success.
		if(GpsUpdateHelper.doesNeedUpdate()){
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(3);
			GPSTrackerManager gpsTracker=GPSTrackerManager.getInstance();
			// getLocation is called before the latitude and longitude getters read the coordinates
			// sent below.
			gpsTracker.getLocation();
			nameValuePairs.add(new BasicNameValuePair("lat",Double.toString(gpsTracker.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lon",Double.toString(gpsTracker.getLongitude())));
			// Sends only the language code of the device's default locale.
			nameValuePairs.add(new BasicNameValuePair("lang",Locale.getDefault().getLanguage()));
			MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "api/update_user_gps",nameValuePairs, updateUserGpsCallback);
		}
	}
	
	/**
	 * Shows the blocking overlay. The animation start is posted to the image's message queue, so
	 * it runs after the current UI pass instead of immediately.
	 */
	private void showLoading()
	{
		loading_holder.setVisibility(View.VISIBLE);
		loading_image.post(new Runnable()
		{
			@Override
			public void run()
			{
				loading_image_animation.start();
			}
		});
	}
	
	/**
	 * Counterpart of showLoading; the stop is posted the same way so it follows any start still
	 * queued.
	 */
	private void hideLoading()
	{
		loading_holder.setVisibility(View.GONE);
		loading_image.post(new Runnable()
		{
			@Override
			public void run()
			{
				loading_image_animation.stop();
			}
		});
	}
	
	/**
	 * Does nothing when the panel is already hidden. Otherwise it closes the panel with the slide
	 * animation and resets the overlay and the bell background, as toggleNotifications does.
	 */
	public void hideNotificatons(){
		if(!notificationsFragment.isHidden()){
			titleBarNotificationImage.setBackgroundResource(R.drawable.selector_bg);
			notificationsOverlay.setVisibility(View.GONE);
			getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_top_notification, R.anim.slide_out_top_notification)
			.hide(notificationsFragment).commit();
		}
	}
	
	/**
	 * Opening the panel shows the overlay and marks the bell with the selected background; closing
	 * restores both. The same slide animations are used in both directions.
	 */
	public void toggleNotifications(){
		if(notificationsFragment.isHidden()){
			notificationsOverlay.setVisibility(View.VISIBLE);
			titleBarNotificationImage.setBackgroundResource(R.color.android_selected_color_bg);
			getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_top_notification, R.anim.slide_out_top_notification)
			.show(notificationsFragment).commit();
		}
		else{
			notificationsOverlay.setVisibility(View.GONE);
			titleBarNotificationImage.setBackgroundResource(R.drawable.selector_bg);
			getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_top_notification, R.anim.slide_out_top_notification)
			.hide(notificationsFragment).commit();
		}
			
	}
	
	public void toggleMenuLeft(){
		menuLeft.toggle();
	}
	
	/**
	 * Worked example for a 1080 px wide screen: shadow width (int)(1080*0.02)=21 px, behind offset
	 * (int)(1080*0.137)=147 px. The casts truncate, and the offset is how much of the content
	 * stays visible when the menu is open.
	 */
	private void createMenuLeftFragment() {
		// configure the SlidingMenu
		menuLeft = new SlidingMenu(this);
		menuLeft.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menuLeft.setMode(SlidingMenu.LEFT);
		menuLeft.setShadowWidth((int)(ScreenUtils.getWidth(this)*0.02f));
		menuLeft.setShadowDrawable(R.drawable.left_menu_shadow);
		menuLeft.setBehindOffset((int)(ScreenUtils.getWidth(this)*0.137f));
		menuLeft.setFadeEnabled(true);
		menuLeft.setFadeDegree(0.85f);
		// A behind scroll scale of 0 keeps the menu still while the content slides over it.
		menuLeft.setBehindScrollScale(0);
		menuLeft.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menuLeft.setMenu(R.layout.menu_frame);

		// replace rather than add, so menu_frame holds a single LeftMenuFragment; the settings
		// callbacks look it up by that id.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, new LeftMenuFragment()).commit();
	}

	/**
	 * The panel fragment comes from the layout, so it exists once setContentView has run. It is
	 * hidden here so the panel starts closed, and the overlay is hidden to match.
	 */
	private void createNotificationsFragment() {
		notificationsFragment = (NotificationsFragment)getSupportFragmentManager().findFragmentById(R.id.notifications_fragment);
		if(!notificationsFragment.isHidden()){
			getSupportFragmentManager().beginTransaction().hide(notificationsFragment).commit();
		}
		notificationsOverlay=findViewById(R.id.notifications_overlay);
		notificationsOverlay.setVisibility(View.GONE);
	}
	
	private void setOnClicks(){
		titleBarNotificationImage.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				toggleNotifications();
			}
		});
		findViewById(R.id.title_bar_menu_left).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				toggleMenuLeft();
			}
		});
		
		findViewById(R.id.title_bar_back_button).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		title_bar_refresh.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// -1 asks refreshPostsWithLoading for a full reload done by the list fragment
				// itself.
				refreshPostsWithLoading(-1);
			}
		});
		
		title_bar_share.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Looked up by tag, so the share button does nothing when no detail screen exists.
				PostDetailsFragment postDetailsFragment = (PostDetailsFragment) getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
				if(postDetailsFragment!=null)
				{
					postDetailsFragment.sharePost();	
				}
			}
		});
	}

	/**
	 * Works only while the list is current, so at most one screen sits over it; a call made while
	 * another screen is showing adds nothing. The new fragment is added to content_frame and the
	 * list is hidden in one transaction, so the list keeps its state and scroll position. The
	 * transaction is not put on the back stack; onBackPressed undoes it by hand.
	 */
	@Override
	public void replaceFragment(Fragment f, String tag) {
		if(currentVisibleFragmentTag.equals(POSTS_FRAGMENT_TAG)){
			masq_title_bar_inside.setVisibility(View.VISIBLE);
			masq_title_bar.setVisibility(View.GONE);
			// Sliding is disabled so the left menu cannot be swiped open over a pushed screen;
			// onBackPressed turns it back on.
			menuLeft.setSlidingEnabled(false);
			if(tag.equals(POST_DETAILS_FRAGMENT_TAG))
				title_bar_share.setVisibility(View.VISIBLE);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        // Enter animations only; pop animations are 0 because nothing here is popped from
		        // the back stack.
		        ft.setCustomAnimations(R.anim.enter, R.anim.half_exit, 0, 0);
			ft.add(R.id.content_frame, f, tag);
			ft.hide(postsFragment);
			currentVisibleFragmentTag = tag;
			ft.commit();
		}
	}
	
	/**
	 * Closes the topmost layer: the open menu, then the notifications panel, then the screen in
	 * content_frame. Only when none is open does the default back handling run.
	 */
	@Override
	public void onBackPressed() {
			
		if(menuLeft.isMenuShowing())
			menuLeft.showContent(true);
		else if(notificationsFragment.isVisible()){
			hideNotificatons();
		}
		else if(postsFragment.isHidden()){
				// Reverses replaceFragment: removes whatever sits in content_frame, shows the
				// list, restores the outer title bar, hides share, re-enables sliding and resets
				// the current tag.
				getSupportFragmentManager().beginTransaction()
	                        .setCustomAnimations(R.anim.half_enter, R.anim.exit, 0, 0)
	                        .remove(getSupportFragmentManager().findFragmentById(R.id.content_frame)).
	                        show(postsFragment)
	                        .commit();
				masq_title_bar_inside.setVisibility(View.GONE);
				masq_title_bar.setVisibility(View.VISIBLE	);
				title_bar_share.setVisibility(View.GONE);
				menuLeft.setSlidingEnabled(true);
				currentVisibleFragmentTag = POSTS_FRAGMENT_TAG;
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Goes through updateNotificationCount. Because the new value is lower, it only redraws, with
	 * no animation and no panel reload.
	 */
	public void decreaseNotificationCount()
	{
		updateNotificationCount(notificationCount - 1);
	}

	/**
	 * Badge rules: 0 shows no text and the disabled bell, above 9 shows "9+", and anything else
	 * shows the number itself. For example, 12 becomes "9+" and 3 becomes "3".
	 */
	public void drawNotificationCount(boolean doAnimation)
	{
		if(notificationCount==0)
		{
			titleBarNotificationCount.setText("");
			titleBarNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.notification_disabled));
		}
		else if(notificationCount>9)
		{
			titleBarNotificationCount.setText("9+");
			titleBarNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.notification));
		}
		else
		{
			titleBarNotificationCount.setText(String.valueOf(notificationCount));
			titleBarNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.notification));
		}
		if(doAnimation)
		{
			titleBarNotificationCount.startAnimation(zoomInOutAnimation);
			titleBarNotificationImage.startAnimation(zoomInOutAnimation);
		}
	}
	
	/**
	 * Trace: -1 to 3 sets the count and animates, with no panel reload because the old value was
	 * -1. 3 to 5 reloads panel page 0 and animates. 5 to 2 or 0 to 0 only redraws. The count is
	 * stored before drawing because drawNotificationCount reads the field.
	 */
	public void updateNotificationCount(int newCount){
		boolean doAnimation = false;
		if (newCount > notificationCount) {
			if (notificationCount != -1){
				notificationsFragment.refreshNotifications(0);				
			}
			if(newCount>0)
			{
				doAnimation=true;
			}
			
		}
		notificationCount = newCount;
		drawNotificationCount(doAnimation);
	}
	
	/**
	 * The page number is appended to the path; refreshNotificationCallback hands the result or the
	 * failure to the panel fragment.
	 */
	public void refreshNotifications(int page){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(), "GET", "notification/index/" + page, null, refreshNotificationCallback);
	}

	/**
	 * The blocking overlay stays up until logoutCallback hides it on either outcome. The
	 * registration id is sent only when GcmUtils returns a non-empty one.
	 */
	public void logout()
	{
		showLoading();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String reg_id = GcmUtils.getRegistrationId(getApplicationContext());
		if (!reg_id.equals(""))
		{
			params.add(new BasicNameValuePair("reg_id", reg_id));
		}
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "home/logout", params, logoutCallback);
		AnalyticsManager.getInstance().sendEvent("User", "Logout", "Request");
	}
	
	/**
	 * The tutorial shows before the first like only. The flag is saved at once, so it does not
	 * return after a restart. The like request is sent in every case, and its response is ignored.
	 */
	public void likePost(int post_id){
		if(firstLike){
			showConfirmationDialog(DialogConstants.DO_NOTHING, "FirstLikeTutorialDialog", R.string.first_like_tutorial, 0,0);
			firstLike=false;
			SharedPrefManager.getInstance().set("FirstLike", firstLike);
		}
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "posts/like/" + post_id, null, doNothingCallback);
		AnalyticsManager.getInstance().sendEvent("Like", "Post", "Sent");
	}
	
	public void dislikePost(int post_id){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "posts/unlike/" + post_id, null, doNothingCallback);
		AnalyticsManager.getInstance().sendEvent("Dislike", "Post", "Sent");
	}
	
	public void likeComment(int comment_id){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "comment/like/" + comment_id, null, doNothingCallback);
		AnalyticsManager.getInstance().sendEvent("Like", "Comment", "Sent");
	}
	
	public void dislikeComment(int comment_id){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "comment/dislike/" + comment_id, null, doNothingCallback);
		AnalyticsManager.getInstance().sendEvent("Dislike", "Comment", "Sent");
	}
	
	public void addComment(String commentText,int post_id){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("text", commentText));
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "comment/add/" + post_id, params, commentAddCallback);
		AnalyticsManager.getInstance().sendEvent("Send", "Comment", "Request");
	}	
	
	/**
	 * Requests the feed relative to the given id with the trailing 1; refreshPostCallback passes
	 * mode 1 to the list fragment.
	 */
	public void refreshPosts(long biggest_feed_id){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "feed/get/" + biggest_feed_id + "/1", null, refreshPostCallback);
	}
	
	/**
	 * Starts the list's refresh indicator and scrolls it to the top first. Then -1 lets the
	 * fragment reload itself, and any other value goes through refreshPosts; the remove and block
	 * callbacks pass 0, which requests "feed/get/0/1".
	 */
	public void refreshPostsWithLoading(long biggest_feed_id){
		PostsFragment frag = (PostsFragment)getSupportFragmentManager().findFragmentByTag(POSTS_FRAGMENT_TAG);
		if (frag != null){
				frag.startRefresh();
				frag.resetScroll();
		}
		if(biggest_feed_id==-1)
		{frag.refreshPosts();}
		else{refreshPosts(biggest_feed_id);}
	}
	
	/**
	 * Same endpoint as refreshPosts but with the smallest id and trailing 0; loadMorePostCallback
	 * passes mode 0.
	 */
	public void loadMorePosts(long smallest_feed_id){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "feed/get/" + smallest_feed_id + "/0", null, loadMorePostCallback);
	}
	
	public void fetchPost(int post_id){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "posts/api_view/" + post_id, null, fetchPostCallback);
	}
	
	public void getSettings(){
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "api/get_settings", null, getSettingsCallBack);
	}
	
	/**
	 * The boolean is sent as "1" or "0"; setNearbyCallBack reports the outcome to the left menu.
	 */
	public void setNearby(boolean value){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nearby",  String.valueOf(value?1:0)));
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "api/change_nearby", params, setNearbyCallBack);
	}
	
	/**
	 * Encoded as in setNearby; setNotificationsCallBack reports back to the left menu.
	 */
	public void setNotification(boolean value){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notification",  String.valueOf(value?1:0)));
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "api/change_notification", params, setNotificationsCallBack);
	}
		
	/**
	 * Shows the blocking overlay; unlinkPostsCallback hides it on success and on failure.
	 */
	public void unlinkPosts(){
		showLoading();
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "posts/unlink", null, unlinkPostsCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Unlink", "Request");
	}


	public void removePost(int postID)
	{
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "posts/remove/" + postID, null, removePostCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Remove", "Request");
	}
	
	public void subscribePost(int postId)
	{
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "notification/subscribe/" + postId, null, subscribeCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Subscribe", "Request");
	}
	
	public void unsubscribePost(int postId)
	{
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "notification/unsubscribe/" + postId, null, unsubscribeCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Unsubscribe", "Request");
	}
	
	/**
	 * The reason code is sent as a decimal string in the request body, and the post id goes in the
	 * path.
	 */
	public void reportPost(int reason, Post post)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("reason", String.valueOf(reason)));
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "posts/report/" + post.getId(), params, reportPostCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Report", "Request");
	}
	
	public void blockPostAuthor(Post post)
	{	
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "posts/report_and_hide/" + post.getId(), null, blockPostAuthorCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Report and Hide User", "Request");
	}

	public void removeComment(int commentId)
	{
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),
				"GET", "comment/delete/" + commentId, null, removeCommentCallback);
		AnalyticsManager.getInstance().sendEvent("Posts",
				"Remove Comment", "Request");
	}
	
	public void reportComment(int commentId)
	{
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "comment/report/" + commentId, null, reportCommentCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Report Comment", "Request");
	}
	
	public void reportAndHideCommentAuthor(int commentId)
	{
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"GET", "comment/report_and_hide/" + commentId, null, reportAndHideCommentAuthorCallback);
		AnalyticsManager.getInstance().sendEvent("Posts", "Report Comment and Hide User", "Request");
	}
	
	public void sendFeedback(String feedback)
	{ 
		System.out.println(feedback);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("feedback", feedback));
		MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(),"POST", "feedback/send", params, feedbackCallback);
		
	}
	
	public void showFlagDialog(final Post post) {
	    FragmentManager fm = getSupportFragmentManager();
	    FlagDialogFragment flagDialog = FlagDialogFragment.newInstance(post,this);
	    flagDialog.show(fm, "flg");
	}
	
	/**
	 * Any earlier dialog with the same tag is removed in the same transaction that shows the new
	 * one, and that transaction goes on the back stack. A subscribed post gets the unsubscribe
	 * text and type; otherwise it gets the subscribe ones. The post id is passed on as the
	 * dialog's id argument.
	 */
	public void showSubscribeDialog(final Post post)
    {
		FragmentTransaction ft;
		int textResId;
		int dialogType;
		
		ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("SubscribePostDialog");
		if (prev != null) 
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		if(post.isUser_subscribed())
    	{
    		textResId = R.string.unsubscribe_post;
    		dialogType = DialogConstants.UNSUBSCRIBE_POST; 
    	} else 
    	{
    		textResId = R.string.subscribe_post;
    		dialogType = DialogConstants.SUBSCRIBE_POST;
    	}
		
		DialogFragment confirmationDialog = ConfirmationDialog.newInstance(dialogType,textResId,R.drawable.subscribe_ok,post.getId());
		confirmationDialog.show(ft, "SubscribePostDialog"); 
    }
	
	/**
	 * Same replace-by-tag pattern as showSubscribeDialog, with the remove confirmation text and
	 * icon and the post id.
	 */
	public void showRemovePostDialog(final int postID)
    {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("RemovePostDialog");
		if (prev != null) 
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);
        int textResId=R.string.remove_post_confirmation;
		DialogFragment confirmationDialog = ConfirmationDialog.newInstance(DialogConstants.REMOVE_POST, textResId, R.drawable.delete_content_icon,postID);
		confirmationDialog.show(ft, "RemovePostDialog"); 
    }
	
	public void showDotMenuDialog(final Post post){
		FragmentTransaction ft;
		ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("PostOperationsDialog");
		if (prev != null) 
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment postOperationsDialog = PostOperationsDialog.newInstance(post);
		postOperationsDialog.show(getSupportFragmentManager(), "PostOperationsDialog");
	}
	
	public void showFeedbackDialog(final HomeActivity activity)
	{
		FragmentManager fm = getSupportFragmentManager();
		FeedbackDialogFragment feedbackDialog = FeedbackDialogFragment.newInstance(activity);
		feedbackDialog.show(fm, "rem");
	}
	
	public void showLogoutDialog(final HomeActivity activity)
	{
		FragmentManager fm = getSupportFragmentManager();
		LogoutDialogFragment logoutDialog = LogoutDialogFragment.newInstance(activity);
		logoutDialog.show(fm, "rem");
	}
	
	
	/**
	 * Unsubscribing needs confirmation through the dialog, which picks the unsubscribe text for a
	 * subscribed post. Subscribing is sent at once with no dialog.
	 */
	@Override
	public void onSubscribePost(Post p)
	{
		if(p.isUser_subscribed())
    	{
    		showSubscribeDialog(p);
    	} else 
    	{
    		onSubscribePost(p.getId());
    	}	
	}
	
	@Override
	public void onRemovePost(Post p)
	{
		showRemovePostDialog(p.getId());
	}
	
	@Override
	public void onSharePost(Post p)
	{
		// Builds a plain-text share, e.g. post 42 with text hi gives the base_url string, then
		// "42", a newline and "hi" in double quotes.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_post_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.base_url) + p.getId()+"\n"+"\""+p.getText()+"\"");
		startActivity(shareIntent);
	}
	
	@Override
	public void onFlagPost(Post p)
	{
		showFlagDialog(p);
	}

	/**
	 * The id-based handlers from here on forward straight to the matching request methods.
	 */
	@Override
	public void onRemovePost(int id)
	{
		removePost(id);
	}
	
	@Override
	public void onRemoveComment(int id)
	{
		removeComment(id);
	}

	@Override
	public void onReportComment(int id) 
	{
		reportComment(id);
	}

	@Override
	public void onReportAndHideAuthor(int id) 
	{
		reportAndHideCommentAuthor(id);
	}

	@Override
	public void onSubscribePost(int id) 
	{
		subscribePost(id);
	}

	@Override
	public void onUnSubscribePost(int id) 
	{
		unsubscribePost(id);
	}

	/**
	 * Replaces any dialog with the same tag but, unlike showSubscribeDialog, does not add the
	 * transaction to the back stack. The last argument is passed as the dialog's id; likePost
	 * passes 0 for it and for the icon.
	 */
	@Override
	public void showConfirmationDialog(int dialogType, String tag,int messageText, int confirmIcon, int commentId)
    {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null) 
		{
			ft.remove(prev);
		}
		DialogFragment dialog = ConfirmationDialog.newInstance(dialogType,messageText,confirmIcon,commentId);
		dialog.show(ft, tag);
    }
	
	/**
	 * Null-guarded, unlike most other uses of notificationsFragment in this class.
	 */
	public void checkForUnread(int post_id){
		if (notificationsFragment != null){
			notificationsFragment.checkForUnread(post_id);
		}
	}
	
	/**
	 * On success the panel reloads because subscriptions change its contents. The result goes to
	 * the detail screen when it is current and to the list otherwise. On failure both get the
	 * connection error text and post id 0.
	 */
	IMasqHttpCallback subscribeCallback = new IMasqHttpCallback()
	{
		
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success = DataHandler.getAsBoolean(response, "success");
			String flash = DataHandler.getAsString(response, "flash");
			int post_id = DataHandler.getAsInt(response, "post_id");
			if (success){
				notificationsFragment.refreshNotifications(0);
			}
			if (currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG)){
				PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
				if (frag != null){
					frag.subscribeRequestFinished(success, flash, post_id);
				}
			}
			else{
				postsFragment.subscribeRequestFinished(success, flash, post_id);
			}			
			AnalyticsManager.getInstance().sendEvent("Posts", "Subscribe", "Success");
		}
		
		@Override
		public void onFail()
		{
			if (currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG)){
				PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
				if (frag != null){
					frag.subscribeRequestFinished(false, getResources().getString(R.string.connection_error), 0);
				}
			}
			else{
				postsFragment.subscribeRequestFinished(false, getResources().getString(R.string.connection_error), 0);
			}
			AnalyticsManager.getInstance().sendEvent("Posts", "Subscribe", "Fail");
		}
	}; 
	
	/**
	 * Same routing as subscribeCallback, calling the unsubscribe handlers.
	 */
	IMasqHttpCallback unsubscribeCallback = new IMasqHttpCallback()
	{
		
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success = DataHandler.getAsBoolean(response, "success");
			String flash = DataHandler.getAsString(response, "flash");
			int post_id = DataHandler.getAsInt(response, "post_id");
			if (success){
				notificationsFragment.refreshNotifications(0);
			}
			if (currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG)){
				PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
				if (frag != null){
					frag.unsubscribeRequestFinished(success, flash, post_id);
				}
			}
			else{
				postsFragment.unsubscribeRequestFinished(success, flash, post_id);
			}			
			AnalyticsManager.getInstance().sendEvent("Posts", "Unsubscribe", "Success");
		}
		
		@Override
		public void onFail()
		{
			if (currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG)){
				PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
				if (frag != null){
					frag.unsubscribeRequestFinished(false, getResources().getString(R.string.connection_error), 0);
				}
			}
			else{
				postsFragment.unsubscribeRequestFinished(false, getResources().getString(R.string.connection_error), 0);
			}
			AnalyticsManager.getInstance().sendEvent("Posts", "Unsubscribe", "Fail");
		}
	}; 
	
	/**
	 * The server's flash message is shown whatever the outcome. On success the notifications and
	 * the feed are reloaded, and the detail screen is closed because its post no longer exists.
	 */
	IMasqHttpCallback removePostCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success=DataHandler.getAsBoolean(response, "success");
			String flash=DataHandler.getAsString(response, "flash");
			Toast.makeText(getBaseContext(), flash, Toast.LENGTH_SHORT).show();
			if(success)
			{
				refreshNotifications(0);
				refreshPostsWithLoading(0);
				if(currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG))
				{
					onBackPressed();
				}
			}
			AnalyticsManager.getInstance().sendEvent("Posts", "Remove", "Success");
		}
		
		@Override
		public void onFail()
		{
			Toast.makeText(getBaseContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Remove", "Fail");
		}
	};
	
	/**
	 * The removed comment's id comes from the response, and it is applied only when the detail
	 * screen is current; otherwise only the toast shows.
	 */
	IMasqHttpCallback removeCommentCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success = DataHandler.getAsBoolean(response, "success");
			String flash = DataHandler.getAsString(response, "flash");
			Toast.makeText(getBaseContext(), flash, Toast.LENGTH_SHORT).show();
			if (success)
			{
				if (currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG))
				{
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentVisibleFragmentTag);
					int commentId = DataHandler.getAsInt(response, "comment_id");
					((PostDetailsFragment) fragment).removeCommentFromPost(commentId);
				}
			}
			AnalyticsManager.getInstance().sendEvent("Posts", "Remove Comment", "Success");
		}

		@Override
		public void onFail()
		{
			Toast.makeText(getBaseContext(), R.string.connection_error,
					Toast.LENGTH_SHORT).show();
			AnalyticsManager.getInstance().sendEvent("Posts",
					"Remove Comment", "Fail");
		}
	};
	
	/**
	 * On success the detail screen reloads its post, so the hidden author's comments drop out of
	 * view.
	 */
	IMasqHttpCallback reportAndHideCommentAuthorCallback = new IMasqHttpCallback()
	{
		
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success = DataHandler.getAsBoolean(response, "success");
			String flash = DataHandler.getAsString(response, "flash");
			Toast.makeText(getBaseContext(), flash, Toast.LENGTH_SHORT).show();
			if (success)
			{
				if (currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG)){
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentVisibleFragmentTag);
					((PostDetailsFragment)fragment).refreshPost();
				}
			}
			AnalyticsManager.getInstance().sendEvent("Posts", "Report Comment and Hide User", "Success");
		}

		
		@Override
		public void onFail()
		{
			Toast.makeText(getBaseContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Report Comment and Hide User", "Fail");
		}
		
	};
	
	/**
	 * Only shows the server's message; nothing on screen changes.
	 */
	IMasqHttpCallback reportCommentCallback=new IMasqHttpCallback()
	{
		
		@Override
		public void onSuccess(JSONObject response)
		{
			String flash=DataHandler.getAsString(response, "flash");
			Toast.makeText(getBaseContext(), flash, Toast.LENGTH_SHORT).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Report Comment", "Success");
		}
		
		@Override
		public void onFail()
		{
			Toast.makeText(getBaseContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Report Comment", "Fail");
		}
	};
	
	IMasqHttpCallback feedbackCallback = new IMasqHttpCallback()
	{
		
		@Override
		public void onSuccess(JSONObject response)
		{
			DataHandler.getAsBoolean(response, "success");
			String flash = DataHandler.getAsString(response, "flash");
			Toast.makeText(getBaseContext(), "" + flash, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFail()
		{
			Toast.makeText(getBaseContext(), "Fail", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * The badge is updated from the count in each feed page before the page is handed over. On
	 * failure the fragment gets null with the same mode 0, so it can end its loading state.
	 */
	IMasqHttpCallback loadMorePostCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			int notification_count = DataHandler.getAsInt(response, "notification_count");
			updateNotificationCount(notification_count);
			PostsFragment postFragment = (PostsFragment) getSupportFragmentManager().findFragmentByTag(POSTS_FRAGMENT_TAG);
			if (postFragment != null)
			{
				postFragment.loadingComplated(response, 0);
			}
		}
		
		@Override
		public void onFail()
		{
			PostsFragment postFragment = (PostsFragment) getSupportFragmentManager().findFragmentByTag(POSTS_FRAGMENT_TAG);
			if (postFragment != null)
			{
				postFragment.loadingComplated(null, 0);
			}
		}
	};
	
	/**
	 * Mirrors loadMorePostCallback with mode 1 for refreshes.
	 */
	IMasqHttpCallback refreshPostCallback = new IMasqHttpCallback() 
	{		
		@Override
		public void onSuccess(JSONObject response) {
			int notification_count = DataHandler.getAsInt(response, "notification_count");
			updateNotificationCount(notification_count);
			PostsFragment postFragment = (PostsFragment) getSupportFragmentManager().findFragmentByTag(POSTS_FRAGMENT_TAG);
			if(postFragment!=null)
			{
				postFragment.loadingComplated(response, 1);
			}
		}

		@Override
		public void onFail() 
		{
			PostsFragment postFragment = (PostsFragment) getSupportFragmentManager().findFragmentByTag(POSTS_FRAGMENT_TAG);
			if(postFragment!=null)
			{
				postFragment.loadingComplated(null, 1);
			}
		}	
	};
	
	/**
	 * Keeps a new session key when the server sends a non-empty one, forgets the user id,
	 * unregisters through GcmUtils and clears all posted notifications. It then opens
	 * LoginActivity and finishes this activity, so back does not return here.
	 */
	IMasqHttpCallback logoutCallback = new IMasqHttpCallback() 
	{
		@Override
		public void onSuccess(JSONObject response) 
		{
			String ses_key = DataHandler.getAsString(response, "ses_key");
			if (!ses_key.equals(""))
			{
				SharedPrefManager.getInstance().set("session_id", ses_key);
			}
			SharedPrefManager.getInstance().remove("user_id");
			GcmUtils gcmUtils = new GcmUtils(getApplicationContext());
			gcmUtils.unregister();
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	mNotificationManager.cancelAll();
			AnalyticsManager.getInstance().sendEvent("User", "Logout", "Success");
			hideLoading();
			Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		
		@Override
		public void onFail() 
		{
			hideLoading();
			Toast.makeText(HomeActivity.this, R.string.connection_error,Toast.LENGTH_LONG).show();
			AnalyticsManager.getInstance().sendEvent("User", "Logout", "Fail");
		}
	};
	
	/**
	 * Found by tag rather than by currentVisibleFragmentTag, so a response that arrives after the
	 * detail screen is gone is dropped.
	 */
	IMasqHttpCallback fetchPostCallback = new IMasqHttpCallback() 
	{
		@Override
		public void onSuccess(JSONObject response) 
		{
			PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
			if (frag != null){
				frag.fetchPostRequestFinished(response);
			}
		}
		@Override
		public void onFail() 
		{
			PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
			if (frag != null){
				frag.fetchPostRequestFailed();
			}
		}
	};
	
	/**
	 * Used by the like and dislike requests, whose responses and failures are both ignored.
	 */
	IMasqHttpCallback doNothingCallback = new IMasqHttpCallback() 
	{
		@Override
		public void onSuccess(JSONObject response) 
		{
			
		}
		@Override
		public void onFail() 
		{
			
		}
	};
	
	/**
	 * Only the first element of the "comment" array is parsed, and only on success. The comment
	 * stays null on failure or an empty array, and the fragment receives that null.
	 */
	IMasqHttpCallback commentAddCallback = new IMasqHttpCallback() 
	{
		@Override
		public void onSuccess(JSONObject response) 
		{
			AnalyticsManager.getInstance().sendEvent("Send", "Comment", "Success");
			boolean success = DataHandler.getAsBoolean(response, "success");
			String flash = DataHandler.getAsString(response, "flash");
			int post_id = DataHandler.getAsInt(response, "post_id");
			Comment comment = null;
			if(success){
				JSONArray commentArrayJson = DataHandler.getAsJsonArray(response, "comment");
				if(commentArrayJson.length()>0){
					JSONObject commentJsonObjc = commentArrayJson.optJSONObject(0);
					if(commentJsonObjc!=null){
						comment = new Comment(commentJsonObjc);
					}
				}
			}
			PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
			if (frag != null){
				frag.commentAddRequestFinished(success, flash, post_id, comment);
			}			
		}
		@Override
		public void onFail() 
		{
			AnalyticsManager.getInstance().sendEvent("Send", "Comment", "Fail");
			PostDetailsFragment frag = (PostDetailsFragment)getSupportFragmentManager().findFragmentByTag(POST_DETAILS_FRAGMENT_TAG);
			if (frag != null){
				frag.commentAddRequestFinished(false, getResources().getString(R.string.connection_error), 0,null);
			}
		}
	};
	
	/**
	 * Both outcomes go to the panel fragment, which is always present because it comes from the
	 * layout.
	 */
	IMasqHttpCallback refreshNotificationCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			notificationsFragment.refreshNotificationsComplated(response);
		}
		
		@Override
		public void onFail()
		{
			notificationsFragment.refreshNotificationsComplatedWithError();
		}
	};
	
	/**
	 * The server sends the settings as ints, converted to booleans here. On failure the menu gets
	 * true for both settings.
	 */
	IMasqHttpCallback getSettingsCallBack = new IMasqHttpCallback() {
		
		@Override
		public void onSuccess(JSONObject response) {
			boolean notification=DataHandler.getAsBooleanFromInt(response, "notification");
			boolean nearby=DataHandler.getAsBooleanFromInt(response, "nearby");
			LeftMenuFragment lmfragment = (LeftMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (lmfragment != null){
				lmfragment.getSettingsFinished(notification,nearby);
			}
		}
		
		@Override
		public void onFail() {
			LeftMenuFragment lmfragment = (LeftMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (lmfragment != null){
				lmfragment.getSettingsFinished(true,true);
			}
		}
	};
	
	/**
	 * On failure a toast is shown and the menu is told the change did not succeed.
	 */
	IMasqHttpCallback setNearbyCallBack = new IMasqHttpCallback() {
		
		@Override
		public void onSuccess(JSONObject response) {
			boolean success = DataHandler.getAsBoolean(response, "success");
			LeftMenuFragment lmfragment = (LeftMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (lmfragment != null){
				lmfragment.setNearbyFinished(success);
			}
		}
		
		@Override
		public void onFail() {
			Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			LeftMenuFragment lmfragment = (LeftMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (lmfragment != null){
				lmfragment.setNearbyFinished(false);
			}
		}
	};
	
	/**
	 * Same handling as setNearbyCallBack, for the notification setting.
	 */
	IMasqHttpCallback setNotificationsCallBack = new IMasqHttpCallback() {
		
		@Override
		public void onSuccess(JSONObject response) {
			boolean success = DataHandler.getAsBoolean(response, "success");
			LeftMenuFragment lmfragment = (LeftMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (lmfragment != null){
				lmfragment.setNotificationsFinished(success);
			}
		}
		
		@Override
		public void onFail() {
			Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			LeftMenuFragment lmfragment = (LeftMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (lmfragment != null){
				lmfragment.setNotificationsFinished(false);
			}
		}
	};
	
	/**
	 * Hides the overlay from unlinkPosts on both paths before showing the message.
	 */
	IMasqHttpCallback unlinkPostsCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			String flash = DataHandler.getAsString(response, "flash");
			hideLoading();
			Toast.makeText(HomeActivity.this, flash, Toast.LENGTH_LONG).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Unlink", "Success");
		}

		@Override
		public void onFail()
		{
			hideLoading();
			Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Unlink", "Fail");
		}
	};
	
	IMasqHttpCallback reportPostCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			String flash = DataHandler.getAsString(response, "flash");
			Toast.makeText(HomeActivity.this, flash, Toast.LENGTH_LONG).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Report", "Success");
		}

		@Override
		public void onFail()
		{
			Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Report", "Fail");
		}
	};
	
	/**
	 * The detail screen is closed before the success check, so it closes even when the server
	 * reports failure. On success the feed and the notifications panel reload.
	 */
	IMasqHttpCallback blockPostAuthorCallback = new IMasqHttpCallback()
	{
		
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success=DataHandler.getAsBoolean(response, "success");
			String flash=DataHandler.getAsString(response, "flash");
			Toast.makeText(HomeActivity.this, flash, Toast.LENGTH_LONG).show();
			if(currentVisibleFragmentTag.equals(POST_DETAILS_FRAGMENT_TAG))
			{
				onBackPressed();
			}
			if(success)
			{
					refreshPostsWithLoading(0);
					notificationsFragment.refreshNotifications(0);
			}
			
			AnalyticsManager.getInstance().sendEvent("Posts", "Report and Hide User", "Success");
		}
		
		@Override
		public void onFail()
		{
			Toast.makeText(HomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			AnalyticsManager.getInstance().sendEvent("Posts", "Report and Hide User", "Fail");
			
		}
	};
	
	/**
	 * Only a successful response marks the update done; a failure leaves GpsUpdateHelper
	 * unchanged.
	 */
	IMasqHttpCallback updateUserGpsCallback = new IMasqHttpCallback()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			boolean success = DataHandler.getAsBoolean(response, "success");
			if (success){
				GpsUpdateHelper.markUpdated();
			}
		}

		@Override
		public void onFail()
		{
			// Nothing
		}
	};

	/**
	 * Only a confirmed new post from AddPostActivity triggers the full feed reload and the first
	 * notifications page; super still runs for every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == ADD_POST_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			refreshPostsWithLoading(-1);
			refreshNotifications(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
