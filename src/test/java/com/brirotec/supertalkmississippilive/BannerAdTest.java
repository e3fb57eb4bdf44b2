/*
 * Checks the banner ads. Listen's banner shows the ad's own image, and its click is reported with
 * the play id before the pager moves to the ad's view page. On Demand's banner has no view page,
 * so its click opens click_url in the browser. A media ad click is reported against its play. A
 * show's banner with an empty view page also opens its click URL.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BannerAdTest extends AppTest {

    @Test
    public void bannerIsShownAndItsClickReportedThenFollowed() throws Exception {
        final MainActivity activity = startApp();
        final Listen listen = (Listen) page(activity, 0);
        final ImageButton banner = (ImageButton) listen.listen.findViewById(R.id.bannerAdView);
        // the ad's own image (320 x 50), in place of the placeholder
        idleUntil("Listen's banner", () -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 320);

        // Needs listenBannerAd to be loaded, since the report and the page switch come from it.
        banner.performClick();
        // The report is sent in the background, so the test waits for the backend to log it.
        idleUntil("the click report", () -> !requests("app_send_banner_ad_click.php").isEmpty());
        assertEquals("www.station.example/wp-content/plugins/stream_srv/stream_srv_src/app_send_banner_ad_click.php?banner_ad_plays_id="
                + listen.listenBannerAd.bannerAdPlaysId, requests("app_send_banner_ad_click.php").get(0));
        // view_page 7 is the hosts page
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // On Demand's banner has no view page: its click opens click_url in the browser
        final OnDemand onDemand = (OnDemand) activity.getSupportFragmentManager().findFragmentById(R.id.on_demand_fragment_container);
        // The click needs the loaded banner data to know where to go.
        idleUntil("On Demand's banner", () -> onDemand.onDemandBannerAd != null);
        onDemand.onDemand.findViewById(R.id.bannerAdView).performClick();
        // The browser intent is recorded as started rather than run.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.station.example/advertise/", browser.getDataString());
    }

    @Test
    public void mediaAdClickIsReportedAgainstItsPlay() throws Exception {
        MainActivity activity = startApp();
        final int playId = ((Listen) page(activity, 0)).listenBannerAd.bannerAdPlaysId;

        // The task takes the query string naming the play to report.
        new ClickMediaAdTask().execute("banner_ad_plays_id=" + playId);
        idleUntil("the media click report", () -> {
            // The task logs the reply under the tag STMS. A count of 1 media click shows the
            // report landed on this play.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("STMS")) {
                if (item.msg.equals("response: {\"banner_ad_plays_id\":" + playId + ",\"banner_ad_id\":11,\"media_clicks\":1}")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void bannerWithAnEmptyViewPageOpensItsClickUrl() throws Exception {
        final MainActivity activity = startApp();
        // Hands the activity show 2, as Listen's second show button does.
        activity.onDemandS2DataPassed(new JSONObject().put("show_id", "2").put("show_name", "The Midday Show"));
        idleUntil("the show's banner", () -> step(activity) instanceof OnDemandS2Fragment
                && ((OnDemandS2Fragment) step(activity)).onDemandS2BannerAd != null);

        // Clicks in step 2's own view, not in the first step's.
        step(activity).getView().findViewById(R.id.bannerAdView).performClick();
        assertEquals("http://www.station.example/midday-sponsor/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
