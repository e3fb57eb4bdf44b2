/*
 * Base for the Robolectric tests. Before each test it starts the StationBackend, notes how many
 * requests it already holds, and resets the static ON_DEMAND_STATE. Tests build MainActivity as
 * Android would, then call idleUntil so replies from background work are delivered on the main
 * looper. Helpers reach pager pages through the pager's adapter and the On Demand step through its
 * container, and read screen views from the Tracker log.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StationBackend;

/** What the app's tests share: the backend stand-in, the app started as Android starts it, and waiting on its work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    StationBackend backend;
    /**
     * Lets requests() skip what earlier tests sent to the same backend.
     */
    private int firstRequest;

    @Before
    public void startBackend() throws Exception {
        backend = StationBackend.start();
        firstRequest = backend.requests().size();
        // The static value outlives a test, so without this reset a test ending on step 2 would
        // start the next test there.
        MainActivity.ON_DEMAND_STATE = 1;
    }

    /** Starts the app and waits, as a user would, for the banners of the pages it shows first. */
    static MainActivity startApp() throws InterruptedException {
        // setup runs create, start, resume and makes the activity visible. The wait then covers
        // the banners of Listen and of the first On Demand step.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the first banners", () -> ((Listen) page(activity, 0)).listenBannerAd != null
                && ((OnDemand) step(activity)).onDemandBannerAd != null);
        return activity;
    }

    /** Runs the main looper until done holds, as the app runs while its requests come back. */
    static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds; fail throws and ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idleFor moves the looper's clock 20 ms ahead and runs what is due. The sleep gives
            // the background threads answering requests real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The requests this test made to the stand-in that contain part. */
    List<String> requests(String part) {
        List<String> all = backend.requests();
        List<String> matching = new ArrayList<String>();
        // Skips the requests made before this test started.
        for (String request : all.subList(firstRequest, all.size())) {
            if (request.contains(part)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** How many different titles the adapter's rows have. */
    static int distinctTitles(Adapter adapter) {
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows without a title give "", so all of them count as one title. Every row must be a
            // JSONObject.
            titles.add(((JSONObject) adapter.getItem(i)).optString("title"));
        }
        return titles.size();
    }

    static List<String> screenViews() {
        List<String> screens = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // Keeps the text after "screen: " in each Tracker message; for example "screen: Listen
            // - Android" gives "Listen - Android".
            screens.add(item.msg.substring(item.msg.indexOf("screen: ") + 8));
        }
        return screens;
    }

    /** The On Demand step shown in the On Demand page. */
    static Fragment step(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.on_demand_fragment_container);
    }

    static Fragment page(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Returns the fragment already made for that position, found by its tag, and creates one
        // only if none exists.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }
}
