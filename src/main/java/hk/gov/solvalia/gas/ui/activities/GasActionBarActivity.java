/*
 * Base AppCompat activity implementing DialogActivity. It initializes AppHelper on creation and on
 * real locale changes, serves the shared logger and file store, and fetches remote content through
 * AppHelper. It owns a dialog manager plus an image loader that subclasses may assign. The active
 * flag is set in onCreate and onRestart and cleared in onSaveInstanceState and onDestroy;
 * DetailActivity checks it before using its fragment.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import globals.AppGlobals;
import dialog.DialogActivity;
import dialog.DialogManager;
import app.list.AppHelper;
import http.HttpResponse;
import http.Logger;
import app.image.loader.BitmapCacheLoader;
import java.util.Locale;
import storage.AudioFileStore;

public class GasActionBarActivity extends AppCompatActivity implements DialogActivity {

	protected boolean active = false;
	protected DialogManager dialogManager = null;
	protected Configuration oldConfig = null;
	protected BitmapCacheLoader imageCacheManager = null;
	
	@Override
	public BitmapCacheLoader getImageCacheManager() {
		return imageCacheManager;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public DialogManager getDialogManager() {
		return dialogManager;
	}

	@Override
	public Logger getLogger() {
		return AppGlobals.logger;
	}

	@Override
	public HttpResponse getExternalContent(String url, String ifNoneMatch) {
		return AppHelper.fetchIfModified(this, url, ifNoneMatch);
	}

	@Override
	public AudioFileStore getFileUtils() {
		return AppGlobals.fileUtils;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppGlobals.logger.debug(getClass(), "oldConfig = " + oldConfig + " newConfig = " + newConfig);
		// On the first change oldConfig is still null, so nothing is compared and only the
		// snapshot below is taken.
		if (oldConfig != null && newConfig != null) {
			String oldLocale = oldConfig.locale.toString();
			String locale = newConfig.locale.toString();
			if (!oldLocale.equals(locale)) {
				// Locale.ENGLISH prints as "en", so a switch such as en_US to en_GB is ignored,
				// while en_US to zh_HK re-initializes AppHelper.
				if (oldLocale.startsWith(Locale.ENGLISH.toString()) && locale.startsWith(Locale.ENGLISH.toString())) {
					// Do nothing.
				} else {
					AppHelper.initialize(this);
					AppGlobals.logger.debug(getClass(), "Locale Changed handled");
				}
			}
		}
		// A copy is kept so the next call compares against this configuration's values.
		oldConfig = new Configuration(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.initialize(this);
		this.active = true;
		this.dialogManager = new app.dialog.DialogManager(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		this.active = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.active = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.active = false;
		if (dialogManager != null) {
			dialogManager.close();
			dialogManager = null;
		}
		// Releases a loader a subclass created and nulls it so getImageCacheManager returns null
		// afterwards.
		if (imageCacheManager != null) {
			imageCacheManager.onDestroy();
			imageCacheManager = null;
		}
	}
}
