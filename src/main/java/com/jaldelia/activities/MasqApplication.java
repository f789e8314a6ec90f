package com.jaldelia.activities;

import android.app.Application;
import android.content.Context;

import com.jaldelia.managers.AnalyticsManager;
import com.jaldelia.managers.GPSTrackerManager;
import com.jaldelia.managers.SharedPrefManager;
import com.jaldelia.utils.RequestHelper;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.social.masq.R;

/**
 * Initializes process-wide singletons before any activity runs. MainActivity reads
 * SharedPrefManager right at launch.
 */
public class MasqApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticsManager.getInstance().initialize(this);

        Context context = getApplicationContext();
		GPSTrackerManager.initialize(context);
		RequestHelper.initialize(context);
		initImageLoader();
		SharedPrefManager.getInstance().initialize(context);
	}

	private void initImageLoader(){
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true)
				.showImageOnLoading(R.color.no_post_text_color)
				.build();

		// Five loader threads run below normal priority. The memory cache is 4 * 1024 * 1024 =
		// 4,194,304 bytes, and the disc cache is 50 * 1024 * 1024 = 52,428,800 bytes or 100 files;
		// the loader builds that cache itself, as a cache passed in would ignore both limits.
		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.memoryCache(new LruMemoryCache(4 * 1024 * 1024))
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(defaultOptions)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100).build();

		ImageLoader.getInstance().init(imageLoaderConfig);
	}

}
