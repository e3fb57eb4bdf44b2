/*
 * Shows on-demand items from a JSON array in a grid and hands a tapped item's JSON object to the
 * host activity. onCreateView fetches the list once, wires pull-to-refresh and requests the banner
 * for page id 1. onAttach captures the host as the OnDemandS2DataPassListener that onItemClick
 * calls. Refreshes reuse queryOnDemand with the refreshing flag set. The banner arrives later
 * through processBannerAd, which depends on the view kept in onDemand.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemand extends Fragment       implements AdapterView.OnItemClickListener,
                                                        SwipeRefreshLayout.OnRefreshListener,
                                                        GetBannerAdTask.BannerAdResponse {
    private static final String QUERY_URL = "http://www.stream-host.example/wp-content/plugins/stream_srv/stream_srv_src/app_on_demand_s1.php";
    GridView onDemandGridView;
    JSONOnDemandS1Adapter onDemandJSONAdapter;
    ViewPager mViewPager;
    CountDownTimer timer;
    OnDemandS2DataPassListener listener;
    View onDemand;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to 1 only by onRefresh and passed to updateData with the next successful response, which
     * resets it to 0.
     */
    private Integer refreshing= 0;
    GetBannerAdTask.BannerAdHolder onDemandBannerAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onDemand = inflater.inflate(R.layout.on_demand_frag, container, false);
        onDemandGridView = (GridView) onDemand.findViewById(R.id.ods1_gridview);
        onDemandGridView.setOnItemClickListener(this);
        onDemandJSONAdapter = new JSONOnDemandS1Adapter(getActivity().getApplicationContext(), LayoutInflater.from(getActivity()));
        onDemandGridView.setAdapter(onDemandJSONAdapter);
        queryOnDemand();
        swipeRefreshLayout = (SwipeRefreshLayout) onDemand.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        String versionCode = "3.0.4";
        // The banner is requested once per view creation here, not on every visibility change as
        // in News.
        new GetBannerAdTask(this).execute("app_page_id=1&show_id=0&version="+versionCode+"&os_type=Android&media_cache=");
        return onDemand;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        listener = (OnDemandS2DataPassListener) activity;
    }
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("STMS", "in setUserVisibleHint OD");
        if (isVisibleToUser) {
            Log.d("STMS", "OD is visible");
            // Becoming visible only sends the analytics screen view, because the banner was
            // already requested in onCreateView.
            Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
            t.setScreenName("OnDemand - Android");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }
    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        JSONObject jsonObject=(JSONObject) onDemandJSONAdapter.getItem(position);
        // The host gets the raw JSON object of the tapped cell. A null listener, as before
        // onAttach, is only logged.
        if(listener!=null)listener.onDemandS2DataPassed(jsonObject);
        else Log.d("STMS", "listner is NULL");
    }

    private void queryOnDemand(){
        AsyncHttpClient client = new AsyncHttpClient();
        // The endpoint is read as a top-level JSON array, so the array form of onSuccess receives
        // it.
        client.get(QUERY_URL, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                onDemandJSONAdapter.updateData(jsonArray,refreshing);
                refreshing=0;
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshing=1;
        queryOnDemand();
        // The spinner is hidden immediately, before the new data arrives.
        swipeRefreshLayout.setRefreshing(false);
    }
    @Override
    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {
        // Only detachment is checked: onDemand is assigned in onCreateView before the ad task
        // starts, so it is already set when this runs.
        if (getActivity() == null) {
            return;
        }
        onDemandBannerAd = output;
        ImageButton onDemandBannerAdButton = (ImageButton) onDemand.findViewById(R.id.bannerAdView);
        Picasso.with(getActivity().getApplicationContext()).load(onDemandBannerAd.bannerAdImageURL).placeholder(R.drawable.ic_launcher).into(onDemandBannerAdButton);


        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);
        onDemandBannerAdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ClickBannerAdTask().execute("banner_ad_plays_id=" + onDemandBannerAd.bannerAdPlaysId);
                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                // A non-zero view page moves the pager to the in-app tab from GetViewPage; zero
                // opens the click URL in a browser. The click is reported first in both cases.
                if (onDemandBannerAd.bannerAdViewPage != 0) {

                    mViewPager.setCurrentItem(onDemandBannerAd.GetViewPage(onDemandBannerAd.bannerAdViewPage));

                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onDemandBannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });
    }

}
