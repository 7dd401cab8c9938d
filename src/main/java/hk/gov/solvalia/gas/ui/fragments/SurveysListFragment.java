/*
 * Lists the surveys stored locally for the user's language; tapping one downloads its schema and
 * template data and opens SurveyActivity with them. Both steps run as background tasks held in one
 * field, so starting either one cancels whichever task is still running. Each step shows a loading
 * dialog first and dismisses it in onPostExecute. Rows carry their SurveyItem as a view tag, which
 * is how a tap finds the survey to download. The list reloads on every onResume, and a failed or
 * invalid download shows a server-unavailable alert instead of opening the survey.
 */
package hk.gov.solvalia.gas.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import globals.AppGlobals;
import dialog.DialogManager;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.persistence.sharedpreference.AppConfigData;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.activities.SurveyActivity;
import hk.gov.solvalia.httputils.HttpUtils;
import app.survey.SurveyUtils;
import app.survey.SurveyUtils.SurveyItem;
import database.SurveyDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * List of surveys
 *
 */
public class SurveysListFragment extends GasFragment {
	/**
	 * The single running survey task, either the list load or a detail download; null when none is
	 * running.
	 */
	private AsyncTask<Void, Void, Void> surveyTask = null;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view;
		
		view = inflater.inflate(R.layout.fragment_list_survey, container, false);
		
		final ListView lv = (ListView) view.findViewById(R.id.lst_list_survey);
		
		lv.setOnItemClickListener(new SurveyOnItemClick());
		
		return view;
	}
	
	@Override
	protected String getScreenName() {
		return "App Survey Screen";
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading here refreshes the list each time the screen comes back to the foreground.
		this.startLoadSurveyListTask();
	}
	
	/**
	 * Shows the loading dialog, cancels any earlier task and starts a list load. It does nothing
	 * while the host is detached or inactive, or has no DialogManager.
	 */
	public void startLoadSurveyListTask() {
		final DialogActivity activity = (DialogActivity) getActivity();
		
		if (activity != null) {
			
			if (activity.isActive()) {
				
				final DialogManager dialogManager = activity.getDialogManager();
				
				if (dialogManager != null) {
					dialogManager.showProgressDialogRes(R.string.loading);
					this.stopSurveyTask();
					
					this.surveyTask = new LoadSurveyListTask();
					this.surveyTask.execute();
				}
			}
		}
	}
	
	/**
	 * Same pattern as the list load, but fetches the tapped survey's details. A list load still
	 * running is cancelled, and its results are never bound.
	 */
	public void startDownloadSurveyDetailTask(SurveyItem info) {
		final DialogActivity activity = (DialogActivity) getActivity();
		
		if (activity != null) {
			
			if (activity.isActive()) {
				
				final DialogManager dialogManager = activity.getDialogManager();
				
				if (dialogManager != null) {
					dialogManager.showProgressDialogRes(R.string.loading);
					this.stopSurveyTask();
					
					this.surveyTask = new DownloadSurveyDetailTask(info);
					this.surveyTask.execute();
				}
			}
		}
	}
	
	protected void stopSurveyTask() {
		
		if (this.surveyTask != null) {
			this.surveyTask.cancel(true);
			this.surveyTask = null;
		}
	}
	
	class SurveyOnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			
			// The SurveyItem comes from the row tag set in getView. Rows without a tag are ignored.
			final SurveyItem info = (SurveyItem) view.getTag();
			
			if (info != null) {
				
				startDownloadSurveyDetailTask(info);
			}
		}
	}
	
	/**
	 * Binds surveys to single-TextView rows, each showing its title in the language read once at
	 * construction.
	 */
	class SurveyListAdapter extends ArrayAdapter<SurveyItem> {
		
		private String lang = null;

		public SurveyListAdapter(Context context, List<SurveyItem> objects) {
			super(context, R.layout.item_list_survey, objects);
			
			final SharedPreferences sharedPref =
					AppConfigData.getSharedPreferences(context);
			
			lang = AppConfigData.getData(sharedPref, "setting_lang");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				view = vi.inflate(R.layout.item_list_survey, null);
			}
			
			// Only a TextView row gets the item tag and title. Any other view is returned bare,
			// and SurveyOnItemClick then ignores taps on it.
			if (view instanceof TextView) {
				SurveyItem info = (SurveyItem) getItem(position);
				view.setTag(info);
				
				if (info != null) {
					
					((TextView) view).setText(info.getTitle(lang));
				}
			}
			
			return view;
		}
	}
	
	/**
	 * Reads the survey list from the local database for the stored language. The list waits in a
	 * field until onPostExecute binds it on the main thread.
	 */
	private class LoadSurveyListTask extends AsyncTask<Void, Void, Void> {
		
		private ArrayList<SurveyItem> surveys = null;

		@Override
		protected Void doInBackground(Void... arg0) {
			FragmentActivity act = ((FragmentActivity) getActivity());

			final SurveyDatabase db = SurveyDatabase.getInstance(act);
			
			final SharedPreferences sharedPref =
					AppConfigData.getSharedPreferences(act);
			
			final String lang = AppConfigData.getData(sharedPref, "setting_lang");
			
			surveys = db.getSurveys(lang);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			final DialogActivity activity = (DialogActivity) getActivity();
			
			if (activity != null) {
				
				if (activity.isActive()) {
					
					final DialogManager dialogManager = activity.getDialogManager();
					
					if (dialogManager != null) {
						
						dialogManager.dismissProgressDialog();
						// getView returns null once the fragment's view is destroyed; in that case
						// only the loading dialog is dismissed.
						View view = getView();
						
						if (view != null) {
							final ListView lv = (ListView) view.findViewById(R.id.lst_list_survey);
							lv.setAdapter(null);
							lv.setAdapter(new SurveyListAdapter((Context) activity, surveys));
							// When the adapter holds no surveys, container_empty_list is shown in
							// place of the list.
							lv.setEmptyView(view.findViewById(R.id.container_empty_list));
							
							lv.invalidate();
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Fetches a survey's schema and template over HTTP, validates both and packs them into the
	 * bundle SurveyActivity reads. bundleData stays null on any failure, and onPostExecute reports
	 * that as server unavailable.
	 */
	private class DownloadSurveyDetailTask extends AsyncTask<Void, Void, Void> {
		
		private SurveyItem info = null;
		private Bundle bundleData = null;
		
		DownloadSurveyDetailTask(SurveyItem info) {
			this.info = info;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			FragmentActivity activity = ((FragmentActivity) getActivity());
			
			// Starts true and is ANDed with each validity check. An empty or null download skips
			// its check and leaves the flag unchanged, so the bundle is still built with that
			// value.
			boolean isContentOk = true;
			
			try {
				final SharedPreferences sharedPref =
						AppConfigData.getSharedPreferences(activity);

				final String lang = AppConfigData.getData(sharedPref, "setting_lang");
				
				String schemaString = HttpUtils.getContent(activity, this.info.schemaUrl, new HttpUtils.ConnectionParams(), AppGlobals.logger);
				if (!TextUtils.isEmpty(schemaString)) {
					
					schemaString = schemaString.trim();
					isContentOk &= SurveyUtils.isValid(schemaString);
				}
				
				// Unlike the schema address, the template address is chosen by the stored
				// language.
				String tplString = HttpUtils.getContent(activity, this.info.getTemplateDataUrl(lang), new HttpUtils.ConnectionParams(), AppGlobals.logger);
				if (!TextUtils.isEmpty(tplString)) {
					
					tplString = tplString.trim();
					isContentOk &= SurveyUtils.isValid(tplString);
				}
				
				if (isContentOk) {

					this.bundleData = new Bundle();
					this.bundleData.putString("SURVEY_TITLE", this.info.getTitle(lang));
					this.bundleData.putString("SURVEY_SCHEMA", schemaString);					
					this.bundleData.putString("SURVEY_TPLDATA", tplString);					
					this.bundleData.putString("SURVEY_PREFILL_DATA", "");					
					
					// Submission details go in a nested bundle stored under its own key inside the
					// survey bundle.
					final Bundle submissionBundle = new Bundle();
					submissionBundle.putString("CAPTCHA_AUDIO", this.info.captchaAudio);
					submissionBundle.putString("CAPTCHA_VISUAL", this.info.captchaVisual);
					submissionBundle.putString("SUBMIT_URL", this.info.submitUrl);
					
					this.bundleData.putBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", submissionBundle);
				}
			}
			catch(Exception e) {
				AppGlobals.logger.log(Log.ERROR, DownloadSurveyDetailTask.class, "Exception in getData", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The host must be a MainActivity here, unlike the list load, which needs only a
			// DialogActivity.
			final MainActivity activity = (MainActivity) getActivity();
			
			if (activity != null) {
				
				if (activity.isActive()) {
					
					final DialogManager dialogManager = activity.getDialogManager();
					if (dialogManager != null) {
						
						dialogManager.dismissProgressDialog();
						
						if (this.bundleData != null) {
						
							// With CLEAR_TOP, if a SurveyActivity already exists in the task, the
							// activities above it are closed rather than another copy being
							// stacked.
							final Intent i = new Intent(activity, SurveyActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
							i.putExtra("hk.gov.solvalia.ra005.SURVEY_BUNDLE", this.bundleData);
							startActivity(i);
						}
						else {
							// On failure the user stays on the list and sees a server-unavailable
							// alert; none of this fragment's own listeners is attached to it.
							dialogManager.showAlertResNoItems(
									0, 
									R.string.server_not_available, 
									android.R.string.ok,
									dialogManager.wrapClickListener(null), 
									0, 
									null, 
									0, 
									null,
									dialogManager.wrapKeyListener(null),
									true);
						}
					}
				}
			}
		}
	}
}
