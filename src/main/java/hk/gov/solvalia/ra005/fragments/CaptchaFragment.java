/*
 * Shows a captcha as an image or an audio clip, takes the typed answer, posts it, and reports the
 * outcome to a host through CaptchaCallback. Loading starts from onResume, the refresh button or a
 * mode change: the host's URL, id and session key feed FetchCaptchaTask, which keeps its HTTP
 * response in a field so SubmitCaptchaTask can send that response's cookie back with the answer.
 * Both tasks show a spinner through showLoading, then set panel visibility in onPostExecute only
 * while viewCreated is true. Nothing loads until setCallback supplies a host, and onDestroyView
 * drops the host along with the bitmap, player and response.
 */
package hk.gov.solvalia.ra005.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import hk.gov.solvalia.ra005.R;

import http.HttpHelper;
import http.HttpResponse;
import http.StreamUtils;

import storage.AudioFileStore;

import util.CaptchaCodec;
import util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class CaptchaFragment extends Fragment {
	/**
	 * Supplied by the host: the fetch URLs, the captcha id (passed to doPost where doGet takes a
	 * URL), the session key and request options, plus the two outcome notifications.
	 */
	public interface CaptchaCallback {
		String getImageUrl();
		String getAudioUrl();
		String getCaptchaId();
		String getSessionKey();
		HttpHelper.RequestOptions getSettings();
		void onCaptchaVerified();
		void onCaptchaCancelled();
	}
	
	/**
	 * Set in onCreateView and cleared in onDestroyView; task results can arrive after the view is
	 * gone, so onPostExecute checks this before touching any view.
	 */
	private boolean viewCreated = false;

	private Bitmap captchaBitmap = null;
	/**
	 * Opened on the saved audio file; its file descriptor feeds the MediaPlayer, and releaseAudio
	 * closes it.
	 */
	private FileInputStream audioStream = null;
	
	private FetchCaptchaTask captchaTask = null;
	private SubmitCaptchaTask submitTask = null;
	
	/**
	 * Chooses which URL is fetched and whether the content is decoded as a bitmap or saved as
	 * audio; saved and restored across recreation and changed by the radio group.
	 */
	private boolean visualMode = true; // image or audio
	private HttpResponse captchaResponse = null;
	private MediaPlayer mediaPlayer = null;
	
	private CaptchaCallback callback = null;
	
	/**
	 * Stores the mode under the key restoreState reads, so a recreated fragment fetches the same
	 * kind of captcha.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(
			"STATE_ISVISUAL",
			visualMode
		);
	}

    @Override
	public void onResume()
	{
		super.onResume();
		// Fetches a fresh captcha on every resume, replacing whatever was shown.
		loadCaptcha();
	}
	
	/**
	 * All three of URL, id and session key must be non-empty, otherwise nothing happens and the
	 * current UI stays; resId 0 means no extra message.
	 */
	public void loadCaptcha()
	{
		if (callback != null)
		{
			String captchaId = callback.getCaptchaId();
			String sessionKey = callback.getSessionKey();
			String api = visualMode ? callback.getImageUrl() : callback.getAudioUrl();
			if (!TextUtils.isEmpty(api) && !TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(sessionKey))
				startCaptchaTask(api, callback.getSettings(), 0);
		}
	}
	
	/**
	 * Hides every panel except the spinner; does nothing if the view does not exist yet.
	 */
	protected void showLoading()
	{
		View view = getView();
		if (view != null)
		{
			ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_bar);
			progress.setVisibility(View.VISIBLE);

			view.findViewById(R.id.visual_panel).setVisibility(View.GONE);
			view.findViewById(R.id.audio_panel).setVisibility(View.GONE);

			view.findViewById(R.id.message_text).setVisibility(View.GONE);
			view.findViewById(R.id.answer_input).setVisibility(View.GONE);
			view.findViewById(R.id.captcha_panel).setVisibility(View.GONE);
			view.findViewById(R.id.close_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same checks as loadCaptcha, but resId names a message shown with the load result: 0 from the
	 * refresh button, the retry prompt after a 403.
	 */
	protected void reloadCaptcha(int resId)
	{
		if (callback != null)
		{
			String captchaId = callback.getCaptchaId();
			String sessionKey = callback.getSessionKey();
			String api = visualMode ? callback.getImageUrl() : callback.getAudioUrl();
			if (!TextUtils.isEmpty(api) && !TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(sessionKey))
				startCaptchaTask(api, callback.getSettings(), resId);
		}
	}
	
	/**
	 * Reached from the submit button and the keyboard Done action, while the view exists.
	 */
	protected void submitAnswer()
	{
		if (callback != null)
		{
			String captchaId = callback.getCaptchaId();
			String sessionKey = callback.getSessionKey();
			
			EditText input = (EditText)getView().findViewById(R.id.answer_input);
			String answer = input.getText().toString();
			// An empty answer only shows the prompt; no request is made.
			if (TextUtils.isEmpty(answer))
			{
				TextView errMsg = (TextView)getView().findViewById(R.id.message_text);
				errMsg.setVisibility(View.VISIBLE);
				errMsg.setText(R.string.captcha_retry_prompt);
			}
			else if (!TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(sessionKey))
			{
				startSubmitTask(answer, captchaId, callback.getSettings());
			}
		}
	}
	
	/**
	 * Nulling the field makes a second call a no-op; called before each fetch and from
	 * onDestroyView.
	 */
	protected void releaseCaptchaResponse()
	{
		if (captchaResponse != null)
		{
			captchaResponse.close();
			captchaResponse = null;
		}
	}
	
	protected void recycleBitmap()
	{
		if (captchaBitmap != null)
		{
			captchaBitmap.recycle();
			captchaBitmap = null;
		}
	}
	
	/**
	 * Stops and releases the player, then closes the stream; both fields are nulled so repeated
	 * calls are harmless.
	 */
	protected void releaseAudio()
	{
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (audioStream != null)
		{
			StreamUtils.closeQuietly(audioStream);
			audioStream = null;
		}
	}
	
	protected void restoreState(Bundle savedInstanceState)
	{
		// The bundle is null on first creation, leaving the default image mode.
		if (savedInstanceState != null)
		{
			visualMode = savedInstanceState.getBoolean("STATE_ISVISUAL");
		}
	}

	public void setCallback(CaptchaCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Cancelling the previous fetch keeps only one running; a cancelled AsyncTask gets onCancelled
	 * instead of onPostExecute, so a stale result never redraws the panels.
	 */
	protected void startCaptchaTask(String bitmapApi, HttpHelper.RequestOptions bitmapSettings, int resId)
	{
		cancelCaptchaTask();
		showLoading();
		captchaTask = new FetchCaptchaTask(bitmapApi, bitmapSettings, resId);
		captchaTask.execute();
	}

	protected void startSubmitTask(String answer, String captchaId, HttpHelper.RequestOptions submitSettings)
	{
		// A pending fetch is cancelled so its late result cannot redraw the UI over the submit in
		// progress.
		cancelCaptchaTask();
		showLoading();
		
		if (callback != null)
		{
			submitTask = new SubmitCaptchaTask(answer, captchaId, submitSettings, callback.getSessionKey());
			submitTask.execute();
		}
	}

	protected void cancelCaptchaTask()
	{
		if (captchaTask != null)
		{
			captchaTask.cancel(true);
			captchaTask = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    // Restores the mode before onResume triggers the first load.
	    super.onActivityCreated(savedInstanceState);
	    
	    restoreState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_captcha, container, false);
		viewCreated = true;

		View voice = view.findViewById(R.id.play_button);
		voice.setOnClickListener(new PlayAudioClickListener());

		View refresh = view.findViewById(R.id.refresh_button);
		refresh.setOnClickListener(new RefreshClickListener());

		View submit = view.findViewById(R.id.submit_button);
		submit.setOnClickListener(new SubmitClickListener());

		View cancel = view.findViewById(R.id.close_button);
		cancel.setOnClickListener(new CancelClickListener());

	    RadioGroup group = (RadioGroup)view.findViewById(R.id.mode_group);
	    // The initial check is made before the listener is attached, so it does not start a load
	    // of its own.
	    group.check(visualMode ? R.id.visual_option : R.id.audio_option);
	    group.setOnCheckedChangeListener(new CaptchaModeListener());
		
        EditText input = (EditText)view.findViewById(R.id.answer_input);
        input.setOnEditorActionListener(new SubmitEditorActionListener());
            
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		viewCreated = false;
		
		// viewCreated is cleared first so in-flight results skip the UI, and the callback is
		// dropped so later clicks and results no longer reach the host.
		releaseAudio();
		cancelCaptchaTask();
		callback = null;
		releaseCaptchaResponse();
		recycleBitmap();
	}

	/**
	 * Fetches one captcha in the background and lays out the panels for it; errorResId 0 means no
	 * extra message.
	 */
	class FetchCaptchaTask extends AsyncTask<Void, Void, Boolean>
	{
		private String url;
		private int errorResId;
		private HttpHelper.RequestOptions settings;
		
		FetchCaptchaTask(String url, HttpHelper.RequestOptions settings, int errorResId)
		{
			this.url = url;
			this.settings = settings;
			this.errorResId = errorResId;
		}
		
		@Override
		protected Boolean doInBackground(Void... args)
		{
			try {
				FragmentActivity activity = getActivity();
				// The response stays in a field, not a local, because the submit reads its cookie;
				// it is closed only by releaseCaptchaResponse, here before the next one replaces it.
				releaseCaptchaResponse();
				captchaResponse = HttpHelper.doGet(activity, url, settings, null, null);
				if (captchaResponse != null && captchaResponse.content != null)
				{
					// Extracts the cookie that SubmitCaptchaTask later sends with the answer.
					captchaResponse.parseCookie();
					
					if (visualMode)
					{
						recycleBitmap();
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decodes at half width and height, a quarter of the pixels: a 200x80
						// image becomes a 100x40 bitmap.
						options.inSampleSize = 2;
						captchaBitmap = BitmapFactory.decodeStream(captchaResponse.content, null, options);
					}
					else // Audio
					{
						// The audio is written to a file and reopened because MediaPlayer is given
						// a file descriptor; each fetch reuses the name audio.wav.
						AudioFileStore codec = CaptchaCodec.audioStore;
						codec.save(captchaResponse.content, activity, "audio.wav");
						
						releaseAudio();
						audioStream = codec.open(activity, "audio.wav");
					}
					return true;
				}
			}
			catch (Exception e) {
				// Any exception yields false, which onPostExecute shows as a load failure.
				Logger.error("GetCaptcha failed", e);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			if (viewCreated)
			{
				View view = getView();
				
				ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_bar);
				progress.setVisibility(View.GONE);
				
				view.findViewById(R.id.close_button).setVisibility(View.GONE);
				
				view.findViewById(R.id.captcha_panel).setVisibility(View.VISIBLE);
				
				boolean error = false;
				String text = "";
				
				try {
					if (success)
					{
						if (visualMode)
						{
							view.findViewById(R.id.visual_panel).setVisibility(View.VISIBLE);
							view.findViewById(R.id.audio_panel).setVisibility(View.GONE);

							ImageView img = (ImageView)getView().findViewById(R.id.captcha_image);
							img.setImageBitmap(captchaBitmap);
						}
						else
						{
							view.findViewById(R.id.visual_panel).setVisibility(View.GONE);
							view.findViewById(R.id.audio_panel).setVisibility(View.VISIBLE);
							
							// The player is prepared here so the play button only has to start it;
							// a failure to prepare falls into the catch below and counts as an
							// error.
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setDataSource(audioStream.getFD());
							mediaPlayer.prepare();
						}
		
						// Cleared so an answer typed for the previous captcha is not resubmitted.
						view.findViewById(R.id.answer_input).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.answer_input)).setText("");
						
						View btn = view.findViewById(R.id.submit_button);
						btn.setVisibility(View.VISIBLE);
					}
					else
					{
						error = true;
					}
				}
				catch (Exception e) {
					Logger.error("Failed to adopt captcha", e);
					error = true;
				}
				
				// With the retry prompt and a failed load the text is the prompt, a line break,
				// then the failure message; with resId 0 and success it stays empty and the
				// message view is hidden.
				if (errorResId > 0)
					text += getString(errorResId);
				if (error)
				{
					// INVISIBLE keeps their layout space, unlike GONE.
					view.findViewById(R.id.submit_button).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.answer_input).setVisibility(View.INVISIBLE);

					text += "\r\n" + getString(R.string.captcha_load_failed);
				}
				
				TextView txtError = (TextView)view.findViewById(R.id.message_text);
				if (TextUtils.isEmpty(text))
					txtError.setVisibility(View.GONE);
				else
				{
					txtError.setVisibility(View.VISIBLE);
					txtError.setText(text);
				}
			}
		}
	}

	/**
	 * Posts the encoded answer and maps the outcome to a status code: the server's own code, 404
	 * for a 200 whose decoded body is empty, or 500 for no response or an IOException.
	 */
	class SubmitCaptchaTask extends AsyncTask<Void, Void, Integer>
	{
		private HttpHelper.RequestOptions settings;
		private String answer;
		private String captchaId;
		private String sessionKey;
		private String errorMessage = null;
		// Taken on the UI thread, since onDestroyView releases the fragment's field while this runs.
		private final HttpResponse captchaResponse = CaptchaFragment.this.captchaResponse;
		
		SubmitCaptchaTask(String answer, String captchaId, HttpHelper.RequestOptions settings, String sessionKey)
		{
			this.answer = answer;
			this.captchaId = captchaId;
			this.settings = settings;
			this.sessionKey = sessionKey;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try {
				// The answer is encoded with the session key captured when the task was built.
				String content = CaptchaCodec.encodeAnswer(answer, sessionKey);
				
				FragmentActivity activity = getActivity();
				HttpResponse response = HttpHelper.doPost(
					activity,
					captchaId,
					settings,
					HttpHelper.cookieHeader(captchaResponse.cookie),
					content,
					Logger.httpLogger
				);
				if (response != null)
				{
					// On 200 the decoded body is kept and shown after the success prefix.
					if (response.statusCode == 200)
					{
						String body = StreamUtils.readString(response.content, Logger.httpLogger);
						response.close();
						String result = CaptchaCodec.decode(body);
						if (TextUtils.isEmpty(result))
							return 404; // invalid response
						this.errorMessage = result;
					}
					response.close();
					// Other codes pass through unchanged, e.g. 403 makes onPostExecute load a new
					// captcha with the retry prompt.
					return response.statusCode;
				}
			}
			catch (IOException e) {
				Logger.error("Submit failed", e);
			}
			return 500;
		}
		
		@Override
		protected void onPostExecute(Integer statusCode)
		{
			if (viewCreated)
			{
				View view = getView();
				
				ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_bar);
				progress.setVisibility(View.GONE);
				
				TextView txtError = (TextView)view.findViewById(R.id.message_text);
				txtError.setVisibility(View.VISIBLE);
	
				// 200 ends the flow: inputs hidden, close shown, host notified; 403 means a wrong
				// answer and reloads; any other code shows the failure text and hides the answer
				// field and submit button.
				switch(statusCode)
				{
					case 200:
						txtError.setText(getResources().getString(R.string.captcha_success_prefix) + errorMessage);
						txtError.setTextColor(getResources().getColor(android.R.color.black));
						txtError.setGravity(Gravity.CENTER);
						view.findViewById(R.id.captcha_panel).setVisibility(View.GONE);
						view.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
						view.findViewById(R.id.answer_input).setVisibility(View.GONE);
						view.findViewById(R.id.mode_group).setVisibility(View.GONE);
						if(callback != null)
							callback.onCaptchaVerified();
						break;
					case 403:
						// reloadCaptcha runs showLoading, which hides the message made visible
						// above.
						reloadCaptcha(R.string.captcha_retry_prompt);
						break;
					default:
						txtError.setText(R.string.captcha_submit_failed);
						view.findViewById(R.id.captcha_panel).setVisibility(View.VISIBLE);
						view.findViewById(R.id.submit_button).setVisibility(View.INVISIBLE);
						view.findViewById(R.id.close_button).setVisibility(View.GONE);
						view.findViewById(R.id.answer_input).setVisibility(View.INVISIBLE);
						break;
				}
			}
		}
	}
	
	class PlayAudioClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Plays only once a prepared player exists and it is not already playing.
			if (mediaPlayer != null)
			{
				if (!mediaPlayer.isPlaying())
				{
					mediaPlayer.start();
				}
			}
		}
	}
	
	class RefreshClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			reloadCaptcha(0);
		}
	}
	
	class SubmitClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			submitAnswer();
		}
	}
	
	class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (viewCreated && callback != null)
				callback.onCaptchaCancelled();
		}
	}
	
	class CaptchaModeListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// An unknown id leaves the mode as it was but still reloads.
			if (checkedId == R.id.visual_option)
				visualMode = true;
			else if (checkedId == R.id.audio_option)
				visualMode = false;
			
			loadCaptcha();
		}
	}
	
	class SubmitEditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Masking keeps only the action bits, so option flags set in the higher bits don't
			// prevent a match; returning true consumes the event.
			switch (actionId & EditorInfo.IME_MASK_ACTION)
			{
				case EditorInfo.IME_ACTION_DONE:
					submitAnswer();
					return true;
				default:
					return false;
			}
       	}
	}
}
