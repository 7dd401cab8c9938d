/*
 * Hosts a CaptchaFragment and acts as its callback, handing it image and audio addresses, a submit
 * address, request options and a survey payload string. On a fresh start the four strings come
 * from the launching intent's bundle extra. After recreation they come from saved state.
 * onSaveInstanceState writes them back under the same keys, so whoever builds the extra must use
 * those keys.
 */
package hk.gov.solvalia.gas.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.ra005.fragments.CaptchaFragment;
import http.HttpHelper;
import app.rest.DefaultOptions;

public class CaptchaActivity extends FragmentActivity implements CaptchaFragment.CaptchaCallback {

	/**
	 * Static, so every instance shares one options object built once when the class loads.
	 */
	private static final HttpHelper.RequestOptions settings = DefaultOptions.create();
	private String captchaVisual = null;
	private String captchaAudio = null;
	private String submitUrl = null;
	private String surveyFilledData = null;
	
	/**
	 * Returns submitUrl, so whatever the caller stored under SUBMIT_URL serves as the captcha id.
	 */
	@Override
	public String getCaptchaId() {
		return submitUrl;
	}

	@Override
	public String getAudioUrl() {
		return captchaAudio;
	}

	@Override
	public String getImageUrl() {
		return captchaVisual;
	}

	@Override
	public HttpHelper.RequestOptions getSettings() {
		return settings;
	}

	@Override
	public String getSessionKey() {
		return surveyFilledData;
	}

	@Override
	public void onCaptchaVerified() {
		setResult(RESULT_OK);
	}

	/**
	 * Finishes without setting a result, so unless onCaptchaVerified ran first the caller gets the
	 * default RESULT_CANCELED.
	 */
	@Override
	public void onCaptchaCancelled() {
		finish();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof CaptchaFragment) {
			((CaptchaFragment) fragment).setCallback(this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle instanceState = savedInstanceState;
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				instanceState = intent.getBundleExtra("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE");
			}
		}
		// Restoring before setContentView means a fragment attached while the layout inflates can
		// already read the fields.
		restoreInstanceState(instanceState);
		setContentView(R.Layouts.activityCaptcha);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("CAPTCHA_VISUAL", captchaVisual);
		outState.putString("CAPTCHA_AUDIO", captchaAudio);
		outState.putString("SUBMIT_URL", submitUrl);
		outState.putString("SURVEY_FILLED_DATA", surveyFilledData);
	}
	
	protected void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captchaVisual = savedInstanceState.getString("CAPTCHA_VISUAL");
			captchaAudio = savedInstanceState.getString("CAPTCHA_AUDIO");
			submitUrl = savedInstanceState.getString("SUBMIT_URL");
			surveyFilledData = savedInstanceState.getString("SURVEY_FILLED_DATA");
		}
	}
}
