/*
 * Boots MainActivity under Robolectric against the local StationBackend and lets the main looper
 * run for four seconds of looper time. It then prints the title of the pager's current page and
 * walks that page's view tree, printing WebView content and non-empty text.
 */
package com.brirotec.supertalkmississippilive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.StationBackend;

/** Starts the app as Android would, runs it a few seconds and prints what the shown page holds (README: start). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // start() opens at most one server per JVM, so a backend already started by another test
        // is reused.
        StationBackend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            // Each round advances the paused main looper by 100 ms and then sleeps 50 ms of real
            // time, so work on other threads can finish and post its results before the next
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("== page " + pager.getCurrentItem() + ": " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        print(pager.getChildAt(pager.getCurrentItem() + 1));
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped with its whole subtree, a WebView
     * prints the data of its last loadDataWithBaseURL call, and a TextView prints only when its
     * text is non-empty. Any other ViewGroup recurses into its children in order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            System.out.println("[web] " + (loaded == null ? "(nothing loaded)" : loaded.data));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[text] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
