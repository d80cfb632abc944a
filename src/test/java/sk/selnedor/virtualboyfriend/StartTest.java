/*
 * Starts MainActivity through Robolectric's full lifecycle and checks what it sets up: the WebView
 * with JavaScript and DOM storage, its two JavaScript interfaces, text-to-speech and speech
 * recognition. Readiness needs both the page's initJsDone and a successful TTS init, in either
 * order. Only then is the splash hidden and the greeting spoken, while a TTS failure shows the
 * page without speaking. The static helpers here are shared with the other test classes.
 */
package sk.selnedor.virtualboyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;

/** MainActivity starts as Android starts it, and shows the page once both the page and TTS are ready. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity start(boolean recognitionService) {
        // The secure setting is written before the activity is built, so it is in place during
        // setup; an empty value means no service. setup() drives the activity through create,
        // start and resume until it is visible.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "voice_recognition_service", recognitionService ? "com.example.recognizer/.Service" : "");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startBindsThePageAndSetsUpSpeech() throws Exception {
        MainActivity activity = start(true);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);

        assertEquals("file:///android_asset/android.html", page.getLastLoadedUrl());
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token.
        try (Scanner html = new Scanner(activity.getAssets().open("android.html")).useDelimiter("\\A")) {
            assertTrue(html.next().contains("Android.initJsDone();"));
        }
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(page.getJavascriptInterface("Android") instanceof MainActivity.myJsInterface);
        assertNotNull(page.getJavascriptInterface("BillingInternal"));
        // Reads TextToSpeech's private requested-engine field to check which engine package the
        // activity asked for.
        assertEquals("com.google.android.tts", ReflectionHelpers.getField(activity.tts, "mRequestedEngine"));
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The WebView stays invisible until both readiness signals have arrived.
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void startWithoutRecognitionServiceAsksToChooseOne() {
        MainActivity activity = start(false);
        assertEquals("Please choose \"Voice recognition service\" in your android settings", ShadowToast.getTextOfLatestToast());
        // Without a service, the activity starts a speech recognition intent for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, chooser.getAction());
    }

    static MainActivity.myJsInterface page(MainActivity activity) {
        return (MainActivity.myJsInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
    }

    /** The pitch the engine will speak at, as TextToSpeech keeps it for the next utterance. */
    static float pitch(TextToSpeech tts) {
        // Reads the pitch from the params bundle that TextToSpeech keeps, where it is stored as an
        // int percentage; dividing by 100 restores the float, so callers compare with a tolerance.
        return ReflectionHelpers.<android.os.Bundle>getField(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_PITCH) / 100f;
    }

    static void assertSplashHidden(MainActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
    }

    @Test
    public void readyWhenThePageAndThenSpeechAreReady() {
        // The voice is registered before start, so it is available when TTS becomes ready.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-tpd-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        MainActivity activity = start(true);
        // The page being ready alone neither speaks nor hides the splash.
        page(activity).initJsDone();
        assertNull(shadowOf(activity.tts).getLastSpokenText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        // TTS success completes readiness: the splash is hidden and the greeting is spoken once,
        // at pitch 1.3, with the registered voice.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertSplashHidden(activity);
        assertEquals(Collections.singletonList("Hi there!"), shadowOf(activity.tts).getSpokenTextList());
        assertEquals(1.3f, pitch(activity.tts), 0.001f);
        assertEquals("en-us-x-tpd-local", shadowOf(activity.tts).getCurrentVoice().getName());
    }

    @Test
    public void readyWhenSpeechAndThenThePageAreReady() {
        MainActivity activity = start(true);
        // The reverse order gives the same result, so neither signal has to come first.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(shadowOf(activity.tts).getLastSpokenText());
        page(activity).initJsDone();
        assertSplashHidden(activity);
        assertEquals("Hi there!", shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void speechFailureShowsThePageWithAToast() {
        MainActivity activity = start(true);
        // Idling the looper lets the toast show. The page is still revealed, but nothing is
        // spoken.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TextToSpeech not available!", ShadowToast.getTextOfLatestToast());
        assertSplashHidden(activity);
        assertNull(shadowOf(activity.tts).getLastSpokenText());
    }
}
