/*
 * Drives MainActivity's `Android` JavaScript interface directly from Java, as the page would, and
 * checks the side effects through Robolectric shadows. The side effects checked are the scripts
 * evaluated back into the WebView, spoken text, permission requests, toasts, started intents and
 * window state. Each test gets a fresh activity from StartTest.start(true), which configures a
 * recognition service, and gets the interface object from StartTest.page. lastJs idles the main
 * looper before reading, so queued work has run; URL checks read the shadow directly.
 */
package sk.selnedor.virtualboyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.selnedor.virtualboyfriend.StartTest.page;
import static sk.selnedor.virtualboyfriend.StartTest.pitch;
import static sk.selnedor.virtualboyfriend.StartTest.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The page calls MainActivity's `Android` interface. */
@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts a fresh activity
     * and no state carries over between tests.
     */
    private final MainActivity activity = start(true);
    private final MainActivity.myJsInterface android = page(activity);

    /**
     * Completes both startup conditions, page first and then a successful TTS init. StartTest
     * shows that the activity needs both before it speaks and hides the splash. Tests that speak
     * or track utterances call this first.
     */
    private void ready() {
        android.initJsDone();
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private String lastJs() {
        // Runs pending main-looper tasks so that any script the activity queued has been
        // evaluated; the result is null if nothing has been evaluated yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.mWebView).getLastEvaluatedJavascript();
    }

    private String lastUrl() {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void speakAtThePitchAndReportUtterances() {
        ready();
        // Every page hook is wrapped in an existence check, so a page that lacks the handler does
        // not throw.
        assertEquals("if (Android.onFirstUtterance) { Android.onFirstUtterance(); }", lastJs());

        android.voicePitch(0.8f);
        // The engine gets the text unchanged, but the copy reported to the page has its newline
        // escaped and the angle brackets stripped, so "<b>" arrives as "b".
        android.internalSpeech("How are you?\n<b>");
        assertEquals("How are you?\n<b>", shadowOf(activity.tts).getLastSpokenText());
        // pitch reads the value back from TextToSpeech's stored params, so a small tolerance is
        // used.
        assertEquals(0.8f, pitch(activity.tts), 0.001f);
        assertEquals("if (Android.onUtterance) { Android.onUtterance(\"How are you?\\nb\"); }", lastJs());
    }

    private ShadowSpeechRecognizer recognizer() {
        // Re-read on every call rather than cached, so it always refers to the most recently
        // created recognizer.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        // A single recognition candidate under RESULTS_RECOGNITION, the key the onResults handler
        // reads.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    public void listenAsksForTheMicrophoneAndReportsWhatItHears() {
        // RECORD_AUDIO is not granted here, so starting first evaluates the page hook and requests
        // the permission, and a recognizer intent with the language extra is still issued.
        android.internalSpeechRecognitionStart();
        assertEquals("if (Android.onRequestingMicPermission) { Android.onRequestingMicPermission(); }", lastJs());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("en-001", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals("if (Android.onSpeechRecognitionStart) { Android.onSpeechRecognitionStart(); }", lastJs());
        recognizer().triggerOnResults(results("I love you"));
        assertEquals("if (Android.onSpeechRecognitionData) { Android.onSpeechRecognitionData(\"I love you\"); }", lastJs());
        recognizer().triggerOnEndOfSpeech();
        assertEquals("if (Android.onSpeechRecognitionEnd) { Android.onSpeechRecognitionEnd(); }", lastJs());
        // Identical text arriving right after evaluates nothing new; "Bye" differs and is
        // delivered.
        recognizer().triggerOnResults(results("I love you"));
        assertEquals("a repeat within a second is skipped",
                "if (Android.onSpeechRecognitionEnd) { Android.onSpeechRecognitionEnd(); }", lastJs());
        recognizer().triggerOnResults(results("Bye"));
        assertEquals("if (Android.onSpeechRecognitionData) { Android.onSpeechRecognitionData(\"Bye\"); }", lastJs());
    }

    @Test
    public void listenIsRefusedWhileSpeakingOrListeningUntilCancelled() {
        ready();
        String asksForMicrophone = "if (Android.onRequestingMicPermission) { Android.onRequestingMicPermission(); }";
        // Drains the first-utterance script queued by ready(), so later comparisons see only what
        // the start calls produce.
        lastJs();
        UtteranceProgressListener engine = shadowOf(activity.tts).getUtteranceProgressListener();
        // Between onStart and onDone the activity counts as speaking.
        engine.onStart("Hello");
        android.internalSpeechRecognitionStart();
        // No permission request was made at all, which shows that the start call returned early.
        assertNull("refused while speaking", shadowOf(activity).getLastRequestedPermission());
        engine.onDone("Hello");
        android.internalSpeechRecognitionStart();
        assertEquals(asksForMicrophone, lastJs());

        recognizer().triggerOnReadyForSpeech(new Bundle());
        // While the recognizer is ready for speech, a second start evaluates nothing and the start
        // hook stays as the last script. Cancelling clears that state, so the following start goes
        // through again.
        android.internalSpeechRecognitionStart();
        assertEquals("refused while listening",
                "if (Android.onSpeechRecognitionStart) { Android.onSpeechRecognitionStart(); }", lastJs());
        android.internalSpeechRecognitionCancel();
        android.internalSpeechRecognitionStart();
        assertEquals(asksForMicrophone, lastJs());
    }

    @Test
    public void listenWithTheMicrophoneAllowedAndRecognizerErrors() {
        // With the permission granted up front, no request is made and the recognizer starts
        // straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        android.internalSpeechRecognitionStart();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(recognizer().getLastRecognizerIntent());

        recognizer().triggerOnReadyForSpeech(new Bundle());
        // Timeout and network errors each map to their own page hook. Insufficient permissions
        // raises a toast instead, which is why the looper is idled explicitly here.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals("if (Android.onRecognitionSpeechTimeout) { Android.onRecognitionSpeechTimeout(); }", lastJs());
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("if (Android.onRecognitionNetworkError) { Android.onRecognitionNetworkError(); }", lastJs());
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You must allow microphone in options!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenWithoutRecognizerShowsAToast() {
        // An empty recognition-service setting means no recognizer is available, so starting to
        // listen only toasts.
        MainActivity noService = start(false);
        page(noService).internalSpeechRecognitionStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speech recognition not ready, wait please...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigateLoadsSupportedUrlsAndHandlesBack() {
        // A remote URL is not loaded into the WebView; it fires an ACTION_VIEW intent and the
        // WebView stays on the local asset page.
        android.loadUrl("https://example.com/");
        assertEquals("https://example.com/", browsed());
        assertEquals("file:///android_asset/android.html", lastUrl());
        android.loadUrl("file:///android_asset/android.html#menu");
        assertEquals("file:///android_asset/android.html#menu", lastUrl());
        // A scheme that is not accepted leaves the current page in place and toasts. reload then
        // returns to the asset page without the fragment.
        android.loadUrl("ftp://example.com/");
        assertEquals("file:///android_asset/android.html#menu", lastUrl());
        assertEquals("Unsupported protocol: ftp://example.com/", ShadowToast.getTextOfLatestToast());
        android.reload();
        assertEquals("file:///android_asset/android.html", lastUrl());

        // setBack chooses what the back key does by the form of the value. A js: prefix evaluates
        // the rest as script, remote URLs open externally, local ones load in the WebView, and an
        // empty value lets back finish the activity.
        android.setBack("js:Game.back();");
        pressBack();
        assertEquals("Game.back();", lastJs());
        android.setBack("http://example.com/back");
        pressBack();
        assertEquals("http://example.com/back", browsed());
        android.setBack("file:///android_asset/android.html#menu");
        pressBack();
        assertEquals("file:///android_asset/android.html#menu", lastUrl());
        assertFalse(activity.isFinishing());
        android.setBack("");
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /** Remote pages open in the browser, where the page's interfaces don't reach. */
    private String browsed() {
        // Pops the next started activity; if none was started this throws a NullPointerException
        // and fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private void pressBack() {
        // Sends a full down-and-up pair, as a real key press does, so the activity sees whichever
        // edge it handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void fullScreenSetsTheFlagAndPadsTheHiddenPart() {
        // The looper is idled before the window flags are read, so a change posted to the UI
        // thread has been applied.
        android.fullscreen(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The display is shrunk to 48 pixels below the metrics height and a global layout is
        // dispatched. The activity then pads the frame bottom by the difference, 48, and restoring
        // the height brings the padding back to 0.
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 48);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(48, activity.findViewById(R.id.frame).getPaddingBottom());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, activity.findViewById(R.id.frame).getPaddingBottom());

        android.fullscreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void networkIsTrueOnlyForAConnectedNetworkOfThatType() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is a connected mobile one, so the mobile check is
        // true before any setup.
        assertTrue(android.isConnectedMobile());
        assertFalse(android.isConnectedWifi());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(android.isConnectedWifi());
        assertFalse(android.isConnectedMobile());
        // A Wi-Fi network that is disconnected counts as false, and a null active network makes
        // both checks false rather than throwing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(android.isConnectedWifi());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(android.isConnectedWifi());
        assertFalse(android.isConnectedMobile());
    }

    @Test
    public void messagesAndTheConsoleLog() {
        assertTrue(android.isReal());
        android.showToast("Hello there");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello there", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i <= 1000; i++) {
            shadowOf(activity.mWebView).getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage("line " + i, "android.html", 7, ConsoleMessage.MessageLevel.LOG));
        }
        String[] lines = android.consoleData().split("\n");
        assertEquals(1000, lines.length);
        assertEquals("LOG> android.html(7): line 1", lines[0]);
        assertEquals("LOG> android.html(7): line 1000", lines[999]);
        // Reading the log clears it, so an immediate second read is empty.
        assertEquals("", android.consoleData());
    }
}
