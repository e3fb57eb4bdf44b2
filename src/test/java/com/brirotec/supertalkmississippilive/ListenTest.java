package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class ListenTest extends AppTest {

    private final SharedPreferences userCaches = RuntimeEnvironment.getApplication().getSharedPreferences("userCaches", 0);

    @Test
    public void livePageShowsThePlayerWithTheNextPrerollAndKeepsTheCache() throws Exception {
        MainActivity activity = startApp();
        final WebView webView = (WebView) activity.findViewById(R.id.listen_frag_webview);
        idleUntil("the live player", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("id=\"jquery_jplayer_1\" data-pre-roll=\"http://www.stream-host.example/audio/preroll-1.mp3\""));
        assertTrue(loaded.data.contains("live.mp3"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertEquals("[1]", MainActivity.PREROLL_CACHE);
        assertEquals("[1]", userCaches.getString("prerollCache", null));
    }

    @Test
    public void livePageWithEveryPrerollPlayedSavesAnEmptyCache() throws Exception {
        userCaches.edit().putString("prerollCache", "[1,2,3]").commit();

        MainActivity activity = startApp();
        final WebView webView = (WebView) activity.findViewById(R.id.listen_frag_webview);
        idleUntil("the live player", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.startsWith("<div id=\"jquery_jplayer_1\"><audio"));
        assertEquals("[]", MainActivity.PREROLL_CACHE);
        assertEquals("[]", userCaches.getString("prerollCache", null));
    }
}
