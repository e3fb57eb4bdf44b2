package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnListenWithItsFivePagesAndTheSavedPrerollCache() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userCaches", 0).edit()
                .putString("prerollCache", "[2]").commit();

        MainActivity activity = startApp();

        assertTrue(requests("app_live_player_display_v3.php").get(0).endsWith("&pre_roll_cache=%5B2%5D"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        Class<?>[] pages = {Listen.class, OnDemandContainer.class, News.class, Hosts.class, StationMap.class};
        for (int position = 0; position < pages.length; position++) {
            assertEquals(pages[position], page(activity, position).getClass());
            assertTrue(page(activity, position).isAdded());
        }
        assertTrue(page(activity, 0).getUserVisibleHint());
        assertTrue(screenViews().contains("Listen - Android"));
    }

    @Test
    public void bannerViewPagesMapToThePagerPages() {
        GetBannerAdTask.BannerAdHolder holder = new GetBannerAdTask.BannerAdHolder();
        int[] pagerPage = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 0};
        for (int viewPage = 0; viewPage < pagerPage.length; viewPage++) {
            assertEquals("view_page " + viewPage, pagerPage[viewPage], holder.GetViewPage(viewPage));
        }
    }
}
