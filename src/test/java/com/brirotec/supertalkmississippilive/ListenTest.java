/*
 * Checks the Listen page. The live player's HTML names the next unplayed pre-roll, and the cache
 * of played pre-rolls is updated both in MainActivity.PREROLL_CACHE and in the "userCaches"
 * preferences. When every pre-roll has been played, the player comes without one and the cache
 * starts over. The three show buttons open their show's recordings on On Demand, and "view all"
 * goes back to the shows.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class ListenTest extends AppTest {

    /**
     * Uses the same preferences file and key that MainActivity reads at start.
     */
    private final SharedPreferences userCaches = RuntimeEnvironment.getApplication().getSharedPreferences("userCaches", Context.MODE_PRIVATE);

    @Test
    public void livePageShowsThePlayerWithTheNextPrerollAndKeepsTheCache() throws Exception {
        MainActivity activity = startApp();
        final WebView webView = (WebView) activity.findViewById(R.id.listen_frag_webview);
        idleUntil("the live player", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        // With nothing saved the cache is "[]", so pre-roll 1 is played and "[1]" is kept.
        assertTrue(loaded.data.contains("id=\"jquery_jplayer_1\" data-pre-roll=\"http://www.stream-host.example/audio/preroll-1.mp3\""));
        assertTrue(loaded.data.contains("live.mp3"));
        // The "Android" interface lets the player's script call back into the app.
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertEquals("[1]", MainActivity.PREROLL_CACHE);
        assertEquals("[1]", userCaches.getString("prerollCache", null));
    }

    @Test
    public void livePageWithEveryPrerollPlayedSavesAnEmptyCache() throws Exception {
        // Committed synchronously before the app starts, so onCreate reads it.
        userCaches.edit().putString("prerollCache", "[1,2,3]").commit();

        MainActivity activity = startApp();
        final WebView webView = (WebView) activity.findViewById(R.id.listen_frag_webview);
        idleUntil("the live player", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        // The player begins straight with its audio element, with no data-pre-roll attribute.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.startsWith("<div id=\"jquery_jplayer_1\"><audio"));
        // The cache is emptied so the next start plays pre-roll 1 again.
        assertEquals("[]", MainActivity.PREROLL_CACHE);
        assertEquals("[]", userCaches.getString("prerollCache", null));
    }

    @Test
    public void showButtonsOpenTheirShowsRecordingsOnOnDemandAndViewAllOpensTheShows() throws Exception {
        final MainActivity activity = startApp();
        View listen = ((Listen) page(activity, 0)).listen;
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        int[] buttons = {R.id.gallo_icon, R.id.JT_icon, R.id.H2H_icon};
        String[] shows = {"Morning Radio Show", "The Midday Show", "Head to Head"};
        for (int i = 0; i < buttons.length; i++) {
            // Each click moves the pager to On Demand, so the test returns to Listen before the
            // next button.
            pager.setCurrentItem(0);
            listen.findViewById(buttons[i]).performClick();
            final String title = "ON DEMAND | " + shows[i];
            // Show ids 1 to 3 follow the button order; load_count=0 is the first page of
            // recordings.
            final String query = "show_id=" + (i + 1) + "&load_count=0";
            // The step, its request and its title each arrive separately, so the test waits for
            // all three.
            idleUntil(title, () -> step(activity) instanceof OnDemandS2Fragment && !requests(query).isEmpty()
                    && title.equals(((TextView) step(activity).getView().findViewById(R.id.on_demand_s2_text)).getText().toString()));
            assertEquals(1, pager.getCurrentItem());
            assertEquals(2, MainActivity.ON_DEMAND_STATE);
        }

        pager.setCurrentItem(0);
        // Unlike the show buttons, this returns On Demand to its first step, state 1.
        listen.findViewById(R.id.view_all_text).performClick();
        idleUntil("the shows", () -> step(activity) instanceof OnDemand);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, MainActivity.ON_DEMAND_STATE);
    }
}
