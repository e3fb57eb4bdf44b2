/*
 * Shows the on-demand episode list for one show chosen on the previous step, fetching pages from
 * the station's server as the user scrolls. The show's id, name and icon come from the host
 * MainActivity when the view is created. show_id then keys every list request, the banner ad
 * request and each row handed onward. Responses arrive asynchronously and feed the adapter, while
 * loadCountInt and refreshing are shared by the initial load, infinite scroll and pull-to-refresh.
 * Tapping a row passes it to the host through OnDemandS3DataPassListener, which onAttach sets.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandS2Fragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, GetBannerAdTask.BannerAdResponse {
    /**
     * Set in onAttach from the host activity; onItemClick only logs when it is null.
     */
    OnDemandS3DataPassListener listener;
    ViewPager mViewPager;
    View onDemandS2;
    ListView onDemandS2ListView;
    JSONOnDemandS2Adapter onDemandS2JSONAdapter;
    private String icon_lg;
    private String show_name;
    private String show_id;
    /**
     * Next load_count to request: queryODS2 jumps it to 2 after a request for 0, and each scroll
     * load then adds one.
     */
    private Integer loadCountInt=0;
    /**
     * 1 while a pull-to-refresh request is pending; it is passed to the adapter with the response
     * and cleared to 0 only in onSuccess.
     */
    private Integer refreshing=0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private static final String QUERY_PRE_URL = "http://www.radio-station.example/wp-content/plugins/stream_srv/stream_srv_src/app_on_demand_s2.php?show_id=";
    private static final String QUERY_POST_URL ="&load_count=";
    private TextView odS2TitleTextView;

    GetBannerAdTask.BannerAdHolder onDemandS2BannerAd;

    public OnDemandS2Fragment() {
        //required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState) {

        onDemandS2 = inflater.inflate(R.layout.on_demand_s2_fragment, container, false);
        odS2TitleTextView = (TextView) onDemandS2.findViewById(R.id.on_demand_s2_text);
        MainActivity activity = (MainActivity) getActivity();
        // The host must be MainActivity or this cast throws; optString yields an empty string for
        // any missing key.
        JSONObject selected_data = activity.getOnDemandS2SelectedData();
        icon_lg = selected_data.optString("icon_lg");
        show_name = selected_data.optString("show_name");
        show_id = selected_data.optString("show_id");
        odS2TitleTextView.setText("ON DEMAND | " + show_name);

        onDemandS2ListView = (ListView) onDemandS2.findViewById(R.id.ods2_listview);
        onDemandS2ListView.setOnItemClickListener(this);

        onDemandS2JSONAdapter = new JSONOnDemandS2Adapter(getActivity().getApplicationContext(), LayoutInflater.from(getActivity()));

        onDemandS2ListView.setAdapter(onDemandS2JSONAdapter);
        // Trace: loadCountInt starts at 0, so this asks for load_count=0 and leaves the counter at
        // 2. The first loadMore then asks for 2 and increments to 3, and the next asks for 3.
        queryODS2(loadCountInt.toString());
        onDemandS2ListView.setOnScrollListener(new InfiniteScrollListener(1) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                queryODS2(loadCountInt.toString());

                loadCountInt++;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) onDemandS2.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        ImageButton backButtonS2 = (ImageButton) onDemandS2.findViewById(R.id.back_button_s2);
        backButtonS2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back swaps this fragment for a new OnDemand fragment in the same container,
                // after setting the shared MainActivity state to 1.
                MainActivity.ON_DEMAND_STATE = 1;
                FragmentManager odS2ActivityFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction odS2ActivityFragmentTransaction = odS2ActivityFragmentManager.beginTransaction();
                OnDemand onDemandFragment = new OnDemand();
                odS2ActivityFragmentTransaction.replace(R.id.on_demand_fragment_container, onDemandFragment);
                odS2ActivityFragmentTransaction.commit();
            }
        });

        Log.d("STMS", "ODS2 is visible");

        String version_string = "3.0.4";

        // Passing this makes the fragment the task's BannerAdResponse; the ad request is keyed by
        // show_id and the version string.
        new GetBannerAdTask(this).execute("app_page_id=0&show_id="+show_id+"&version="+version_string+"&os_type=Android&media_cache=");


        Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
        t.setScreenName("OnDemand Step 2: " + show_name + " - Android");
        t.send(new HitBuilders.AppViewBuilder().build());

        return onDemandS2;
    }

    /**
     * Casts the host to the listener, so a host that does not implement OnDemandS3DataPassListener
     * throws ClassCastException here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnDemandS3DataPassListener) activity;

        Log.d("STMS", "in onAttach OnDemand2");
    }

    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        JSONObject jsonObject = (JSONObject)onDemandS2JSONAdapter.getItem(position);
        // Adds show_id to the row's JSON before it is passed on; a JSONException is only printed,
        // and the row is still sent.
        try {jsonObject.put("show_id", show_id); } catch (JSONException e) {e.printStackTrace(); }
        if(listener!=null)
            listener.onDemandS3DataPassed(jsonObject);
        else
            Log.d("STMS", "listner is NULL");
    }

    private void queryODS2 (String loadCountString) {

        // A request for page 0 (initial load or refresh) also advances the counter by two, so
        // later scroll loads start at 2.
        if (loadCountString.equals("0")){
            loadCountInt=loadCountInt+2;
        }

        String encodedString= "";

        // If encoding fails, encodedString stays empty and the request still goes out with a blank
        // load_count.
        try { encodedString = URLEncoder.encode(loadCountString, "UTF-8"); } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();}

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(QUERY_PRE_URL + show_id + QUERY_POST_URL + encodedString,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONArray oDS2listJSONArray) {
                        // Only this success path resets refreshing, so later scroll pages reach
                        // the adapter with 0.
                        onDemandS2JSONAdapter.updateData(oDS2listJSONArray, refreshing);
                        refreshing= 0;
                    }
                    // Failed requests are dropped without any message or retry.
                    public void onFailure(int statusCode, Throwable throwable, JSONObject error) {

                    }

                });
    }

    public void onRefresh() {
        // Restarts paging from 0; queryODS2 then moves loadCountInt to 2.
        loadCountInt = 0;
        refreshing = 1;
        queryODS2(loadCountInt.toString());
        // The spinner is hidden at once, not when the response arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {

        // Kept in a field so the click listener below reads the holder from the latest ad
        // response.
        onDemandS2BannerAd = output;

        ImageButton onDemandS2BannerAdButton = (ImageButton) onDemandS2.findViewById(R.id.bannerAdView);
        // The launcher icon shows until the ad image loads.
        Picasso.with(getActivity()).load(onDemandS2BannerAd.bannerAdImageURL).placeholder(R.drawable.ic_launcher).into(onDemandS2BannerAdButton);
        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);

        onDemandS2BannerAdButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Each tap reports the click by its plays id before navigating.
                new ClickBannerAdTask().execute("banner_ad_plays_id="+onDemandS2BannerAd.bannerAdPlaysId);
                mViewPager = (ViewPager)getActivity().findViewById(R.id.pager);
                // A nonzero bannerAdViewPage is mapped through GetViewPage to a pager index. Zero
                // instead opens bannerAdClickURL in a browser.
                if (onDemandS2BannerAd.bannerAdViewPage!=0){
                    mViewPager.setCurrentItem(onDemandS2BannerAd.GetViewPage(onDemandS2BannerAd.bannerAdViewPage));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onDemandS2BannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });
    }
}
