/*
 * Hosts an HTML page from the app's assets in a WebView and bridges it to Android text-to-speech,
 * speech recognition, window flags and network checks. The page calls in through the object
 * registered as "Android". The activity calls back by evaluating JavaScript that runs optional
 * Android.on* handlers only if the page defined them. Startup waits for both TTS initialisation
 * and the page's initJsDone before speaking a greeting and hiding the splash views. The shared
 * flags uttering and recognizing stop recognition from starting while speech plays or a
 * recognition runs, and starting an utterance cancels recognition.
 */
package sk.selnedor.virtualboyfriend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

	private SpeechRecognizer mSpeechRecognizer;
	private Intent mSpeechRecognizerIntent;
	WebView mWebView;
	WebSettings webSettings;
	/**
	 * Time in ms of the last recognition result passed to the page; with speechRecognitionDataOld
	 * it drops a repeat that arrives within one second.
	 */
	Long slr_on_result_time = 0L;
	private Activity thisActivity = this;
	TextToSpeech tts;
	/**
	 * Maps voice names to Voice objects so later lookups skip scanning tts.getVoices().
	 */
	HashMap<String, Voice> voiceCache = new HashMap<String, Voice>();
	/**
	 * Set in the utterance onStart and cleared in onDone or onError;
	 * internalSpeechRecognitionStart refuses to run while it is true.
	 */
	private boolean uttering = false;
	private boolean recognizing = false;
	/**
	 * Counts started utterances; the value 1 marks the greeting, which triggers onFirstUtterance
	 * and whose onDone is not forwarded to the page.
	 */
	private int utteringNumber = 0;
	String speechRecognitionData = "";
	String speechRecognitionDataOld = "";
	/**
	 * Back-button action set by the page; an empty string keeps the default back behaviour.
	 */
	String back = "";
	/**
	 * Applied just before each speak call, so a change from voicePitch takes effect on the next
	 * utterance.
	 */
	float PITCH = 1.3f;
	/**
	 * Console lines from the page, capped at 1000 entries and drained by consoleData; guarded by
	 * synchronizing on the list itself.
	 */
	List<String> logMessages = Collections.synchronizedList(new ArrayList<String>());
	public static final int REQUEST_SPEECH_RECOGNIZER = 666;
	public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 777;
	long micPermissionToastTime = 0;
	/**
	 * Startup handshake flags, read and written only while holding the MainActivity lock.
	 */
	boolean initTts = false;
	boolean initJs = false;
	boolean doma = false;

	private void exceptionSend(String s) {
		Log.e("DVH", s);
	}

	/**
	 * Posts to the UI thread so it can be called from TTS and JavaScript bridge threads.
	 */
	public void showToast(final String msg) {
		this.thisActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Utterance callbacks may arrive off the UI thread, so WebView and recognizer calls are posted
	 * with runOnUiThread.
	 */
	UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
			uttering = true;
			utteringNumber++;
			Log.d("DVH", "Utterance #" + utteringNumber + " onStart " + utteranceId);
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mSpeechRecognizer != null) {
							mSpeechRecognizer.cancel();
						}
						if (utteringNumber == 1) {
							mWebView.evaluateJavascript("if (Android.onFirstUtterance) { Android.onFirstUtterance(); }", null);
						}
					}
				});
			} catch (Exception e) {
				Log.e("DVH", e.getMessage());
			}
		}

		@Override
		public void onDone(final String utteranceId) {
			try {
				uttering = false;
				Log.d("DVH", "Utterance onDone " + utteranceId + " utteringNumber=" + utteringNumber);
				// Blank ids are ignored; a null id throws inside trim and is caught below, which
				// shows a toast.
				if (utteranceId.trim().equals("")) return;
				if (utteringNumber == 1) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The utterance id is the spoken text (see internalSpeech), escaped so
							// it can sit inside the double-quoted JS literal.
							mWebView.evaluateJavascript("if (Android.onUtterance) { Android.onUtterance(\"" + escapeJsArgument(utteranceId) + "\"); }", null);
						} catch (Exception e) {
							showToast(e.getMessage());
						}
					}
				});
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		}

		@Override
		public void onError(String utteranceId) {
			uttering = false;
			Log.e("DVH", "Utterance onError " + utteranceId);
		}
	};

	/**
	 * Doubles backslashes and turns newlines into backslash-n, then keeps only letters, digits,
	 * space characters and the listed punctuation. Other characters, including double quotes, are
	 * dropped. Example: a, a double quote, b and a newline become a, b, backslash, n.
	 */
	String escapeJsArgument(String s) {
		s = s.replace("\\", "\\\\").replace("\n", "\\n");
		String r = "";
		for(char c : s.toCharArray()) {
			if ((Character.isLetter(c)) || (Character.isDigit(c)) || (Character.isSpaceChar(c)) || (c == '-') || (c == '_') || (c == '\\') || (c == ',') || (c == '.') || (c == '?') || (c == '!') || (c == '+') || (c == '-') || (c == '*') || (c == '/') || (c == '\'')) {
				r += c;
			}
		}
		return r;
	}

	/**
	 * On a cache hit, sets and returns the cached voice. On a miss, scans every engine voice and
	 * sets and caches each one whose name matches. If none match, it returns null and leaves the
	 * engine voice unchanged; nothing is cached, so the next call scans again.
	 */
	private Voice cacheVoice(String name) {
		if (voiceCache.containsKey(name)) {
			Log.d("DVH", "TTS voiceCache using cached voice " + name);
			Voice voice = voiceCache.get(name);
			tts.setVoice(voice);
			return voice;
		}
		Voice r = null;
		long startTime = System.currentTimeMillis();
		for (Voice v : tts.getVoices()) {
			if (v.getName().equals(name)) {
				tts.setVoice(v);
				voiceCache.put(name, v);
				r = v;
			}
		}
		long endTime = System.currentTimeMillis();
		long time = endTime - startTime;
		Log.d("DVH", "TTS voiceCache listing of "+name+" took " + time + "ms");
		return r;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d("DVH","WebView init");
		mWebView = findViewById(R.id.webView);
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// Each console message is logged and buffered; once the buffer passes 1000 entries, the
		// oldest is removed.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("DVH", consoleMessage.messageLevel().toString() + "> " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "): " + consoleMessage.message());
				synchronized (logMessages) {
					logMessages.add(consoleMessage.messageLevel().toString() + "> " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "): " + consoleMessage.message());
					if (logMessages.size() > 1000) {
						logMessages.remove(0);
					}
				}
				return super.onConsoleMessage(consoleMessage);
			}
		});

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Lets the page loaded from a file URL make requests to any origin.
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		// mjsi must exist before the TTS listener is created, because onInit calls
		// mjsi.hideSecondarySplash.
		mjsi = new myJsInterface(this);
		mWebView.addJavascriptInterface(mjsi, "Android");
		BillingInternal.bind(MainActivity.this, mWebView, logMessages);
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		Log.d("DVH","WebView init done");

		Log.d("DVH","TTS init");
		try {
			TextToSpeech.OnInitListener listener;
			listener = new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(final int status) {
					Log.d("DVH", "TTS onInit status " + status);
					if (status == TextToSpeech.SUCCESS) {
						Log.d("DVH", "TTS success");
						// The lock makes each flag write and check atomic, so the later of onInit
						// and initJsDone sees both flags set and starts the greeting.
						synchronized (MainActivity.this) {
							initTts = true;
							if (initJs && initTts) {
								doFirstUtterance();
								mjsi.hideSecondarySplash();
							} else {
								Log.d("DVH", "TTS is waiting for JS");
							}
						}
					} else {
						Log.d("DVH", "TTS Initilization Failed!");
						// On failure the splash is still hidden, so the page is shown without
						// speech.
						showToast("TextToSpeech not available!");
						mjsi.hideSecondarySplash();
					}
				}
			};
			// Requests a specific TTS engine package rather than the system default.
			tts = new TextToSpeech(this, listener, "com.google.android.tts");
		} catch (Exception e) {
			showToast(e.getMessage());
		}
		Log.d("DVH","TTS init done");

		// The recognition language is fixed here and cannot be changed later from the page.
		internalSpeechRecognitionInitCode("en-001");

		Log.d("DVH","WebView android.html");
		// Loaded last, after the bridge object is registered, so the page finds Android when it
		// runs.
		mWebView.loadUrl("file:///android_asset/android.html");
	}

	/**
	 * Attaches the progress listener before the first speak, so the greeting's onStart sees
	 * utteringNumber 1. Then it selects the cached voice and pitch and queues the greeting, using
	 * its text as the utterance id.
	 */
	public void doFirstUtterance() {
		Log.d("DVH", "doFirstUtterance()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					tts.setOnUtteranceProgressListener(utteranceProgressListener);
					cacheVoice("en-us-x-tpd-local");
					tts.setPitch(PITCH);
					tts.speak("Hi there!", TextToSpeech.QUEUE_ADD, null, "Hi there!");
				} catch (Exception e) {
					Log.e("DVH", e.getMessage());
					showToast(e.getMessage());
				}
			}
		});
	}

	public class myJsInterface {
		private Context con;
		private boolean fullscreenIndicator = false;
		public myJsInterface(Context c) {
			con = c;
		}

		/**
		 * Set on the UI thread after the layout listener is registered; fullscreenFix checks it to
		 * avoid registering the listener again.
		 */
		boolean fullscreenFixed = false;

		@JavascriptInterface
		public void reload() {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mWebView.loadUrl("file:///android_asset/android.html");
						} catch (Exception e) {
							showToast(e.getMessage());
						}
					}
				});
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		}

		@JavascriptInterface
		public void fullscreenFix() {
			if (fullscreenFixed) {
				return;
			}
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							thisActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									try {
										// pad the frame by the part of the screen hidden below the visible area (e.g. navigation bar)
										Rect r = new Rect();
										MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
										Log.d("DVH", "r.top=" + r.top + " r.bottom=" + r.bottom + " r.left=" + r.left + " r.right=" + r.right);
										FrameLayout frame = MainActivity.this.findViewById(R.id.frame);
										int height = frame.getContext().getResources().getDisplayMetrics().heightPixels;
										Log.d("DVH", "height=" + height);
										int diff = height - r.bottom;
										Log.d("DVH", "diff=" + diff);
										if (diff == 0) {
											if (frame.getPaddingBottom() != 0) {
												frame.setPadding(0, 0, 0, 0);
											}
										} else {
											if (frame.getPaddingBottom() != diff) {
												frame.setPadding(0, 0, 0, diff);
											}
										}
									} catch (Exception e) {
										Log.e("DVH", e.getMessage());
									}
								}
							});
							fullscreenFixed = true;
						} catch (Exception e) {
							showToast(e.getMessage());
						}
					}
				});
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		}

		@JavascriptInterface
		public void fullscreen(final boolean aFullScreen) {
			fullscreenFix();
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (aFullScreen) {
							fullscreenIndicator = true;
							thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} else {
							fullscreenIndicator = false;
							thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					}
				});
			} catch (Exception e) {
				Log.e("DVH", e.getMessage());
			}
		}

		@JavascriptInterface
		public void voicePitch(final float pitch) {
			PITCH = pitch;
		}

		@JavascriptInterface
		public boolean isConnectedWifi(){
			try {
				ConnectivityManager connManager = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getActiveNetworkInfo();
				if (mWifi == null) return false;
				if (mWifi.isConnected()) {
					if (mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
						return true;
					}
				}
			} catch(Exception e) {
				Log.e("DVH", e.getMessage());
			}
			return false;
		}

		@JavascriptInterface
		public boolean isConnectedMobile(){
			try {
				ConnectivityManager connManager = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mMobile = connManager.getActiveNetworkInfo();
				if (mMobile == null) return false;
				if (mMobile.isConnected()) {
					if (mMobile.getType() == ConnectivityManager.TYPE_MOBILE) {
						return true;
					}
				}
			} catch(Exception e) {
				Log.e("DVH", e.getMessage());
			}
			return false;
		}

		/**
		 * Works like the outer escapeJsArgument, but also drops +, *, / and apostrophes.
		 */
		String escapeJsArgument(String s) {
			s = s.replace("\\", "\\\\").replace("\n", "\\n");
			String r = "";
			for(char c : s.toCharArray()) {
				if ((Character.isLetter(c)) || (Character.isDigit(c)) || (Character.isSpaceChar(c)) || (c == '-') || (c == '_') || (c == '\\') || (c == ',') || (c == '.') || (c == '?') || (c == '!')) {
					r += c;
				}
			}
			return r;
		}

		@JavascriptInterface
		public void showToast(final String msg) {
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(con, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		@JavascriptInterface
		public void loadUrl(final String url) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} else if (url.startsWith("file:///android_asset/")) {
								mWebView.loadUrl(url);
							} else {
								showToast("Unsupported protocol: "+url);
							}
						} catch (Exception e) {
							showToast(e.getMessage());
						}
					}
				});
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		}

		@JavascriptInterface
		public void internalSpeech(final String arg) {
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						tts.setPitch(PITCH);
						tts.speak(arg, TextToSpeech.QUEUE_ADD, null, arg);
					} catch (Exception e) {
						showToast(e.getMessage());
					}
				}
			});
		}

		@JavascriptInterface
		public void internalSpeechRecognitionStart() {
			Log.d("DVH", "internalSpeechRecognitionStart");
			if (uttering) {
				Log.w("DVH", "Tried to start recognition during utterance");
				return;
			}
			if (recognizing) {
				Log.w("DVH", "Tried to start recognition during recognition");
				return;
			}
			requestMicPermissionIfNeeded();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mSpeechRecognizer == null) {
							showToast("Speech recognition not ready, wait please...");
							return;
						}
						mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
					} catch (Exception e) {
						showToast(e.getMessage());
					}
				}
			});
		}

		@JavascriptInterface
		public void setBack(String js) {
			back = js;
		}

		@JavascriptInterface
		public String consoleData() {
			synchronized (logMessages) {
				String s = TextUtils.join("\n", logMessages);
				logMessages.clear();
				return s;
			}
		}

		@JavascriptInterface
		public void internalSpeechRecognitionCancel() {
			Log.d("DVH", "internalSpeechRecognitionCancel");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mSpeechRecognizer != null) {
							mSpeechRecognizer.cancel();
							recognizing = false;
						}
					} catch (Exception e) {
						showToast(e.getMessage());
					}
				}
			});
		}

		@JavascriptInterface
		public void requestMicPermissionIfNeeded() {
			Log.d("DVH", "requestMicPermissionIfNeeded");
			// Here, thisActivity is the current activity
			if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// Permission is not granted
				Log.d("DVH", "Requesting record audio permissions");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mWebView.evaluateJavascript("if (Android.onRequestingMicPermission) { Android.onRequestingMicPermission(); }", null);
						} catch (Exception e) {
							showToast(e.getMessage());
						}
					}
				});

				ActivityCompat.requestPermissions(thisActivity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			}
			Log.d("DVH", "requestMicPermissionIfNeeded done");
		}

		@JavascriptInterface
		public void initJsDone() {
			synchronized (MainActivity.this) {
				initJs = true;
				if (initJs && initTts) {
					doFirstUtterance();
					hideSecondarySplash();
				} else {
					Log.d("DVH", "JS is waiting for TTS");
				}
			}
		}

		@JavascriptInterface
		public void hideSecondarySplash() {
			Log.d("DVH", "hideSecondarySplash");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						ImageView imageView = findViewById(R.id.imageView);
						ProgressBar progressBar = findViewById(R.id.progressBar);
						Log.d("DVH", "hiding imageView and progress bar");
						try { imageView.setVisibility(View.GONE); progressBar.setVisibility(View.GONE);
						} catch (Exception e) { Log.e("DVH", e.getMessage()); }
						Log.d("DVH", "showing webview");
						try { mWebView.setVisibility(View.VISIBLE);
						} catch (Exception e) { Log.e("DVH", e.getMessage()); }
					} catch (Exception e) { Log.e("DVH", "hideSecondarySplash "+e.getMessage()); exceptionSend(e.getMessage()); }
				}
			});
		}

		@JavascriptInterface
		public boolean isReal() {
			return true;
		}
	}

	/**
	 * Created in onCreate; used by the TTS init listener and by recognition error handling.
	 */
	myJsInterface mjsi = null;

	/**
	 * These callbacks call the WebView directly without posting to the UI thread.
	 */
	protected class SpeechRecognitionListener implements RecognitionListener {

		@Override
		public void onReadyForSpeech(Bundle params)
		{
			recognizing = true;
			Log.d("DVH", "SRL onReadyForSpeech, calling internalSpeechRecognitionStartCallback()");
			mWebView.evaluateJavascript("if (Android.onSpeechRecognitionStart) { Android.onSpeechRecognitionStart(); }", null);
		}
		@Override
		public void onBeginningOfSpeech()
		{
			recognizing = true;
			Log.d("DVH", "SRL onBeginingOfSpeech");
		}
		@Override
		public void onRmsChanged(float rmsdB) { }
		@Override
		public void onBufferReceived(byte[] buffer)
		{ }
		@Override
		public void onEndOfSpeech()
		{
			recognizing = false;
			Log.d("DVH", "SRL onEndOfSpeech");
			mWebView.evaluateJavascript("if (Android.onSpeechRecognitionEnd) { Android.onSpeechRecognitionEnd(); }", null);
		}
		@Override
		public void onError(int errorCode)
		{
			recognizing = false;
			String s = errorCode+"";
			// Maps codes to names for the log only; unknown codes are logged as their number.
			switch(errorCode) {
				case SpeechRecognizer.ERROR_AUDIO: s = "ERROR_AUDIO"; break; // Other audio problem
				case SpeechRecognizer.ERROR_CLIENT: s = "ERROR_CLIENT"; break; // Other client side error
				case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: s = "ERROR_INSUFFICIENT_PERMISSIONS"; break; // Insufficient permissions
				case SpeechRecognizer.ERROR_NETWORK: s = "ERROR_NETWORK"; break; // Other network related errors.
				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: s = "ERROR_NETWORK_TIMEOUT"; break; // Network operation timed out.
				case SpeechRecognizer.ERROR_NO_MATCH: s = "ERROR_NO_MATCH"; break; // No recognition result matched.
				case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: s = "ERROR_RECOGNIZER_BUSY"; break; // RecognitionService busy.
				case SpeechRecognizer.ERROR_SERVER: s = "ERROR_SERVER"; break; // Server sends error status.
				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: s = "ERROR_SPEECH_TIMEOUT"; break; // No speech input
			}
			Log.d("DVH", "SRL onError "+errorCode+" "+s);
			// Timeout and no-match tell the page, then cancel, which also clears recognizing.
			// Server and network errors get their own page handler. A missing permission shows a
			// toast at most once per second. Any other error is only logged.
			if ((errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) || (errorCode == SpeechRecognizer.ERROR_NO_MATCH)) {
				mWebView.evaluateJavascript("if (Android.onRecognitionSpeechTimeout) { Android.onRecognitionSpeechTimeout(); }", null);
				mjsi.internalSpeechRecognitionCancel();
			} else if ((errorCode == SpeechRecognizer.ERROR_SERVER) || (errorCode == SpeechRecognizer.ERROR_NETWORK)) {
				mWebView.evaluateJavascript("if (Android.onRecognitionNetworkError) { Android.onRecognitionNetworkError(); }", null);
			} else if ((errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)) {
				// Math.abs also lets the toast through if the clock moves backwards. Example:
				// errors at 0 ms and 500 ms after a toast give one toast, and another error at
				// 1200 ms toasts again.
				if (Math.abs(System.currentTimeMillis() - micPermissionToastTime) > 1000) {
					micPermissionToastTime = System.currentTimeMillis();
					showToast("You must allow microphone in options!");
					return;
				}
			}
		}
		@Override
		public void onResults(Bundle results)
		{
			recognizing = false;
			Log.d("DVH", "SRL onResults");
			// Takes the top-ranked hypothesis at index 0.
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			Log.d("DVH", matches.toString());
			speechRecognitionData = matches.get(0);
			// The same text within 1000 ms of the last delivered result is dropped, and the time
			// is updated only on delivery. Example: "hello" delivered at 10000 ms, then "hello" at
			// 10600 ms is skipped, and "hello" at 11100 ms is delivered.
			if ((System.currentTimeMillis() - slr_on_result_time)<1000) {
				if (speechRecognitionData.equals(speechRecognitionDataOld)) {
					Log.d("DVH", "Skipping duplicate SLR onResult within 1s, see issue #152628934");
					return;
				}
			}
			slr_on_result_time = System.currentTimeMillis();
			mWebView.evaluateJavascript("if (Android.onSpeechRecognitionData) { Android.onSpeechRecognitionData(\""+ escapeJsArgument(speechRecognitionData) +"\"); }", null);
			speechRecognitionDataOld = speechRecognitionData;
		}
		@Override
		public void onPartialResults(Bundle partialResults)
		{ Log.d("DVH", "SRL onPartialResults"); }
		@Override
		public void onEvent(int eventType, Bundle params)
		{ Log.d("DVH", "SRL onEvent "+eventType); }
	}

	/**
	 * If the secure setting names no recognition service, starts the system recognizer prompt and
	 * leaves mSpeechRecognizer null. Otherwise it creates the recognizer and a free-form intent
	 * for the given language and attaches the listener. Any failure is only logged.
	 */
	private void internalSpeechRecognitionInitCode(String language) {
		try {
			String recognitionService = Settings.Secure.getString(thisActivity.getContentResolver(), "voice_recognition_service");
			Log.d("DVH", "voice_recognition_service is " + recognitionService);
			if ((recognitionService == null) || (TextUtils.isEmpty(recognitionService))) {
				showToast("Please choose \"Voice recognition service\" in your android settings");
				Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please choose Voice recognition service");
				startActivityForResult(i, REQUEST_SPEECH_RECOGNIZER);
			} else {
				mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.thisActivity);
				mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.thisActivity.getPackageName());
				mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
				SpeechRecognitionListener listener = new SpeechRecognitionListener();
				mSpeechRecognizer.setRecognitionListener(listener);
				Log.d("DVH", "setRecognitionListener called!");
			}
		} catch (Exception e) {
			Log.e("DVH", "Cannot init TTS: " + e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DVH", "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
	}

	@Override
	public void onBackPressed() {
		if (!back.isEmpty()) {
			if(back.startsWith("js:")) {
				mWebView.evaluateJavascript(back.substring(3), null);
			} else if ((back.startsWith("http://")) || (back.startsWith("https://"))) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
			} else {
				mWebView.loadUrl(back);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			tts.shutdown();
		}
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.destroy();
		}
		super.onDestroy();
	}
}
