/*
 * Shows a list of three languages with the stored one highlighted, and switches the app language
 * when the user taps a different one. A tap goes through LanguageClickListener to changeLanguage.
 * For a registered device it shows a progress dialog and runs LocaleUpdateTask, which sends the
 * new language code to the server off the main thread; on success saveLanguage stores it and
 * leaves through returnToSettings. For an unregistered device the cached apps and query timestamp
 * are cleared and the language is saved at once. The running task is held in localeTask, so only
 * one runs at a time, and it is cancelled when the view is destroyed.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import globals.AppGlobals;
import dialog.DialogActivity;
import dialog.DialogManager;
import app.list.AppHelper;
import app.prefs.PrefStore;
import app.rest.DefaultOptions;
import app.rest.RestException;
import app.store.AppsDbHelper;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import registration.ResponseHandler;

import java.util.Locale;

/**
 * Fragment that shows the language selection screen,
 * Languages include: 
 * 1. English
 * 2. Traditional Chinese 
 * 3. Simplified Chinese
 * 
 * LocaleUpdateTask is used to update the language selection to the server
 */
public class LanguageFragment extends BaseScreen {
    
    /**
     * Turns a tap on a row into a language change, ignoring taps while the activity is not active
     * and taps on the language already stored.
     */
    private class LanguageClickListener implements AdapterView.OnItemClickListener {
        
        LanguageClickListener() {
            
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MainActivity act = (MainActivity) getActivity();
            if (act == null || !act.isActive()) {
                return;
            }
            // Header rows count toward the tapped position, so they are subtracted to get an index
            // into LANGUAGES. With one header, tapping position 2 gives 2 - 1 = 1, which is
            // Locale.TRADITIONAL_CHINESE. Row text comes from the languages string array, so that
            // array must list languages in the same order as LANGUAGES.
            position -= ((ListView)parent).getHeaderViewsCount();
            if (position < 0 || position >= parent.getCount()) {
                return;
            }
            String selLang = LANGUAGES[position];
            
            // label stays null for a code outside the three constants; it is used only as the
            // analytics event text.
            String label = null;
            if (Locale.ENGLISH.toString().equals(selLang)) {
                label = "Change Language to English";
            } else if (Locale.TRADITIONAL_CHINESE.toString().equals(selLang)) {
                label = "Change Language to Traditional Chinese";
            } else if (Locale.SIMPLIFIED_CHINESE.toString().equals(selLang)) {
                label = "Change Language to Simplified Chinese";
            }
            ( (GASApp) act.getApplication()).trackEvent("User Exp. Category", "Language Action", label);
            
            SharedPreferences prefs = PrefStore.getConfigPreferences(getActivity());
            String lang = PrefStore.getString(prefs, "setting_lang");
            // When no language has been stored yet the tap does nothing; otherwise only a language
            // different from the stored one triggers a change.
            if (lang != null) {
                if (!lang.equals(selLang)) {
                    changeLanguage(selLang);
                }
                
            }
        }
        
    }

    /**
     * Draws each row from settingsItem and colours the row at selectedIndex as selected, and every
     * other row white with black text.
     */
    private class LanguageAdapter extends ArrayAdapter<String> {

        private int selectedIndex = 0;

        public LanguageAdapter(Context context, 
                int layoutResourceId, int textViewResourceId, String[] objects) {
            super(context, layoutResourceId, textViewResourceId, objects);

        }

        public void setSelectedIndex(int idx) {
            this.selectedIndex = idx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions outside the data fall back to the ArrayAdapter's own view.
            if (position < 0 || position >= this.getCount()) {
                return super.getView(position, convertView, parent);
            }
            
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rows are recycled, so both colour branches below must set the background and text
            // colour; otherwise a reused row would keep its old highlight.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.settingsItem,
                        parent, false);
            }

            TextView txtV = (TextView) convertView.findViewById(R.id.text);
            String text = this.getItem(position);
            txtV.setText(text);

            // highlight the currently selected language
            if (position == this.selectedIndex) {
                txtV.setBackgroundColor(LanguageFragment.this.getResources().getColor(
                        R.color.selectedItem, getActivity().getTheme()));
                txtV.setTextColor(LanguageFragment.this.getResources().getColor(
                        android.R.color.white, getActivity().getTheme()));
            } else {
                txtV.setBackgroundColor(LanguageFragment.this.getResources().getColor(
                        android.R.color.white, getActivity().getTheme()));
                txtV.setTextColor(LanguageFragment.this.getResources().getColor(
                        android.R.color.black, getActivity().getTheme()));
            }
            return convertView;
        }
    }
    
    /**
     * Sends one language code to the server in the background; its fields carry the outcome from
     * doInBackground to onPostExecute.
     */
    private class LocaleUpdateTask extends AsyncTask {
        private String url = null;
        /**
         * Stays 200 unless a RestException supplies a status code; a generic failure also leaves
         * it at 200, so only REST errors reach ResponseHandler as non-200.
         */
        private int errorCode = 200;
        private String errorMessage = null;

        /**
         * Runs on the background thread. The first argument is the language code, converted by
         * AppHelper.toLangCode before it is sent with the stored key and device id.
         */
        protected Boolean updateLocale(String... url) {
            Boolean result = false;
            MainActivity act = (MainActivity)getActivity();
            try {
                this.url = url[0];

                SharedPreferences prefs = PrefStore.getConfigPreferences(act);
                String privKey = PrefStore.getString(prefs, "private-key");
                String appId = "GAS0001";
                String devId = PrefStore.getString(prefs, "fcm_devId");
                String mcid = AppHelper.toLangCode(this.url);
                result = DefaultOptions.updateDevice(AppGlobals.logger,
                        act, privKey, appId,
                        devId, null, mcid, null, null, null,
                        "f", getString(R.string.updateEndpoint));
                // On success the stored query timestamp is reset to 0 and the cached apps table is
                // emptied, the same reset that changeLanguage does for an unregistered device.
                if (result) {
                    PrefStore.setTimestamp(prefs, "queryTs", 0L);
                    // clear the cached apps
                    AppsDbHelper.getInstance(act).truncate();
                }
            } catch (RestException re) {
                AppGlobals.logger.log(Log.ERROR, this.getClass(), 
                        "Rest Exception: " + re.statusCode, re);
                this.errorCode = re.statusCode;
                this.errorMessage = re.getMessage();
            } catch (Exception x) {
                AppGlobals.logger.log(Log.ERROR, this.getClass(), 
                        "Failed to update locale to server", x);
            }
            return result;
        }
        
        /**
         * Runs on the main thread after the update. The progress dialog is dismissed first;
         * success then saves the language and leaves the screen, while failure rebuilds the list
         * so the highlight shows the language that is still stored.
         */
        protected void onUpdateFinished(Boolean result) {
            
            AppGlobals.logger.debug(this.getClass(), 
                "ServerLanguageUpdateTask.onPostExecute [" + url + "] = " + result +
                " : " + errorMessage);

            DialogActivity act = (DialogActivity)getActivity();
            if (act != null && act.isActive()) {
                DialogManager dmgr = act.getDialogManager();
                if (dmgr != null) {
                    dmgr.dismissProgressDialog();
                }
            }
            
            if (result) {
                saveLanguage(this.url);
            } else {
                populateList(getView());
            }
            // Also called on success, with errorCode 200.
            ResponseHandler.handleResponse(act, this.errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask passes the execute arguments here; changeLanguage always passes a
            // String[], so the cast holds.
            return this.updateLocale((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onUpdateFinished((Boolean)result);
        }
        
    }

    /**
     * Locale codes in list order; toString gives "en", "zh_TW" and "zh_CN", the values compared
     * with the stored setting_lang.
     */
    private final static String[] LANGUAGES =
        new String[]{
            Locale.ENGLISH.toString(),
            Locale.TRADITIONAL_CHINESE.toString(),
            Locale.SIMPLIFIED_CHINESE.toString()
    };

    // index of the given language, 0 if it is not in the list
    private static int indexOfLanguage(String language) {

        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The listener is created once per view, and populateList reattaches it each time it rebuilds
     * the adapter.
     */
    private void initLanguageList(View view) {
        // create Listener
        this.clickListener = new LanguageClickListener();
        this.populateList(view);
    }

    private void returnToSettings() {
        // get activity
        MainActivity act = (MainActivity)getActivity();
        if (act != null && act.isActive()) {
            act.restartWithFragment(7);
        }
    }

    private LanguageClickListener clickListener = null;

    private void handleRestore(Bundle state) {
    }

    private LocaleUpdateTask localeTask = null;

    /**
     * cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not call
     * onPostExecute, so onUpdateFinished will not run for it.
     */
    private void cancelLocaleTask() {
        if (localeTask != null) {
            this.localeTask.cancel(true);
            localeTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getScreenName() {
        return "Language Screen";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handleRestore(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        //get the root view
        View view = inflater.inflate(R.layout.languageScreen, container, false);
        this.initLanguageList(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps a late result from dismissing dialogs or rebuilding a list after
        // the view is gone.
        this.cancelLocaleTask();
    }
    
    /**
     * Called from the click listener; nothing happens unless the activity is active.
     */
    void changeLanguage(String selLang) {
        
        DialogActivity act = (DialogActivity)getActivity();
        if (act != null && act.isActive()) {
            SharedPreferences prefs = PrefStore.getConfigPreferences((Activity)act);
            
            // send the update to the server only when registered
            boolean registered = PrefStore.isRegistered(prefs);
            if (registered) {
                DialogManager dmgr = act.getDialogManager();
                dmgr.showProgressDialogRes(R.string.loading);
             
                // send update to server
                String[] urls = { selLang };
                // Any earlier task is cancelled first, so only the latest selection can finish and
                // save.
                cancelLocaleTask();
                localeTask = new LocaleUpdateTask();
                localeTask.execute(urls);
            } else {
                // If not registered, then just save the language and 
                // don't send an update to the server.
                // Clear the cached apps.
                
                PrefStore.setTimestamp(prefs, "queryTs", 0L);
                // Unregistered path: repeats the success steps of LocaleUpdateTask without
                // contacting the server.
                AppsDbHelper.getInstance((Context) act).truncate();
                
                this.saveLanguage(selLang);
            }
        }
    }
    
    /**
     * Stores the language in the config preferences, then leaves this screen through
     * returnToSettings. Called from both the unregistered path and a successful server update.
     */
    void saveLanguage(String selLang) {
        SharedPreferences prefs = PrefStore.getConfigPreferences(getActivity());
        PrefStore.setLang(prefs, selLang);
        this.returnToSettings();
    }
    
    /**
     * Rebuilds the adapter from scratch. A null view, as getView() returns once the view is
     * destroyed, is ignored.
     */
    void populateList(View inflatedView) {
        if (inflatedView != null) {
            ListView langList = (ListView) inflatedView.findViewById(R.id.list);
            String[] items = getActivity().getResources().getStringArray(R.array.languages);
            
            // set the list and click listener
            langList.setAdapter(null);
            langList.setOnItemClickListener(null);
            LanguageAdapter languageAdapter = new LanguageAdapter(
                getActivity(), R.layout.settingsItem, R.id.text, items);

            // initialize the adapter selected index
            SharedPreferences prefs = PrefStore.getConfigPreferences(getActivity());
            // The highlight follows the stored setting, not the last tap, so after a failed update
            // the previous language is shown as selected again. An unknown or missing setting
            // highlights index 0, English.
            languageAdapter.setSelectedIndex(
                indexOfLanguage(PrefStore.getString(prefs, "setting_lang")));
            langList.setAdapter(languageAdapter);

            // set the item click listener
            langList.setOnItemClickListener(this.clickListener);
            // refresh the view
            langList.invalidate();
        }
    }
    
}
