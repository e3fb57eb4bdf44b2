/*
 * Shows one on-demand recording: it reads the selection made in MainActivity, fetches that
 * recording's player page, notes list and neighbouring recordings from a JSON feed, and drives an
 * embedded web player. onCreateView builds the query string and calls queryODS3. Its success
 * handler fills the notes list, loads the player HTML and the previous/next labels once per
 * recording, and stores the returned pre-roll cache in MainActivity.PREROLL_CACHE and shared
 * preferences, so the next request carries it. The player reports duration and position through
 * custom URL schemes caught in shouldOverrideUrlLoading. Seek bar drags and note taps go the other
 * way as injected JavaScript.
 */
package com.brirotec.supertalkmississippilive;

import android.annotation.TargetApi;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Objects;

import org.json.JSONObject;

public class OnDemandS3Fragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, GetBannerAdTask.BannerAdResponse{

    /**
     * Base endpoint for the feed. queryODS3 appends urlRequestData, which starts with "?" and so
     * forms the query string.
     */
    private static final String QUERY_URL = "http://www.station.example/wp-content/plugins/stream_srv/stream_srv_src/app_on_demand_s3.php";  //JSON URL for Android

    /**
     * recordingID is replaced on previous/next. Title, date and show_id keep the first selection's
     * values and feed only the analytics screen name and the banner ad request.
     */
    private String show_id, recordingID, recordingTitle, recordingDate;
    View onDemandS3;
    private TextView odS3TitleTextView, odS3RecordingTextView, currentTimecode, durationTimecode;
    private TextView prevTitle, prevDate, nextTitle, nextDate;
    /**
     * Set from the response that loads a recording. A null neighbour makes the matching button
     * return at once and shows empty labels.
     */
    private JSONObject curJsonObject, prevJsonObject, nextJsonObject;
    private WebView onDemandS3WebView;
    /**
     * 1 marks a re-query and is passed to the adapter's updateData. Every successful response
     * resets it to 0.
     */
    private Integer refreshing = 0;
    /**
     * Track length in seconds from the last durationchange event. While it is 0, timeupdate
     * computes a progress of 0 instead of dividing by zero.
     */
    private double duration = 0;
    private SeekBar progressControl = null;
    /**
     * While firstLoad is 0, the next response replaces the player page, neighbours and header;
     * after that, refreshes only update the notes. seekbarChanging is 1 during a drag so that
     * timeupdate events leave the thumb alone.
     */
    private Integer firstLoad = 0, seekbarChanging = 0;

    private JSONOnDemandS3Adapter onDemandS3JSONAdapter;
    private ListView onDemandS3ListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String urlRequestData, versionCode;
    GetBannerAdTask.BannerAdHolder onDemandS3BannerAd;
    ViewPager mViewPager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onDemandS3 = inflater.inflate(R.layout.on_demand_s3_fragment, container, false);

        MainActivity activity = (MainActivity) getActivity();
        // optString turns a missing key into an empty string, so an incomplete selection yields
        // empty values rather than an exception.
        JSONObject getODS3SelectedDataFromActivity = activity.getOnDemandS3SelectedData();

        recordingID = getODS3SelectedDataFromActivity.optString("recordingID");
        recordingTitle = getODS3SelectedDataFromActivity.optString("title");
        recordingDate = getODS3SelectedDataFromActivity.optString("date");
        show_id = getODS3SelectedDataFromActivity.optString("show_id");

        odS3TitleTextView = (TextView)onDemandS3.findViewById(R.id.on_demand_s3_text);
        odS3RecordingTextView = (TextView)onDemandS3.findViewById(R.id.on_demand_s3_recording_text);
        currentTimecode = (TextView)onDemandS3.findViewById(R.id.ods3_slider_current_text);
        durationTimecode = (TextView)onDemandS3.findViewById(R.id.ods3_slider_duration_text);
        prevTitle = (TextView)onDemandS3.findViewById(R.id.text1_prev);
        prevDate = (TextView)onDemandS3.findViewById(R.id.text2_prev);
        nextTitle = (TextView)onDemandS3.findViewById(R.id.text1_next);
        nextDate = (TextView)onDemandS3.findViewById(R.id.text2_next);
        versionCode = "3.0.4";

        // The query carries the recording id, app version, OS type and URL-encoded pre-roll cache.
        // The server returns an updated cache with each response.
        urlRequestData = "?recording_id=" + recordingID + "&version=" + versionCode + "&os_type=Android&pre_roll_cache=" ;

        try {
            // Java guarantees UTF-8, so the catch below is not reached in practice.
            urlRequestData += URLEncoder.encode(MainActivity.PREROLL_CACHE, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        progressControl = (SeekBar)onDemandS3.findViewById(R.id.progressControlSeekBar);
        progressControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress value so onStopTrackingTouch can send where the drag ended.
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
                // Progress is treated as a percentage of duration, e.g. duration 3600 and progress
                // 25 give 900 s, shown as "0:15:00". This also runs when timeupdate calls
                // setProgress.
                currentTimecode.setText(convertSecondsToTimecode(String.valueOf(( duration * progress )/100)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekbarChanging = 1;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only once the drag ends, passing the percentage to the page's jPlayer
                // playHead call.
                onDemandS3WebView.loadUrl("javascript:(function() { $(\"#jquery_jplayer_1\").jPlayer(\"playHead\", " + progressChanged + "); })()");
                // Clearing the flag lets timeupdate move the thumb again.
                seekbarChanging = 0;

            }
        });

        ImageButton backButtonS3 = (ImageButton)onDemandS3.findViewById(R.id.back_button_s3);
        backButtonS3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                                        /*  Back button is clicked back to On Demand Step 2 Screen */

                MainActivity.ON_DEMAND_STATE = 2;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                OnDemandS2Fragment onDemandS2Fragment = new OnDemandS2Fragment();
                fragmentTransaction.replace(R.id.on_demand_fragment_container,onDemandS2Fragment);
                fragmentTransaction.commit();
            }
        });

        RelativeLayout prevButton = (RelativeLayout)onDemandS3.findViewById(R.id.button_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                                        /*  Click on Prev --> Go back to the previous recording. */

                Log.d("STMS", "prevButton Clicked");
                if (prevJsonObject == null) {
                    return;
                }
                // Resetting firstLoad makes the coming response reload the player, neighbours and
                // header for the new recording.
                firstLoad = 0;
                refreshing = 1;
                recordingID = prevJsonObject.optString("recording_id");
                // Rebuilt with the current PREROLL_CACHE, which earlier responses may have
                // changed.
                urlRequestData = "?recording_id=" + recordingID + "&version=" + versionCode + "&os_type=Android&pre_roll_cache=" ;
                try {
                    urlRequestData += URLEncoder.encode(MainActivity.PREROLL_CACHE, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                queryODS3();
            }
        });

        RelativeLayout nextButton = (RelativeLayout)onDemandS3.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                                        /*  Click on Next --> Advance to the next recording. */

                Log.d("STMS", "nextButton Clicked");
                if (nextJsonObject == null) {
                    return;
                }
                // Same sequence as the previous button, using the next recording's id.
                firstLoad = 0;
                refreshing = 1;
                recordingID = nextJsonObject.optString("recording_id");
                urlRequestData = "?recording_id=" + recordingID + "&version=" + versionCode + "&os_type=Android&pre_roll_cache=" ;
                try {
                    urlRequestData += URLEncoder.encode(MainActivity.PREROLL_CACHE, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                queryODS3();
            }
        });

        onDemandS3WebView = (WebView)onDemandS3.findViewById(R.id.ods3_frag_webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onDemandS3WebView.setBackgroundColor(0xFFD9D9D9);
        } else
            onDemandS3WebView.setBackgroundColor(0xFFD9D9D9);

        onDemandS3ListView = (ListView)onDemandS3.findViewById(R.id.ods3_listview);
        onDemandS3ListView.setOnItemClickListener(this);
        onDemandS3JSONAdapter = new JSONOnDemandS3Adapter(getActivity().getApplicationContext(), LayoutInflater.from(getActivity()));
        onDemandS3ListView.setAdapter(onDemandS3JSONAdapter);

        // The request runs asynchronously, so the web view settings and client below are in place
        // before the response loads the player HTML.
        queryODS3();

        onDemandS3WebView.getSettings().setJavaScriptEnabled(true);
        onDemandS3WebView.setScrollContainer(false);
        // Page scripts reach WebAppInterface as the global object Android.
        onDemandS3WebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        onDemandS3WebView.setWebViewClient(new WebViewClient() {
            /* Lets us know the web page has loaded */
            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            /* The shouldOverrideUrlLoading() method has a return value. When you return
               true the URL loading is being stopped. The player reports its events through
               custom URL schemes, so every URL is handled here and true is returned. */

                Uri loadingUri = Uri.parse(url);  /* First lets parse the url that we want to load */
                String loadingScheme = loadingUri.getScheme();
                String loadingFragment = loadingUri.getFragment();

                if (loadingScheme.equals("about") ){  /* about:blank page loaded - do nothing*/

                } else if (loadingScheme.equals("durationchange")) {
                    //url.getHost() = "12345.6789" --> "durationchange://12345.6789"
                    duration = Double.parseDouble(loadingUri.getHost());
                    durationTimecode.setText(convertSecondsToTimecode(loadingUri.getHost()));
                } else if ( loadingScheme.equals("timeupdate") ) {

                    // Skipped while the user drags, so the thumb follows the finger instead of
                    // playback.
                    if (seekbarChanging == 0) {
                        currentTimecode.setText(convertSecondsToTimecode(loadingUri.getHost()));
                        // E.g. position 900 with duration 3600 gives 25, the same percentage scale
                        // the seek bar listener uses.
                        double progress = duration > 0 ? (Double.parseDouble(loadingUri.getHost()) / duration) * 100 : 0;
                        progressControl.setProgress((int)progress);
                    }
                } else if ("playTriggered".equals(loadingFragment)) {

                } else {

                }

                // Always returning true keeps the web view on the loaded player HTML; no event URL
                // is ever navigated to.
                return true;
            }

        });

        swipeRefreshLayout = (SwipeRefreshLayout)onDemandS3.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        Log.d("STMS", "ODS3 is visible");

        new GetBannerAdTask(this).execute("app_page_id=0&show_id=" + show_id + "&version=" + versionCode + "&os_type=Android&media_cache=");

        Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
        t.setScreenName("OnDemand Step 3: " + recordingDate + " - " + recordingTitle + " - Android");
        t.send(new HitBuilders.AppViewBuilder().build());
        return onDemandS3;
    }

    /**
     * Splits the seconds into whole hours, minutes and seconds, dropping fractions. Hours are
     * unpadded and not wrapped at 24. E.g. "3725.4" gives 1 h, 2 min, 5 s and "1:02:05". Text that
     * is not a number makes parseDouble throw NumberFormatException.
     */
    private String convertSecondsToTimecode(String seconds) {

        double sec_num = Double.parseDouble(seconds);
        double hours   = Math.floor(sec_num / 3600);
        double minutes = Math.floor((sec_num - (hours * 3600)) / 60);
        double second = Math.floor(sec_num - (hours * 3600) - (minutes * 60));

        DecimalFormat df2 = new DecimalFormat("00");
        DecimalFormat df1 = new DecimalFormat("0");

        String timecode = df1.format(hours) + ":" + df2.format(minutes) + ":" + df2.format(second);

        return timecode;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter's items are the JSONObjects from the feed's rec_notes array.
        JSONObject jsonObject = (JSONObject)onDemandS3JSONAdapter.getItem(position);

        // noteTime is inserted as is into the script, so the page reads it as a JavaScript literal
        // argument to interviewSelected.
        onDemandS3WebView.loadUrl("javascript:(function() { $(\"#jquery_jplayer_1\").interviewSelected("+ jsonObject.optString("noteTime") +");})()");
    }

    private void queryODS3() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(QUERY_URL + urlRequestData, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onSuccess(JSONObject jsonObject) {

                // Notes refresh on every response. The refreshing flag tells the adapter whether
                // this is a re-query.
                onDemandS3JSONAdapter.updateData(jsonObject.optJSONArray("rec_notes"), refreshing);

                if (firstLoad == 0 ) {

                    // A null base URL loads the HTML without a real origin. The web view client
                    // then handles any URL the player emits.
                    onDemandS3WebView.loadDataWithBaseURL(null, jsonObject.optString("player_display"), "text/html", "UTF-8", null);
                    curJsonObject = jsonObject.optJSONObject("rec_cur");
                    prevJsonObject = jsonObject.optJSONObject("rec_prev");
                    nextJsonObject = jsonObject.optJSONObject("rec_next");

                    prevTitle.setText(prevJsonObject == null ? "" : prevJsonObject.optString("recording_name"));
                    prevDate.setText(prevJsonObject == null ? "" : prevJsonObject.optString("datetimeDisplay"));
                    nextTitle.setText(nextJsonObject == null ? "" : nextJsonObject.optString("recording_name"));
                    nextDate.setText(nextJsonObject == null ? "" : nextJsonObject.optString("datetimeDisplay"));

                    // Assumes rec_cur is present whenever a recording is first loaded.
                    odS3TitleTextView.setText("ON DEMAND | " + curJsonObject.optString("show_name"));
                    odS3RecordingTextView.setText(curJsonObject.optString("recording_name"));

                    firstLoad++;
                }
                SharedPreferences userCaches = onDemandS3.getContext().getSharedPreferences("userCaches", Context.MODE_PRIVATE);
                // A non-empty cache is kept. A missing or empty one is replaced by "[]". clear()
                // removes every other key in userCaches before the write.
                if (!Objects.equals(jsonObject.optString("pre_roll_cache"), ""))
                {
                    MainActivity.PREROLL_CACHE = jsonObject.optString("pre_roll_cache");
                    SharedPreferences.Editor userCachesEditor = userCaches.edit();
                    userCachesEditor.clear();
                    userCachesEditor.putString("prerollCache", MainActivity.PREROLL_CACHE);
                    userCachesEditor.apply();
                } else {
                    SharedPreferences.Editor userCachesEditor = userCaches.edit();
                    userCachesEditor.clear();
                    userCachesEditor.putString("prerollCache", "[]");
                    userCachesEditor.apply();
                    MainActivity.PREROLL_CACHE = "[]";
                }

                // Runs only on success. After a failure, refreshing stays at 1 until the next
                // successful response.
                refreshing = 0;
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once rather than when the response arrives, and the list
        // updates later.
        refreshing = 1;
        queryODS3();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {
        // Kept in a field so the click listener below reads the latest ad.
        onDemandS3BannerAd = output;

        ImageButton onDemandS3BannerAdButton = (ImageButton)onDemandS3.findViewById(R.id.bannerAdView);

        Picasso.with(getActivity()).load(onDemandS3BannerAd.bannerAdImageURL)
                .placeholder(R.drawable.ic_launcher)
                .into(onDemandS3BannerAdButton);

        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);
        onDemandS3BannerAdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is reported first, whichever way the ad then opens.
                new ClickBannerAdTask().execute("banner_ad_plays_id=" + onDemandS3BannerAd.bannerAdPlaysId);
                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                if (onDemandS3BannerAd.bannerAdViewPage != 0) {  //If page id is set, then we display the new page in the current app
                    // The non-zero page id is passed through GetViewPage to choose the main
                    // pager's item.
                    mViewPager.setCurrentItem(onDemandS3BannerAd.GetViewPage(onDemandS3BannerAd.bannerAdViewPage));
                } else { //If no page id set open the ad url to a browser window which will be outside the app
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onDemandS3BannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });
    }


}
