/*
 * Presents the live player page, shortcuts into on-demand shows and a banner ad. onCreateView
 * builds the query string, including the URL-encoded pre-roll cache, then fetches JSON whose
 * listen_live_player HTML is loaded into a JavaScript-enabled WebView. The reply's pre_roll_cache
 * is written back to MainActivity.PREROLL_CACHE and to SharedPreferences for the next request.
 * Three show icons and a view-all link replace the on-demand container's fragment, set
 * MainActivity.ON_DEMAND_STATE and switch the pager to tab 1. onAttach must run first so that
 * listener is set before any icon is tapped.
 */
package com.brirotec.supertalkmississippilive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Listen extends Fragment implements GetBannerAdTask.BannerAdResponse {

    private static final String QUERY_URL = "http://www.station.example/wp-content/plugins/stream_srv/stream_srv_src/app_live_player_display_v3.php";
    /**
     * The host activity, set in onAttach; the show icons hand it the data of each chosen show.
     */
    OnDemandS2DataPassListener listener;
    ViewPager mViewPager;
    private WebView listenWebView;
    private String versionCode;
    /**
     * Query string for the player request. It is built in onCreateView before getListen() appends
     * it to QUERY_URL.
     */
    private String urlRequestData;

    GetBannerAdTask.BannerAdHolder listenBannerAd;

    /**
     * Root view from onCreateView; processBannerAd and the preference lookup in getListen read it
     * later.
     */
    View listen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        listen = inflater.inflate(R.layout.listen_frag, container, false);

        listenWebView = (WebView) listen.findViewById(R.id.listen_frag_webview);

        versionCode = "3.0.4";

        // Starts with '?' because it goes straight after QUERY_URL, and ends in pre_roll_cache= so
        // that the encoded cache can follow.
        urlRequestData = "?app_page_id=0&show_id=0" + "&version=" + versionCode + "&os_type=Android&pre_roll_cache=";

        try {
            // The cache is URL-encoded because it can hold characters such as the brackets in the
            // '[]' value written by getListen. If encoding fails, the parameter is left empty.
            urlRequestData = urlRequestData + URLEncoder.encode(MainActivity.PREROLL_CACHE, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This call must come after urlRequestData is complete, because the request URL is read
        // from that field when the call is made.
        getListen();

        ImageButton galloButtonS2 = (ImageButton) listen.findViewById(R.id.gallo_icon);
        galloButtonS2.setOnClickListener( new View.OnClickListener(){

            @Override

            public void onClick(View v) {

                // Each show icon builds the same three-key payload; only show_id and show_name
                // differ.
                JSONObject galloObj = new JSONObject();

                try {
                    galloObj.put("show_id", "1");
                    // org.json removes a key when put is given null, so the payload the activity
                    // receives carries no icon_lg entry.
                    galloObj.put("icon_lg", null);
                    galloObj.put("show_name", "Morning Radio Show");
                    // The activity receives the show data before the fragment swap below is
                    // committed.
                    listener.onDemandS2DataPassed(galloObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // State 2 is set for a single chosen show; the view-all link sets 1 instead.
                MainActivity.ON_DEMAND_STATE = 2;

                // Replace whatever is in the fragment_container view with this fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                OnDemandS2Fragment onDemandS2Fragment = new OnDemandS2Fragment();

                // replace removes whatever fragment the on-demand container held, so repeated taps
                // never stack fragments there.
                transaction.replace(R.id.on_demand_fragment_container, onDemandS2Fragment);

                // Commit the transaction
                transaction.commit();

                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                // Every shortcut and the view-all link end on pager tab 1.
                mViewPager.setCurrentItem(1);

            }
        });

        ImageButton jtButtonS2 = (ImageButton) listen.findViewById(R.id.JT_icon);
        jtButtonS2.setOnClickListener( new View.OnClickListener(){

            @Override

            public void onClick(View v) {

                JSONObject jtObj = new JSONObject();

                try {
                    // Show id 2; otherwise this is the same flow as the first icon's handler.
                    jtObj.put("show_id", "2");
                    jtObj.put("icon_lg", null);
                    jtObj.put("show_name", "The Midday Show");
                    listener.onDemandS2DataPassed(jtObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MainActivity.ON_DEMAND_STATE = 2;

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                OnDemandS2Fragment onDemandS2Fragment = new OnDemandS2Fragment();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.on_demand_fragment_container, onDemandS2Fragment);

                // Commit the transaction
                transaction.commit();

                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                mViewPager.setCurrentItem(1);

            }
        });

        ImageButton h2hButtonS2 = (ImageButton) listen.findViewById(R.id.H2H_icon);
        h2hButtonS2.setOnClickListener( new View.OnClickListener(){

            @Override

            public void onClick(View v) {

                JSONObject h2hObj = new JSONObject();

                try {
                    // Show id 3; this is the same flow as the other two icons.
                    h2hObj.put("show_id", "3");
                    h2hObj.put("icon_lg", null);
                    h2hObj.put("show_name", "Head to Head");
                    listener.onDemandS2DataPassed(h2hObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MainActivity.ON_DEMAND_STATE = 2;

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                OnDemandS2Fragment onDemandS2Fragment = new OnDemandS2Fragment();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.on_demand_fragment_container, onDemandS2Fragment);

                // Commit the transaction
                transaction.commit();

                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                mViewPager.setCurrentItem(1);

            }
        });

        TextView viewAllButtonS1 = (TextView) listen.findViewById(R.id.view_all_text);
        viewAllButtonS1.setOnClickListener( new View.OnClickListener(){

            @Override

            public void onClick(View v) {

                // State 1 goes with the general OnDemand fragment rather than the single-show one.
                MainActivity.ON_DEMAND_STATE = 1;

                // Replace whatever is in the fragment_container view with this fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                OnDemand onDemandFragment = new OnDemand();

                transaction.replace(R.id.on_demand_fragment_container, onDemandFragment);

                // Commit the transaction
                transaction.commit();

                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                mViewPager.setCurrentItem(1);

            }
        });

        return listen;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        listener = (OnDemandS2DataPassListener) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d("STMS", "in setUserVisibleHint Listen");

        // Each time the pager shows this page, a new banner is requested and a screen view is sent
        // to analytics.
        if (isVisibleToUser) {

            Log.d("STMS", "Listen is visible");

            String versionCode = "3.0.4";

            GetBannerAdTask getBannerAdTask  = new GetBannerAdTask(this);
            // Page and show id are 0, and the query has an empty media_cache= tail that
            // GetBannerAdTask completes with the cached value.
            getBannerAdTask.execute("app_page_id=" + 0 + "&show_id=" + 0 + "&version=" + versionCode + "&os_type=Android&media_cache=");

            Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
            t.setScreenName("Listen - Android");
            t.send(new HitBuilders.AppViewBuilder().build());

        }
    }

    private void getListen() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(QUERY_URL + urlRequestData, new JsonHttpResponseHandler() {


            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onSuccess(JSONObject jsonObject) {

                // JavaScript must be on both for the player markup and for the margin-reset script
                // run in onPageFinished.
                listenWebView.getSettings().setJavaScriptEnabled(true);

                // Exposes a WebAppInterface bound to the activity to page scripts under the name
                // Android.
                listenWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                // Strip the default body margin and padding once the page has loaded
                listenWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs after every finished load, not just the first, so navigations
                        // inside the player also get zero margins.
                        listenWebView.loadUrl("javascript:(function() { " +
                                "document.body.style.margin='0';" +
                                "document.body.style.padding = '0';" +
                                "})()");
                    }
                });

                // Using QUERY_URL as the base lets relative links and scripts in the returned HTML
                // resolve against the player endpoint; the same URL is recorded as the history
                // entry.
                listenWebView.loadDataWithBaseURL(QUERY_URL, jsonObject.optString("listen_live_player"), "text/html", "UTF-8", QUERY_URL);

                // From Honeycomb on, the WebView gets a half-transparent white background with
                // alpha 0x88; older versions get a fully transparent 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    listenWebView.setBackgroundColor(0x88FFFFFF);
                } else {
                    listenWebView.setBackgroundColor(0);
                }

                //update preroll cache
                SharedPreferences userCaches = listen.getContext().getSharedPreferences("userCaches", Context.MODE_PRIVATE);

                // optString returns an empty string both when the key is missing and when its
                // value is empty, so both cases fall to the else branch.
                if (!Objects.equals(jsonObject.optString("pre_roll_cache"), "")) {

                    MainActivity.PREROLL_CACHE = jsonObject.optString("pre_roll_cache");

                    SharedPreferences.Editor edit = userCaches.edit();
                    // clear() drops every key in userCaches before the new value is put, so
                    // prerollCache is the only entry left after apply.
                    edit.clear();
                    edit.putString("prerollCache", MainActivity.PREROLL_CACHE);
                    edit.apply();
                } else {
                    SharedPreferences.Editor edit = userCaches.edit();
                    edit.clear();
                    // When the server sends no cache, the empty JSON array '[]' is stored and also
                    // kept in memory. The next request then sends that value instead of a stale
                    // one.
                    edit.putString("prerollCache", "[]");
                    edit.apply();

                    MainActivity.PREROLL_CACHE = "[]";
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
            }


        });
    }

    @Override
    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {

        // The ad task can report after this fragment has detached; getActivity() would then be
        // null and the image load below would fail.
        if (getActivity() == null) {
            return;
        }
        listenBannerAd = output;

        ImageButton listenBannerAdButton = (ImageButton) listen.findViewById(R.id.bannerAdView);

        Picasso.with(getActivity().getApplicationContext())
                .load(listenBannerAd.bannerAdImageURL)
                .placeholder(R.drawable.ic_launcher)
                .into(listenBannerAdButton);

        Log.d("STMS", "listenBannerAd.mediaAd: " + listenBannerAd.mediaAd);

        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);

        listenBannerAdButton.setOnClickListener( new View.OnClickListener(){

            @Override

            public void onClick(View v) {

                // The click is reported by play id before the code decides where to go.
                ClickBannerAdTask clickBannerAdTask  = new ClickBannerAdTask();
                clickBannerAdTask.execute("banner_ad_plays_id=" + listenBannerAd.bannerAdPlaysId);

                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);

                // A nonzero view_page switches the pager through GetViewPage, e.g. 9 selects tab
                // 4. A value of 0, which is also what a reply without view_page gives, opens
                // click_url in an external browser.
                if (listenBannerAd.bannerAdViewPage != 0) {
                    mViewPager.setCurrentItem(listenBannerAd.GetViewPage(listenBannerAd.bannerAdViewPage));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(listenBannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });

    }
}
