/*
 * Lets the user pick the app text size with a seek bar and stores the value when the drag ends.
 * The value lives in fontSize, where -1 means nothing has been loaded yet. onCreate may fill it
 * from the saved state, setupSeekBar otherwise reads the stored preference, and onPause copies the
 * bar's current progress back so onSaveInstanceState keeps it across recreation. Releasing the bar
 * saves the progress to preferences and restarts the activity on fragment 11.
 */
package app.screens;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.prefs.PrefStore;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;

/**
 * Fragment that shows the settings item related to text size of the App.
 */
public class TextSizeFragment extends BaseScreen {

  /**
   * Progress changes while dragging are ignored; only the release saves.
   */
  private class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

      // update the font size
      View view = TextSizeFragment.this.getView();
      if (view != null) {
        SeekBar fontSizeBar = (SeekBar) view.findViewById(R.id.fontSizeBar);
        TextSizeFragment.this.fontSize = fontSizeBar.getProgress();
        SharedPreferences prefs = PrefStore.getConfigPreferences(view.getContext());
        PrefStore.setFontSize(prefs, TextSizeFragment.this.fontSize);

      }

      // return to parent screen
      returnToSettings();
    }

  }

  /**
   * -1 marks that no value is held yet.
   */
  private int fontSize = -1;

  private void setupSeekBar(View rootView) {
    SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.fontSizeBar);
    // load the saved font size unless a value was restored
    if (fontSize < 0) {

      SharedPreferences prefs = PrefStore.getConfigPreferences(getActivity());
      fontSize = PrefStore.getFontSize(prefs);
    }
    // A value restored in onCreate takes priority over the preference, so a position that was
    // never saved still survives recreation.
    seekBar.setProgress(fontSize);
    seekBar.setOnSeekBarChangeListener(new TextSizeSeekListener());
  }

  private void returnToSettings() {

    // get activity
    MainActivity act = (MainActivity) getActivity();
    if (act != null && act.isActive()) {
      act.restartWithFragment(11);
    }
  }

  private void restoreProgress(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      // A bundle without the key gives -1, so setupSeekBar falls back to the preference.
      fontSize = savedInstanceState.getInt("STATE_SEEKBAR_VALUE", -1);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    View rootView = this.getView();
    if (rootView != null) {
      SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.fontSizeBar);
      // Copying the progress here lets onSaveInstanceState store the bar's current position rather
      // than the value loaded at start.
      fontSize = seekBar.getProgress();
    }
  }

  @Override
  protected String getScreenName() {
    return "Text Size Screen";
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("STATE_SEEKBAR_VALUE", this.fontSize);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.restoreProgress(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // get the root view
    View view = inflater.inflate(R.layout.textSizeScreen, container, false);
    this.setupSeekBar(view);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
}
