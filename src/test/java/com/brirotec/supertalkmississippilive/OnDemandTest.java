/*
 * Checks the three On Demand steps. The shows grid refreshes in place, and a tap opens step 2 for
 * that show. Recordings load page by page, with load_count 0 and then 2, refresh from the first
 * page, and a tap opens step 3. Step 3 shows the recording's neighbours and notes, drives its
 * player through javascript URLs, and reads the player's events from intercepted URLs. Next and
 * back move between steps and update ON_DEMAND_STATE, and the pre-roll cache is kept even when a
 * recording is left before its answer.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OnDemandTest extends AppTest {

    /**
     * Each test sets this when it starts the app; text() reads views from it.
     */
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Counts the times the adapter's rows change. */
    private static int[] changes(Adapter adapter) {
        // An array, so the anonymous observer can update the count.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        return changes;
    }

    private static void tap(AdapterView<?> list, int position) {
        // performItemClick needs the row's view, so one is built for that position. The position
        // is also passed as the id, which is what the adapter's getItemId gives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void showsGridRefreshesInPlaceAndATapOpensThatShow() throws Exception {
        activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final OnDemand shows = (OnDemand) step(activity);
        // The grid is loaded in the background, so the test waits for all three shows.
        idleUntil("the shows", () -> shows.onDemandJSONAdapter.getCount() == 3);
        assertTrue(screenViews().contains("OnDemand - Android"));

        // Registered after the first load, so only the refresh counts. A refresh replaces the rows
        // in one updateData call, so it gives one change and 3 rows, where appending would give 6.
        int[] changes = changes(shows.onDemandJSONAdapter);
        shows.onRefresh();
        idleUntil("the refreshed shows", () -> changes[0] == 1);
        assertEquals(3, shows.onDemandJSONAdapter.getCount());

        // Position 2 is the third show, Head to Head.
        tap(shows.onDemandGridView, 2);
        idleUntil("Head to Head's recordings", () -> step(activity) instanceof OnDemandS2Fragment);
        assertEquals("ON DEMAND | Head to Head", text(R.id.on_demand_s2_text));
        assertEquals(2, MainActivity.ON_DEMAND_STATE);
        assertTrue(screenViews().contains("OnDemand Step 2: Head to Head - Android"));
    }

    /** On Demand step 2 of the Morning Radio Show, handed to the activity as Listen's first show button does. */
    private OnDemandS2Fragment openMorningRadioShow() throws Exception {
        activity = startApp();
        // Passes show_id "1", as Listen's first show button does.
        activity.onDemandS2DataPassed(new JSONObject().put("show_id", "1").put("show_name", "Morning Radio Show"));
        idleUntil("the show's recordings", () -> step(activity) instanceof OnDemandS2Fragment
                && ((OnDemandS2Fragment) step(activity)).onDemandS2JSONAdapter.getCount() == 5);
        return (OnDemandS2Fragment) step(activity);
    }

    @Test
    public void recordingsLoadPageByPageRefreshFromTheFirstAndATapOpensTheRecording() throws Exception {
        final OnDemandS2Fragment recordings = openMorningRadioShow();

        // Row 4 of 5 brings the end within reach, so the listener asks for page 2 (load_count=2),
        // which adds 2 rows for 7.
        recordings.onDemandS2ListView.setSelection(4);
        idleUntil("the second page", () -> recordings.onDemandS2JSONAdapter.getCount() == 7);
        assertEquals(7, distinctTitles(recordings.onDemandS2JSONAdapter));
        assertEquals(1, requests("show_id=1&load_count=0").size());
        assertEquals(1, requests("show_id=1&load_count=2").size());

        // Refreshing drops the rows from 7 to 5, which resets the listener, so the next scroll
        // asks for load_count=2 again.
        recordings.onRefresh();
        idleUntil("the first page again", () -> requests("show_id=1&load_count=0").size() == 2
                && recordings.onDemandS2JSONAdapter.getCount() == 5);
        recordings.onDemandS2ListView.setSelection(4);
        idleUntil("the second page again", () -> requests("show_id=1&load_count=2").size() == 2);

        // Row 0 is the newest recording.
        tap(recordings.onDemandS2ListView, 0);
        idleUntil("the newest recording", () -> step(activity) instanceof OnDemandS3Fragment);
        assertEquals(3, MainActivity.ON_DEMAND_STATE);
        assertTrue(screenViews().contains("OnDemand Step 3: 2026-12-09 06:00:00 - Hour 1: Holiday travel - Android"));
    }

    @Test
    public void recordingShowsItsPlayerNeighboursAndNotesAndDrivesThePlayer() throws Exception {
        tap(openMorningRadioShow().onDemandS2ListView, 0);
        // Waiting for the previous neighbour's text makes sure the recording's answer has been
        // shown.
        idleUntil("the recording", () -> step(activity) instanceof OnDemandS3Fragment && text(R.id.text1_prev).length() > 0);
        WebView player = (WebView) activity.findViewById(R.id.ods3_frag_webview);
        final ListView notes = (ListView) activity.findViewById(R.id.ods3_listview);

        assertEquals("ON DEMAND | Morning Radio Show", text(R.id.on_demand_s3_text));
        assertEquals("Hour 1: Holiday travel", text(R.id.on_demand_s3_recording_text));
        assertEquals("Hour 1: Storm watch", text(R.id.text1_prev));
        assertEquals("Dec 8, 2026", text(R.id.text2_prev));
        assertEquals("Hour 1: Session opens", text(R.id.text1_next));
        assertEquals("Dec 1, 2026", text(R.id.text2_next));
        // Both notes come from the recording's answer.
        assertEquals(2, notes.getAdapter().getCount());
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("recording-107.mp3"));
        assertNotNull(shadowOf(player).getJavascriptInterface("Android"));
        // the live page played the first pre-roll; the recording plays the next
        assertEquals("[1,2]", MainActivity.PREROLL_CACHE);

        // Tapping a note seeks the player to that note through interviewSelected, called with a
        // javascript URL.
        tap(notes, 1);
        assertEquals("javascript:(function() { $(\"#jquery_jplayer_1\").interviewSelected(1111);})()", shadowOf(player).getLastLoadedUrl());

        // The player reports events by loading custom-scheme URLs, which the WebViewClient
        // handles. 5400 seconds shows as 1:30:00 and 2700.4 as 0:45:00, and 2700.4 of 5400 puts
        // the bar at 50.
        shadowOf(player).getWebViewClient().shouldOverrideUrlLoading(player, "durationchange://5400");
        shadowOf(player).getWebViewClient().shouldOverrideUrlLoading(player, "timeupdate://2700.4");
        assertEquals("1:30:00", text(R.id.ods3_slider_duration_text));
        assertEquals("0:45:00", text(R.id.ods3_slider_current_text));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.progressControlSeekBar);
        assertEquals(50, seekBar.getProgress());
        // A seek is sent only when the touch ends, and it carries the bar's value, here 25.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(25);
        seeking.onStopTrackingTouch(seekBar);
        assertEquals("javascript:(function() { $(\"#jquery_jplayer_1\").jPlayer(\"playHead\", 25); })()", shadowOf(player).getLastLoadedUrl());

        // The recording left behind becomes the previous one. The notes are replaced rather than
        // added to, and playing the next pre-roll extends the cache to [1,2,3].
        activity.findViewById(R.id.button_next).performClick();
        idleUntil("the next recording", () -> text(R.id.on_demand_s3_recording_text).equals("Hour 1: Session opens"));
        assertEquals("Hour 1: Holiday travel", text(R.id.text1_prev));
        assertEquals("Headlines", ((JSONObject) notes.getAdapter().getItem(0)).optString("note"));
        assertEquals("Capitol report", ((JSONObject) notes.getAdapter().getItem(1)).optString("note"));
        assertEquals(2, notes.getAdapter().getCount());
        assertEquals("[1,2,3]", MainActivity.PREROLL_CACHE);

        // Counts from here, so only the refresh's change is counted.
        int[] changes = changes(notes.getAdapter());
        ((OnDemandS3Fragment) step(activity)).onRefresh();
        idleUntil("the refreshed notes", () -> changes[0] == 1);
        assertEquals(2, notes.getAdapter().getCount());

        // Back from step 3 returns to the same show's recordings, state 2.
        activity.findViewById(R.id.back_button_s3).performClick();
        idleUntil("the show's recordings", () -> step(activity) instanceof OnDemandS2Fragment);
        assertEquals(2, MainActivity.ON_DEMAND_STATE);
        assertEquals("ON DEMAND | Morning Radio Show", text(R.id.on_demand_s2_text));

        // Back from step 2 returns to the shows, state 1.
        activity.findViewById(R.id.back_button_s2).performClick();
        idleUntil("the shows", () -> step(activity) instanceof OnDemand);
        assertEquals(1, MainActivity.ON_DEMAND_STATE);
    }

    @Test
    public void recordingLeftBeforeItsAnswerStillKeepsThePrerollCache() throws Exception {
        tap(openMorningRadioShow().onDemandS2ListView, 0);
        // Runs the pending swap now, so step 3's buttons exist before they are clicked.
        activity.getSupportFragmentManager().executePendingTransactions();
        // previous, then back, before the recording's answer comes
        activity.findViewById(R.id.button_prev).performClick();
        activity.findViewById(R.id.back_button_s3).performClick();
        // The recording's answer arrives after step 3 is gone, yet it still updates the static
        // cache.
        idleUntil("the recording's answer", () -> MainActivity.PREROLL_CACHE.equals("[1,2]"));
        assertTrue(step(activity) instanceof OnDemandS2Fragment);
        // The cache is saved to the preferences as well, not just kept in memory.
        assertEquals("[1,2]", RuntimeEnvironment.getApplication().getSharedPreferences("userCaches", Context.MODE_PRIVATE).getString("prerollCache", null));
    }
}
