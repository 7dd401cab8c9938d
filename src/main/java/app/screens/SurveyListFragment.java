/*
 * Lists surveys for the saved language and opens a chosen one in SurveyActivity. Both loading the
 * list and fetching one survey's data run as background tasks in the single surveyTask field, so
 * starting either cancels the other. Each start shows a progress dialog, and that task's
 * onPostExecute dismisses it. Rows carry their SurveyItem as the view tag, and the click listener
 * reads it back to start SurveyDataTask. The list reloads on every onResume.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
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
import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import app.survey.SurveyUtils;
import app.survey.SurveyUtils.SurveyItem;
import database.SurveyDatabase;
import dialog.DialogActivity;
import dialog.DialogManager;
import http.HttpHelper;
import http.HttpHelper.RequestOptions;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.activities.SurveyActivity;

import java.util.ArrayList;
import java.util.List;

public class SurveyListFragment extends BaseScreen {

	private AsyncTask<Void, Void, Void> surveyTask = null;

	@Override
	protected String getScreenName() {
		return "App Survey Screen";
	}

	private class SurveyListTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
		 * result visible to the UI thread.
		 */
		private ArrayList surveys = null;

		protected Void loadSurveys(Void... arg0) {
			FragmentActivity dl = getActivity();
			String lang = PrefStore.getString(
					PrefStore.getConfigPreferences(dl), "setting_lang");
			surveys = SurveyDatabase.getInstance(dl).getSurveys(
					lang);
			return null;
		}

		protected void showSurveys(Void result) {
			DialogActivity dl = (DialogActivity) getActivity();
			if (dl == null || !dl.isActive()) {
				return;
			}

			DialogManager dm = dl.getDialogManager();
			if (dm == null)
				return;

			dm.dismissProgressDialog();
			View parent = getView();
			if (parent != null) {
				ListView lv = (ListView) parent.findViewById(R.Ids.surveyList);
				// Clearing the adapter before setting the new one makes a reload replace any rows
				// shown from an earlier load.
				lv.setAdapter(null);
				SurveyAdapter adapter = new SurveyAdapter((Context) dl, surveys);
				lv.setAdapter(adapter);
				lv.setEmptyView(parent.findViewById(R.Ids.surveyEmptyView));
				lv.invalidate();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return loadSurveys(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			showSurveys(result);
		}
	}

	class SurveyAdapter extends ArrayAdapter {

		private String language = null;

		public SurveyAdapter(Context context, List objects) {
			super(context, R.Layouts.surveyListItem, objects);
			language = PrefStore.getString(
					PrefStore.getConfigPreferences(context), "setting_lang");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.Layouts.surveyListItem, null);
			}

			// Only a TextView row gets the item tag and title, and the click listener depends on
			// that tag; other layouts are returned blank.
			if (convertView instanceof TextView) {
				SurveyItem item = (SurveyItem) getItem(position);
				convertView.setTag(item);
				if (item != null) {
					TextView textView = (TextView) convertView;
					textView.setText(item.getTitle(language));
				}
			}
			return convertView;
		}
	}

	private class SurveyDataTask extends AsyncTask<Void, Void, Void> {
		private SurveyItem surveyItem;
		private Bundle resultBundle = null;

		SurveyDataTask(SurveyItem item) {
			surveyItem = item;
		}

		protected Void buildSurveyBundle(Void... arg0) {
			FragmentActivity dl = getActivity();
			try {
				String lang = PrefStore.getString(
						PrefStore.getConfigPreferences(dl), "setting_lang");
				RequestOptions opts = DefaultOptions.create();
				// b starts true and is ANDed only with the validity of non-empty downloads. For
				// example, a valid schema and an empty template leave b true, so the bundle is
				// built with the empty template.
				boolean b = true;
				String schema = HttpHelper.fetchString(dl, surveyItem.schemaUrl,
						opts, AppGlobals.logger);
				if (!TextUtils.isEmpty(schema)) {
					schema = schema.trim();
					b = b & SurveyUtils.isValid(schema);
				}

				String tplData = HttpHelper.fetchString(dl,
						surveyItem.getTemplateDataUrl(lang),
						DefaultOptions.create(), AppGlobals.logger);
				if (!TextUtils.isEmpty(tplData)) {
					tplData = tplData.trim();
					b = b & SurveyUtils.isValid(tplData);
				}
				// When the check fails or an exception is thrown, resultBundle stays null and
				// openSurveyScreen shows the load-failure dialog.
				if (b) {
					resultBundle = new Bundle();
					resultBundle.putString("SURVEY_TITLE",
							surveyItem.getTitle(lang));
					resultBundle.putString("SURVEY_SCHEMA", schema);
					resultBundle.putString("SURVEY_TPLDATA",
							tplData);
					resultBundle
							.putString("SURVEY_PREFILL_DATA", "");
					// Captcha and submit URLs go into a nested bundle under their own key, apart
					// from the display data.
					Bundle submitBundle = new Bundle();
					submitBundle
							.putString("CAPTCHA_AUDIO", surveyItem.captchaAudio);
					submitBundle.putString("CAPTCHA_VISUAL",
							surveyItem.captchaVisual);
					submitBundle.putString("SUBMIT_URL",
							surveyItem.submitUrl);
					resultBundle.putBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE",
							submitBundle);
				}
			} catch (Exception e) {
				AppGlobals.logger.log(Log.ERROR, SurveyDataTask.class,
						"Exception in getData", e);
			}

			return null;
		}

		protected void openSurveyScreen(Void result) {
			MainActivity dl = (MainActivity) getActivity();
			if (dl == null || !dl.isActive()) {
				return;
			}

			DialogManager dm = dl.getDialogManager();
			if (dm == null)
				return;

			dm.dismissProgressDialog();
			if (resultBundle != null) {
				Intent it = new Intent(dl, SurveyActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("hk.gov.solvalia.ra005.SURVEY_BUNDLE", resultBundle);
				startActivity(it);
			} else {
				dm.showAlertResNoItems(0, R.Strings.loadFailedMessage,
						android.R.string.ok, dm.wrapClickListener(null), 0, null, 0, null,
						dm.wrapKeyListener(null), true);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return buildSurveyBundle(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			openSurveyScreen(result);
		}
	}

	class SurveyItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			// The item comes from the row tag set in SurveyAdapter.getView; an untagged row does
			// nothing.
			SurveyItem item = (SurveyItem) view.getTag();
			if (item != null) {
				openSurvey(item);
			}
		}
	}

	protected void cancelSurveyTask() {
		if (surveyTask != null) {
			surveyTask.cancel(true);
			surveyTask = null;
		}
	}

	public void openSurvey(SurveyItem item) {
		DialogActivity dl = (DialogActivity) getActivity();
		if (dl == null || !dl.isActive()) {
			return;
		}

		DialogManager dm = dl.getDialogManager();
		if (dm == null)
			return;
		dm.showProgressDialogRes(R.Strings.loadingMessage);
		// The progress dialog is shown before the old task is cancelled, since a cancelled task
		// skips onPostExecute and would not dismiss it.
		cancelSurveyTask();
		surveyTask = new SurveyDataTask(item);
		surveyTask.execute();
	}

	public void loadSurveyList() {
		DialogActivity dl = (DialogActivity) getActivity();
		if (dl == null || !dl.isActive()) {
			return;
		}

		DialogManager dm = dl.getDialogManager();
		if (dm == null)
			return;
		dm.showProgressDialogRes(R.Strings.loadingMessage);

		cancelSurveyTask();
		surveyTask = new SurveyListTask();
		surveyTask.execute();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View o = layoutInflater.inflate(R.Layouts.fragmentSurveyList, parent, false);
		ListView lv = (ListView) o.findViewById(R.Ids.surveyList);
		lv.setOnItemClickListener(new SurveyItemClickListener());
		return o;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSurveyList();
	}
}
