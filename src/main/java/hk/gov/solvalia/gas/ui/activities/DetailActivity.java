/*
 * Shows one app's details. An AppDetailsScreen fragment fills the containerDetail slot, and a
 * custom toolbar supplies back and share buttons. The activity builds its own image loader in
 * onCreate; getCachedImageManager and the inherited getter both return it.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import globals.AppGlobals;
import app.list.AppHelper;
import hk.gov.solvalia.gas.core.constants.Constants;
import hk.gov.solvalia.gas.ui.R;
import app.image.loader.BitmapCacheLoader;
import registration.IntentHelper;
import app.screens.AppDetailsScreen;

public class DetailActivity extends GasActionBarActivity {
	
	/**
	 * The built-in title, up arrow and home icon are turned off so only the toolbar's own back and
	 * share buttons act.
	 */
	protected void initToolbar() {
		Toolbar toolbar = findViewById(R.Ids.detailToolbar);
	    setSupportActionBar(toolbar);
	    ActionBar bar = getSupportActionBar();
	    bar.setDisplayShowTitleEnabled(false);
	    bar.setDisplayHomeAsUpEnabled(false);
	    bar.setDisplayShowHomeEnabled(false);
	    toolbar.findViewById(R.Ids.detailBackButton).setOnClickListener(new BackClickListener());
	    toolbar.findViewById(R.Ids.detailShareButton).setOnClickListener(new SubmitClickListener());
	}

	private class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Skipped once the activity is no longer active, such as after its state was saved;
			// the cast relies on onCreate having put an AppDetailsScreen in containerDetail.
			if (isActive()) {
				AppHelper.initialize(DetailActivity.this);
				((AppDetailsScreen) getSupportFragmentManager().findFragmentById(R.Ids.containerDetail)).shareApp();
			}
		}
	}
	
	public BitmapCacheLoader getCachedImageManager() {
		return imageCacheManager;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The seventh argument is two hours in milliseconds: 60 * 60 * 1000 * 2 = 7,200,000.
		imageCacheManager = new BitmapCacheLoader(this, AppGlobals.logger, IntentHelper.getMaxQueueSize(this), Constants.MAX_BACKOFF_GIVE_UP, Constants.MAX_IMAGE_RETRY, Constants.IMAGE_OVERQUEUE_SLEEP_TIME, 60 * 60 * 1000L * 2, true, R.Drawables.imagePlaceholder);
		// The layout must be set before initToolbar, which looks up the toolbar and its buttons
		// inside it.
		setContentView(R.Layouts.activityDetail);
		initToolbar();
		supportInvalidateOptionsMenu();
		getSupportFragmentManager().beginTransaction().replace(R.Ids.containerDetail, new AppDetailsScreen()).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageCacheManager != null) {
			imageCacheManager.onDestroy();
			imageCacheManager = null;
		}
		AppGlobals.logger.debug(DetailActivity.class, "onDestroy finished");
	}
}
