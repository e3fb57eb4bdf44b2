/*
 * Checks how MainActivity starts, how banner view pages map onto pager pages, and what happens
 * when the screen turns while pages are still loading. The first test covers the saved pre-roll
 * cache reaching the first request, the five page classes and Listen being made visible. The last
 * test recreates the activity before answers arrive, then checks that the late answers break
 * nothing and that On Demand sits in the current container.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnListenWithItsFivePagesAndTheSavedPrerollCache() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userCaches", Context.MODE_PRIVATE).edit()
                .putString("prerollCache", "[2]").commit();

        MainActivity activity = startApp();

        // %5B and %5D are the URL encoding of the brackets, so the saved "[2]" was sent as is.
        assertTrue(requests("app_live_player_display_v3.php").get(0).endsWith("&pre_roll_cache=%5B2%5D"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        Class<?>[] pages = {Listen.class, OnDemandContainer.class, News.class, Hosts.class, StationMap.class};
        for (int position = 0; position < pages.length; position++) {
            assertEquals(pages[position], page(activity, position).getClass());
            // With an offscreen limit of 4, all five pages are added at once.
            assertTrue(page(activity, position).isAdded());
        }
        // Holds only because PagesAdapter delays the primary call until the first page is added.
        assertTrue(page(activity, 0).getUserVisibleHint());
        assertTrue(screenViews().contains("Listen - Android"));
    }

    @Test
    public void bannerViewPagesMapToThePagerPages() {
        GetBannerAdTask.BannerAdHolder holder = new GetBannerAdTask.BannerAdHolder();
        // Gives the pager page for each view_page from 0 to 12; for example, view_page 7 gives
        // page 3, the hosts.
        int[] pagerPage = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 0};
        for (int viewPage = 0; viewPage < pagerPage.length; viewPage++) {
            assertEquals("view_page " + viewPage, pagerPage[viewPage], holder.GetViewPage(viewPage));
        }
    }

    @Test
    public void turningTheScreenWhilePagesLoadKeepsOnDemandAndTheirLateAnswersAreHarmless() throws Exception {
        // setup builds a running activity, and recreate tears it down and rebuilds it, as turning
        // the screen does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // News, the station map and Listen shown in turn, the screen turned each time before the page's banner comes
        for (int position : new int[] {2, 4, 0}) {
            ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(position);
            // Each recreate comes before that page's answers, so those answers reach fragments
            // that are already gone.
            controller.recreate();
        }
        final MainActivity activity = controller.get();
        final WebView player = (WebView) activity.findViewById(R.id.listen_frag_webview);
        // Four player requests: one for the first activity and one for each of the three
        // recreations.
        idleUntil("the answers", () -> ((Listen) page(activity, 0)).listenBannerAd != null
                && requests("app_live_player_display_v3.php").size() == 4 && shadowOf(player).getLastLoadDataWithBaseURL() != null);
        // Leaves time for the remaining late answers and runs them; an exception from any of them
        // would fail the test.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // The last position set, 0, survives the recreations.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        View onDemandContainer = activity.findViewById(R.id.on_demand_fragment_container);
        assertNotNull(onDemandContainer);
        // The step must sit in the current activity's container, not in one left from a destroyed
        // activity.
        assertSame(onDemandContainer, step(activity).getView().getParent());
    }
}
