/*
 * Moves the pager to the hosts page and checks the HTML loaded into its WebView. The HTML must
 * bring the station font from the app's assets and the hosts heading, and the page must log the
 * screen view "Hosts - Android".
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;

public class HostsTest extends AppTest {

    @Test
    public void hostsPageShowsTheContentInTheStationFont() throws Exception {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        final WebView webView = (WebView) activity.findViewById(R.id.host_frag_webview);
        // The HTML is loaded in the background, so the test waits for it.
        idleUntil("the hosts page", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("src: url('file:///android_asset/fonts/BreeSerif-Regular.otf')"));
        assertTrue(html.contains("<h2>Our hosts</h2>"));
        assertTrue(screenViews().contains("Hosts - Android"));
    }
}
