/*
 * Shows server-supplied HTML content in a WebView, with a banner ad on the same page. onCreateView
 * inflates the layout and starts an asynchronous JSON fetch; the reply's page content is wrapped
 * in styled HTML and loaded into the WebView. Each time the pager makes this fragment visible, it
 * starts a GetBannerAdTask with itself as the callback and sends a screen view to analytics.
 * processBannerAd then shows the ad image and wires a click either to a pager tab or to an
 * external browser.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class Hosts extends Fragment implements GetBannerAdTask.BannerAdResponse {

    private static final String QUERY_URL = "http://www.station.example/hosts/?json=1";
    private WebView hostWebView;
    private String hostContent;
    View hosts;
    ViewPager mViewPager;

    /**
     * Holds the last ad delivered by processBannerAd. The click listener reads this field when
     * tapped, so a newer ad replaces whatever a later click reports.
     */
    GetBannerAdTask.BannerAdHolder hostsBannerAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because processBannerAd later looks up the banner button inside this
        // view.
        hosts = inflater.inflate(R.layout.host_frag, container, false);
        hostWebView = (WebView) hosts.findViewById(R.id.host_frag_webview);
        getHosts();
        return hosts;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d("STMS", "in setUserVisibleHint Host");

        // This runs on every switch to this page, so each visit requests a fresh banner.
        if (isVisibleToUser) {

            Log.d("STMS", "Host is visible");

            String versionCode = "3.0.4";

            GetBannerAdTask getBannerAdTask  = new GetBannerAdTask(this);
            // Page and show ids are both 0. The query ends in media_cache= because GetBannerAdTask
            // appends the cached value right after it.
            getBannerAdTask.execute("app_page_id=" + 0 + "&show_id=" + 0 + "&version=" + versionCode + "&os_type=Android&media_cache=");

            Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
            t.setScreenName("Hosts - Android");
            t.send(new HitBuilders.AppViewBuilder().build());

        }
    }

    private void getHosts() {

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(QUERY_URL, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject jsonObject) {

                JSONObject pageObject = jsonObject.optJSONObject("page");

                try {
                    String head = "<head><style>@font-face {font-family: 'BreeSerif';" +
                            "src: url('file:///android_asset/fonts/BreeSerif-Regular.otf');}" +
                            "body {font-family: 'BreeSerif';}</style></head>";
                    // The server's page.content HTML is placed inside body unchanged; only the
                    // wrapper and the bundled-font styling come from here.
                    hostContent = "<html>" + head + "<body style=\"font-family: BreeSerif; font-size: 12;\">" + pageObject.getString("content") + "</body></html>";

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hostWebView.getSettings().setJavaScriptEnabled(true);
                hostWebView.loadDataWithBaseURL("", hostContent, "text/html", "UTF-8", "");
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                hostWebView.setWebViewClient(new WebViewClient());
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
            }
        });

    }

    @Override
    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {

        // The ad task can finish after the fragment has left its activity; without this check,
        // getActivity() below would be null.
        if (getActivity() == null) {
            return;
        }
        hostsBannerAd = output;

        ImageButton hostsBannerAdButton = (ImageButton) hosts.findViewById(R.id.bannerAdView);

        // Picasso shows the launcher icon until the image at bannerAdImageURL has loaded into the
        // button.
        Picasso.with(getActivity().getApplicationContext())
                .load(hostsBannerAd.bannerAdImageURL)
                .placeholder(R.drawable.ic_launcher)
                .into(hostsBannerAdButton);

        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);

        hostsBannerAdButton.setOnClickListener( new View.OnClickListener(){

            @Override

            public void onClick(View v) {

                ClickBannerAdTask clickBannerAdTask  = new ClickBannerAdTask();
                clickBannerAdTask.execute("banner_ad_plays_id=" + hostsBannerAd.bannerAdPlaysId);

                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);

                // A nonzero view_page keeps the user in the app by switching the pager tab through
                // GetViewPage, e.g. 3 selects tab 1. A view_page of 0, which is also the value
                // when the key is absent, opens click_url in a browser instead.
                if (hostsBannerAd.bannerAdViewPage != 0) {
                    mViewPager.setCurrentItem(hostsBannerAd.GetViewPage(hostsBannerAd.bannerAdViewPage));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hostsBannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });

    }
}
