/*
 * Hosts the five-page pager and the three-step On Demand flow. onCreate loads the saved pre-roll
 * cache into the static PREROLL_CACHE before building the pager, so the pages' first requests
 * carry it. Steps 2 and 3 arrive through the listener callbacks. Each callback stores the chosen
 * JSON, sets the static ON_DEMAND_STATE and replaces the fragment in on_demand_fragment_container.
 * The new step then reads the choice back through the getters. The static fields are shared with
 * the pages and outlive any one activity.
 */
package com.brirotec.supertalkmississippilive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements OnDemandS2DataPassListener, OnDemandS3DataPassListener {

    /**
     * Holds JSON array text of the pre-rolls already played, "[]" when none. The pages read and
     * update it.
     */
    public static String PREROLL_CACHE = "[]";
    public static String MEDIA_CACHE = "";
    /**
     * Holds 1 for the shows, 2 for a show's recordings and 3 for one recording.
     */
    public static int ON_DEMAND_STATE = 1;
    public static int FIRST_LOAD = 1;

    /**
     * Set before the step fragment is committed, so the fragment finds it through the getter once
     * attached.
     */
    private JSONObject onDemandS2SelectedData;
    private JSONObject onDemandS3SelectedData;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Falls back to "[]" when nothing has been saved yet.
        PREROLL_CACHE = getSharedPreferences("userCaches", MODE_PRIVATE).getString("prerollCache", "[]");

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // keep all five pages alive, so that On Demand stays at its step while another page is shown
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
    }

    public JSONObject getOnDemandS2SelectedData() {
        return onDemandS2SelectedData;
    }

    public JSONObject getOnDemandS3SelectedData() {
        return onDemandS3SelectedData;
    }

    @Override
    public void onDemandS2DataPassed(JSONObject jo) {
        onDemandS2SelectedData = jo;
        // The state changes at once, while the fragment swap only happens when the main looper
        // runs the transaction.
        ON_DEMAND_STATE = 2;
        showOnDemandStep(new OnDemandS2Fragment());
    }

    @Override
    public void onDemandS3DataPassed(JSONObject data) {
        onDemandS3SelectedData = data;
        ON_DEMAND_STATE = 3;
        showOnDemandStep(new OnDemandS3Fragment());
    }

    private void showOnDemandStep(Fragment step) {
        // commit is asynchronous, so the new step appears only on a later pass of the main looper.
        // replace removes whatever step the container held.
        getSupportFragmentManager().beginTransaction().replace(R.id.on_demand_fragment_container, step).commit();
    }

    /**
     * FragmentPagerAdapter calls getItem once per position and later finds the same fragment by
     * its tag, so each page is created only once.
     */
    private class PagesAdapter extends FragmentPagerAdapter {

        private Object pendingPrimaryItem;
        private int pendingPosition;

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position of 4 or more falls to the default and gets the station map. getCount
            // limits the positions to 0 to 4.
            switch (position) {
                case 0:
                    return new Listen();
                case 1:
                    return new OnDemandContainer();
                case 2:
                    return new News();
                case 3:
                    return new Hosts();
                default:
                    return new StationMap();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page_titles array needs at least five entries, one for each position.
            return getResources().getStringArray(R.array.page_titles)[position];
        }

        // The pager names its first page primary before finishUpdate adds it, and the pages'
        // setUserVisibleHint(true) needs their activity: a page not yet added is made primary once it is.
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (((Fragment) object).isAdded()) {
                super.setPrimaryItem(container, position, object);
            } else {
                // Only the latest pending page is kept; a later call replaces it.
                pendingPrimaryItem = object;
                pendingPosition = position;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // The parent's finishUpdate commits the pager's transaction, which adds the fragments.
            // Only after that can the pending page take the primary role.
            super.finishUpdate(container);
            if (pendingPrimaryItem != null) {
                Object object = pendingPrimaryItem;
                // Cleared before the call, so the page is made primary once.
                pendingPrimaryItem = null;
                super.setPrimaryItem(container, pendingPosition, object);
            }
        }
    }
}
