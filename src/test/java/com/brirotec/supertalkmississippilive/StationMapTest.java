/*
 * Checks the station map flow: the fifth pager page lists three stations, and tapping the second
 * opens MapDetailActivity with its name and coordinates. Tapping the address there then starts a
 * geo: VIEW intent.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StationMapTest extends AppTest {

    @Test
    public void stationsListAndATapOpensTheStationWhoseAddressOpensTheMapApp() throws Exception {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        final StationMap stationMap = (StationMap) page(activity, 4);
        // The list fills later, so the assertions wait until the adapter holds exactly three
        // stations.
        idleUntil("the stations", () -> stationMap.mapJSONAdapter.getCount() == 3);
        assertTrue(screenViews().contains("Station Map - Android"));

        // Position 1 is the second station. Robolectric records the started activity instead of
        // launching it, so the detail screen is built by hand from the captured intent.
        stationMap.mapListView.performItemClick(null, 1, 1);
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, detailIntent).setup().get();
        assertEquals("Tupelo 95.9", ((TextView) detail.findViewById(R.id.map_detail_name)).getText().toString());
        assertEquals("34.2576,-88.7034", ((TextView) detail.findViewById(R.id.map_detail_coordinates)).getText().toString());

        detail.findViewById(R.id.map_detail_address).performClick();
        Intent mapIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapIntent.getAction());
        // The q parameter is the address percent-encoded, with spaces as %20 and the comma as %2C.
        assertEquals("geo:34.2576,-88.7034?q=200%20Main%20St%2C%20Tupelo%2C%20MS", mapIntent.getDataString());
    }
}
