/*
 * Builds the left side menu and sizes its two panels to about 86% of the screen width. Menu items
 * call into the hosting HomeActivity. The switches follow a request/answer cycle. Both start
 * disabled while onCreateView asks the activity for the stored settings, and getSettingsFinished
 * sets their positions and enables them. Flipping a switch disables it and sends the new value to
 * the activity. setNearbyFinished or setNotificationsFinished then enable it again, flipping it
 * back first if the change failed. The host must be a HomeActivity, or onAttach throws a
 * ClassCastException.
 */
package com.jaldelia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelia.activities.HomeActivity;
import com.social.masq.R;

import de.ankri.views.Switch;

/**
 * Side menu with two panels of equal size. The settings button slides menuPanel out to the left
 * and settingsPanel in, and back_button slides them back. The nearby and notification switches
 * stay disabled while a request for them is pending.
 */
public class LeftMenuFragment extends Fragment {
	
	/**
	 * Both panels share the same size. menuPanel starts at left margin 0 and settingsPanel at left
	 * margin width.
	 */
	RelativeLayout menuPanel, settingsPanel;
	/**
	 * width holds the panel width, not the screen width. It is also the slide distance for both
	 * panels.
	 */
	int height, width;

	LayoutInflater li;
	private Switch nearbySwitch;
	private Switch notifySwitch;
	
	private TextView nearbyText;
	private TextView notifyText;
	
	/**
	 * Assigned in onAttach and used by every click handler to reach the host activity.
	 */
	HomeActivity activity = null;
	
	@Override
    public void onAttach(Activity activity) {
        this.activity = (HomeActivity) activity;
        super.onAttach(activity);
	}

    /**
     * Kept in fields so the same listener instances can be removed and put back around
     * programmatic changes to the switches.
     */
    OnCheckedChangeListener notifyChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switchNotifications(isChecked);
        }
    };
    
    OnCheckedChangeListener nearbyChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switchNearby(isChecked);
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// The dark theme is set on the activity before any inflation here.
		getActivity().setTheme(R.style.AppThemeDark);
		li = inflater;
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		
		View view = li.inflate(R.layout.left_menu_fragment_layout, null);
		
		TextView title = (TextView)view.findViewById(R.id.textView1);
		TextView logout = (TextView)view.findViewById(R.id.menu_left_logout2);
		TextView home_button = (TextView)view.findViewById(R.id.menu_button1);
		TextView settings_button = (TextView)view.findViewById(R.id.settings_button);
		TextView invite_button = (TextView)view.findViewById(R.id.menu_button3);
		TextView feedback_button = (TextView)view.findViewById(R.id.menu_button4);
        notifyText = (TextView)view.findViewById(R.id.notifSet);
        nearbyText = (TextView)view.findViewById(R.id.turnOff);

		TextView unlink = (TextView)view.findViewById(R.id.unLink);
		
		TextView back_button = (TextView)view.findViewById(R.id.textView6);
		
		menuPanel = (RelativeLayout)view.findViewById(R.id.g1);
		settingsPanel = (RelativeLayout)view.findViewById(R.id.g2);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		// The panel width is the screen width minus 13.7%, truncated. For example, 1080 px gives
		// 1080 - 147.96 = 932.04, which becomes 932.
		width = (int) ( width - (width * 0.137) );
		
		FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(width, height);
		// settingsPanel starts one panel width to the right, so it sits just past menuPanel.
		settingsParams.leftMargin = (width);
		settingsPanel.setLayoutParams(settingsParams);
		
		nearbySwitch = (Switch)view.findViewById(R.id.switch1);
		nearbySwitch.setOnCheckedChangeListener(nearbyChangeListener);
		
		notifySwitch = (Switch)view.findViewById(R.id.switch2);
		notifySwitch.setOnCheckedChangeListener(notifyChangeListener);
		
		logout.setTypeface(font);
		home_button.setTypeface(font);
		title.setTypeface(font);
		settings_button.setTypeface(font);
		invite_button.setTypeface(font);
		feedback_button.setTypeface(font);
		back_button.setTypeface(font);
        notifyText.setTypeface(font);
        nearbyText.setTypeface(font);

		unlink.setTypeface(font);
		
		logout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				activity.showLogoutDialog(activity);
			}
		});
		
		home_button.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				activity.refreshPostsWithLoading(-1);
				activity.toggleMenuLeft();
			}
		});
		
		settings_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{	
	        	// Below API 11 only menuPanel is animated. settingsPanel is simply made visible when
	        	// the slide ends, and menuPanel is hidden.
	        	if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					// The from/to values are absolute pixels, so the panel moves left by exactly
					// one panel width in 257 ms.
					TranslateAnimation menuSlideOut = new TranslateAnimation(0,- width,0,0);
					menuSlideOut.setDuration(257);
					menuSlideOut.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							settingsPanel.setVisibility(View.VISIBLE);
							// settingsPanel comes in at margin 0, as on later versions.
							settingsPanel.setLayoutParams(new FrameLayout.LayoutParams(width, height));
							FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(width, height);
							// A view animation only changes where the view is drawn. The end
							// listener therefore moves menuPanel itself, one full width to the
							// left, before clearing the animation.
							menuParams.leftMargin = (-width);
							menuPanel.setLayoutParams(menuParams);
							menuPanel.clearAnimation();
							menuPanel.setVisibility(View.GONE);
						}
					});
					menuPanel.startAnimation(menuSlideOut);
				}
				else
				{
					// From API 11 on, both panels get the same -width slide at once, so they move
					// together. menuPanel goes from margin 0 to -width and settingsPanel from
					// width to 0.
					TranslateAnimation menuSlideOut = new TranslateAnimation(0,- width,0,0);
					menuSlideOut.setDuration(257);
					menuSlideOut.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(width, height);
							menuParams.leftMargin = (-width);
							menuPanel.setLayoutParams(menuParams);	
							menuPanel.clearAnimation();
							
							// This reuses settingsPanel's current params object and only changes
							// its left margin.
							FrameLayout.LayoutParams settingsParams = (FrameLayout.LayoutParams) settingsPanel.getLayoutParams();
					        // Both end listeners set settingsPanel's margin to 0. Whichever
					        // animation finishes second sets the same value again.
					        settingsParams.leftMargin = (0);
					        settingsPanel.setLayoutParams(settingsParams);
			        		settingsPanel.clearAnimation();
						}
					});
					menuPanel.startAnimation(menuSlideOut);
					
					TranslateAnimation settingsSlideIn = new TranslateAnimation(0,- width,0,0);
					settingsSlideIn.setDuration(257);
					settingsSlideIn.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							FrameLayout.LayoutParams settingsParams = (FrameLayout.LayoutParams) settingsPanel.getLayoutParams();
					        settingsParams.leftMargin = (0);
					        settingsPanel.setLayoutParams(settingsParams);
			        		settingsPanel.clearAnimation();
						}
					});
					settingsPanel.startAnimation(settingsSlideIn);
				}
			}
		});
		
		invite_button.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
	        	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
	        	shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.invite_friends_subject));
	        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.invite_friends_message)+ " " + getResources().getString(R.string.get_app_url) + " ");
	        	activity.startActivity(shareIntent);		
			}
		});
		
		feedback_button.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				activity.showFeedbackDialog(activity);
			}
		});
		
		back_button.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// This is the reverse of the settings slide. menuPanel returns to margin 0 and
				// settingsPanel returns to margin width.
				if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					// Below API 11 only settingsPanel is animated. menuPanel is made visible again
					// once the slide ends.
					TranslateAnimation settingsSlideOut = new TranslateAnimation(0,width,0,0);
					settingsSlideOut.setDuration(257);
					settingsSlideOut.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							menuPanel.setVisibility(View.VISIBLE);
							// Fresh params have margin 0, which puts menuPanel back at its
							// starting place.
							menuPanel.setLayoutParams(new FrameLayout.LayoutParams(width, height));
							FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(width, height);
							settingsParams.leftMargin = (width);
							settingsPanel.setLayoutParams(settingsParams);
							settingsPanel.clearAnimation();
							settingsPanel.setVisibility(View.GONE);
						}
					});
					settingsPanel.startAnimation(settingsSlideOut);
				}
				else
				{
					// Both panels move right by width together, mirroring the -width slide of the
					// settings button.
					TranslateAnimation menuSlideIn = new TranslateAnimation(0,width,0,0);
					menuSlideIn.setDuration(257);
					menuSlideIn.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(width, height);
							menuParams.leftMargin = (0);
							menuPanel.setLayoutParams(menuParams);
							menuPanel.clearAnimation();
						}
					});
					menuPanel.startAnimation(menuSlideIn);
					
					TranslateAnimation settingsSlideOut = new TranslateAnimation(0,width,0,0);
					settingsSlideOut.setDuration(257);
					settingsSlideOut.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(width, height);
							settingsParams.leftMargin = (width);
							settingsPanel.setLayoutParams(settingsParams);
							settingsPanel.clearAnimation();
						}
					});
					settingsPanel.startAnimation(settingsSlideOut);
				}
				
			}
		});
		
		// Tapping the label toggles the switch and fires its listener, just like flipping the
		// switch. The label is disabled with the switch, so a disabled view receives no clicks
		// while a request is pending.
		nearbyText.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				nearbySwitch.toggle();
			}
		});
		
		notifyText.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				notifySwitch.toggle();			
			}
		});
		
		unlink.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{				
				// A new confirmation dialog is built on every tap.
				final Dialog dialog = new  Dialog(getActivity(),R.style.CustomDialogTheme);
				dialog.setContentView(R.layout.unlinkdialog);
				dialog.setTitle("");
				
				LinearLayout rl = (LinearLayout)dialog.findViewById(R.id.rl);

			    ImageView image = (ImageView) dialog.findViewById(R.id.imageView3);
			    
				// Tapping this image confirms the unlink. Tapping the surrounding layout rl closes
				// the dialog without doing anything.
				image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.unlinkPosts();
						dialog.dismiss();
					}
				});
	
			    rl.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			    
			    // The side menu is closed before the dialog appears.
			    activity.toggleMenuLeft();
				dialog.show();
			}
		});
		
        // disable switches
        disableSwitches();
		// getSettingsFinished is what sets the stored positions and enables the switches disabled
		// just above.
		activity.getSettings();
		
		return view;
	}
	
    // once the user flips the nearby switch, pass the new value to the activity
	private void switchNearby(boolean value) {
        // Disabling first blocks another flip until setNearbyFinished reports the result.
        disableNearby();
        activity.setNearby(value);
    }
	
    // once the user flips the notification switch, pass the new value to the activity
	private void switchNotifications(boolean value) {
        // Disabling first blocks another flip until setNotificationsFinished reports the result.
        disableNotifications();
        activity.setNotification(value);
	}

    // disable both switches and menu text views
    private void disableSwitches() {
        disableNearby();
        disableNotifications();
    }

    private void enableSwitches() {
        enableNearby();
        enableNotifications();
    }

    private void enableNearby() {
        nearbySwitch.setEnabled(true);
        nearbyText.setEnabled(true);

        // Enabling restores the color state list from the resource. Disabling uses a single fixed
        // color instead.
        nearbyText.setTextColor(getResources().getColorStateList( R.drawable.menutextcolor));
    }

    private void enableNotifications() {
        notifyText.setTextColor(getResources().getColorStateList( R.drawable.menutextcolor ));
        notifyText.setEnabled(true);
        notifySwitch.setEnabled(true);
    }

    private void disableNearby() {
        // Switch and label are disabled together, so neither one can start a second request.
        nearbySwitch.setEnabled(false);
        nearbyText.setEnabled(false);
        nearbyText.setTextColor(getResources().getColor(R.color.menu_text_pressed));
    }

    private void disableNotifications() {
        notifySwitch.setEnabled(false);
        notifyText.setEnabled(false);
        // set disabled text color
        notifyText.setTextColor(getResources().getColor(R.color.menu_text_pressed));
    }

    // sets the switches position to the response value and enables the switches and menu text views
    public void getSettingsFinished(boolean notification, boolean nearby) {
        // The switches are enabled only after their positions have been set. The listeners are
        // taken off meanwhile, so showing the stored values does not send them back.
        nearbySwitch.setOnCheckedChangeListener(null);
        notifySwitch.setOnCheckedChangeListener(null);
        // setChecked is applied while no listener is attached, so the stored values are not sent
        // back to the activity.
        nearbySwitch.setChecked(nearby);
        notifySwitch.setChecked(notification);
        nearbySwitch.setOnCheckedChangeListener(nearbyChangeListener);
        notifySwitch.setOnCheckedChangeListener(notifyChangeListener);
        enableSwitches();
    }

    // if the change was not successful, flip the switch back without notifying the listener; then enable it again
    public void setNearbyFinished(boolean success) {
        // toggle undoes the user's flip. For example, if the switch was turned on and the request
        // failed, it goes back to off. The listener is detached meanwhile, so no new setNearby
        // call is made.
        if (!success) {
            // if it wasn't successful, reverse the switch
            nearbySwitch.setOnCheckedChangeListener(null);
            nearbySwitch.toggle();
            nearbySwitch.setOnCheckedChangeListener(nearbyChangeListener);
            enableNearby();
        }
        else {
            // if it was successful, just enable the switch
            enableNearby();
        }
    }

    // if the change was not successful, flip the switch back without notifying the listener; then enable it again
    public void setNotificationsFinished(boolean success) {
        // Same as setNearbyFinished: on failure the switch is toggled back with its listener
        // detached, and in both cases it is enabled again.
        if (!success) {
            // if it wasn't successful, reverse the switch
            notifySwitch.setOnCheckedChangeListener(null);
            notifySwitch.toggle();
            notifySwitch.setOnCheckedChangeListener(notifyChangeListener);
            enableNotifications();
        }
        else {
            // if it was successful, just enable the switch
            enableNotifications();
        }
    }
}
