/*
 * Searches a remote image service and returns a chosen picture cut to a square. onCreate reads
 * "requestCode" and an optional "searchText". fetchFromGoogle sends the query to googleUrl, and
 * its callback parses the results into googleImages and refreshes the grid. Tapping a cell loads
 * that image, imageLoadingListener cuts the largest centred square and saves it to a new media
 * file, and saveImageCallback returns the URI and path to the caller. startLoadingAnimation and
 * stopLoadingAnimation bracket each network and save step.
 */
package com.jaldelia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelia.httpclient.MasqHttpClient;
import com.jaldelia.interfaces.ILoadImageCallback;
import com.jaldelia.interfaces.IMasqHttpCallback;
import com.jaldelia.interfaces.ISaveImageCallback;
import com.jaldelia.pojos.GoogleImage;
import com.jaldelia.utils.BaseFragmentActivity;
import com.jaldelia.utils.BitmapUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.social.masq.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSearchActivity extends BaseFragmentActivity {
	
	/**
	 * These are the values expected in the "requestCode" extra. Only GOOGLE_JSON_API gets a grid
	 * adapter, an item listener and a search action in onCreate.
	 */
	public static final int GOOGLE_JSON_API = 500;
	public static final int FLICKR_API = 600;
	/**
	 * Each request adds "q" and "start" to this base query. The system property
	 * masq.image_search_url points it at another server.
	 */
	public static final String googleUrl = System.getProperty("masq.image_search_url", "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&as_filetype=jpg&rsz=8&imgsz=medium");
	/**
	 * Holds the current query's results in arrival order, and GoogleImagesAdapter reads it by
	 * position. It is created only in the GOOGLE_JSON_API branch.
	 */
	private ArrayList<GoogleImage> googleImages;
	private int mReqeuestCode;
	private GridView gridView;
	private EditText searchText;
	private View sending_post_loading_holder;
	private ImageView sending_post_loading_image;
	private AnimationDrawable sending_post_loading_image_animation;
	// Kept in a field: the http client holds callbacks weakly.
	private IMasqHttpCallback searchCallback;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReqeuestCode = getIntent().getExtras().getInt("requestCode");

		// An empty default makes a missing extra act the same as an empty one, so no search
		// starts.
		String initialText = "";
		
		if(getIntent().hasExtra("searchText")){
			initialText = getIntent().getStringExtra("searchText");
		}
		
		setContentView(R.layout.activity_image_search);
		
		gridView = (GridView)findViewById(R.id.search_image_grid);
		searchText = (EditText)findViewById(R.id.search_text);
		if(!initialText.equals("")){
			searchText.setText(initialText);
		}
		
		sending_post_loading_holder = findViewById(R.id.sending_post_loading_holder);
		sending_post_loading_image = (ImageView)findViewById(R.id.sending_post_loading_image);
		
        // The image's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        sending_post_loading_image_animation = (AnimationDrawable) sending_post_loading_image.getDrawable();
        
        // The empty listener makes the holder consume taps, so the grid and the field beneath it
        // can't be used while loading.
        sending_post_loading_holder.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
			}
		});

		sending_post_loading_holder.setVisibility(View.GONE);
		
		if(mReqeuestCode == GOOGLE_JSON_API){
			googleImages = new ArrayList<GoogleImage>();
			gridView.setAdapter(new GoogleImagesAdapter());
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					startLoadingAnimation();
					// Position i indexes googleImages directly, the same list the adapter draws
					// from.
					BitmapUtils.loadImageUri(ImageSearchActivity.this, googleImages.get(i).getUnescapedUrl(),
							imageLoadingListener);
				}
			});
			
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;

		            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            	// Only the exact empty string is refused; text of spaces is still sent.
		            	// Either way the keyboard is hidden and the action is reported as handled.
		            	if(!searchText.getText().toString().equals("")){
		            		fetchFromGoogle(0, searchText.getText().toString());
		            	} else{
		            		Toast.makeText(ImageSearchActivity.this, R.string.you_must_write_something, Toast.LENGTH_LONG).show();
		            	}

		                hideKeyboard();
		                handled = true;
		            }
		            return handled;
		        }
		    });
		}
		
		else if(mReqeuestCode == FLICKR_API){
			
		}
		
		// Text passed in as "searchText" starts a search right away, where the grid was set up.
		if(mReqeuestCode == GOOGLE_JSON_API && !searchText.getText().toString().equals("")){
    		fetchFromGoogle(0, searchText.getText().toString());
    	}
	}
	
	private void fetchFromGoogle(int start,  String text){
		startLoadingAnimation();
		String url = googleUrl;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("q", text));
		params.add(new BasicNameValuePair("start", Integer.toString(start)));
		
		// A start of 0 means a new query, so old results are dropped and the grid is redrawn
		// before the request goes out. A nonzero start would keep them, and the response would
		// append to them.
		if(start == 0){
			googleImages.clear();
			((GoogleImagesAdapter)gridView.getAdapter()).notifyDataSetChanged();
		}
		
		searchCallback = new IMasqHttpCallback() {

			@Override
			public void onSuccess(JSONObject jsonObj) {
				// A missing responseData or results entry leaves the list unchanged, and null
				// entries are skipped. The toast checks the list's total size, so after a start of
				// 0 an empty page shows "no image found".
				if(jsonObj.has("responseData")){
					JSONObject responseData = jsonObj.optJSONObject("responseData");
					if(responseData != null){
						JSONArray jsonArray = responseData.optJSONArray("results");
						
						if(jsonArray != null){
							for(int i = 0; i < jsonArray.length(); i++){
								JSONObject googleImageObj = jsonArray.optJSONObject(i);
								
								if(googleImageObj != null){
									GoogleImage googleImage = new GoogleImage(googleImageObj);
									googleImages.add(googleImage);
								}
							}
						}
					}
				}
				if(googleImages.size() == 0){
					Toast.makeText(ImageSearchActivity.this, R.string.no_image_found, Toast.LENGTH_LONG).show();
				}
				((GoogleImagesAdapter)gridView.getAdapter()).notifyDataSetChanged();
				stopLoadingAnimation();
			}

			@Override
			public void onFail() {
				stopLoadingAnimation();
				Toast.makeText(ImageSearchActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		};
		MasqHttpClient.getInstance().sendNonSecureNonBaseUrlRequest(getClass().getSimpleName(), "GET", url, params, searchCallback);
	}
	
	private ISaveImageCallback saveImageCallback = new ISaveImageCallback(){
		@Override
		public void onFinish(Uri fileUri, String filePath) {
			Bundle data = new Bundle();
			Intent resultIntent = new Intent(fileUri.toString());
			resultIntent.putExtras(data);
			resultIntent.putExtra("image-path", filePath);
			setResult(RESULT_OK, resultIntent);
			stopLoadingAnimation();
			finish();
		}
		
		@Override
		public void onError() {
			stopLoadingAnimation();
			Toast.makeText(ImageSearchActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
		}
	};
	
	private ILoadImageCallback imageLoadingListener = new ILoadImageCallback() {
		
		@Override
		public void onFinish(Bitmap photo) {
			if(photo == null){
				Toast.makeText(getBaseContext(), R.string.no_image_found, Toast.LENGTH_LONG).show();
				onBackPressed();
				
			} else{
				// This cuts the largest centred square. For 800×600, left is (800-600)/2 = 100 and
				// right is 700, giving a 600×600 square; for 300×500, top is 100 and bottom is
				// 400. With an odd difference, such as 801×600, integer division gives left 100,
				// so the extra column is dropped on the right. Equal sides take the else branch
				// and keep the whole image.
				int width = photo.getWidth(); 
				int height = photo.getHeight();
				
				int left;
				int top;
				int bottom;
				int right;
				
				if(width > height){
					left = (width - height)/2;
					right = left + height;
					
					top = 0;
					bottom = height;
				} else{
					left = 0;
					right = width;
					
					top = (height - width)/2;
					bottom = top + width;
				}
				
				Rect cropRect = new Rect(left, top, right, bottom);
				
				// The crop is saved to a freshly made media path rather than over a source file.
				// The loading animation started on tap keeps running until saveImageCallback stops
				// it.
				BitmapUtils.saveImageFile(getBaseContext(), getContentResolver(), photo, cropRect,
						BitmapUtils.getOutputMediaFileUri(BitmapUtils.MEDIA_TYPE_IMAGE).getPath(), saveImageCallback, true);
			}
		}
		
		@Override
		public void onError() {
			stopLoadingAnimation();
			Toast.makeText(ImageSearchActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
		}
	};
	
	private class GoogleImagesAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return googleImages.size();
		}

		@Override
		public GoogleImage getItem(int i) {
			return googleImages.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			GoogleImageHolder holder;
			// Reused rows take their holder from the view's tag, and ImageLoader is given that
			// same ImageView, so the cell shows the URL of its current position.
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.image_search_item_layout, viewGroup, false);
				holder = new GoogleImageHolder();
				holder.image = (ImageView)view.findViewById(R.id.search_image);
				view.setTag(holder);
			} else{
				holder = (GoogleImageHolder)view.getTag();
			}
			
			ImageLoader.getInstance().displayImage(googleImages.get(i).getUnescapedUrl(), holder.image);
			
			return view;
		}

		@Override
		public boolean isEmpty() {
			// Always false, so an AdapterView empty view would not be shown even when the count is
			// 0.
			return false;
		}
	}
	
	private class GoogleImageHolder{
		private ImageView image;
		
	}
	
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(searchText.getWindowToken(),
		                                   0);
	}
	
	public void startLoadingAnimation() {

			sending_post_loading_holder.setVisibility(View.VISIBLE);
			
	        // start() is posted to the image's message queue so it runs after the holder is made
	        // visible and the view is attached. Calling it directly during onCreate may not
	        // animate.
	        sending_post_loading_image.post(new Runnable() {
	
	            @Override
	            public void run() {
	                sending_post_loading_image_animation.start();
	            }
	        });
	}
	
	public void stopLoadingAnimation() {
		sending_post_loading_holder.setVisibility(View.GONE);

        // Posting stop() to the same queue keeps it after any start() still pending, so a quick
        // start and stop pair ends stopped.
        sending_post_loading_image.post(new Runnable() {
            @Override
            public void run() {
                sending_post_loading_image_animation.stop();
            }
        });
	}
}
