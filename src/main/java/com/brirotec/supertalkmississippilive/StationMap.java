/*
 * Lists station locations from a JSON feed and opens a detail screen for the tapped one.
 * onCreateView sets up the list and starts queryMap, whose success handler hands the "locations"
 * array to JSONMapAdapter; failures are ignored, so the list keeps what it had. Each time the tab
 * becomes visible, setUserVisibleHint requests a banner ad and sends an analytics screen view.
 * processBannerAd then shows the ad and sets what a click on it does.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class StationMap extends Fragment implements AdapterView.OnItemClickListener, GetBannerAdTask.BannerAdResponse {

    private static final String QUERY_URL = "http://www.station.example/wp-content/plugins/stream_srv/stream_srv_src/app_android_json_feed.php";  //JSON URL for Android

    JSONMapAdapter mapJSONAdapter;
    ListView mapListView;
    View station_map;
    GetBannerAdTask.BannerAdHolder station_mapBannerAd;
    ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        station_map = inflater.inflate(R.layout.station_map_frag, container, false);
        mapListView = (ListView) station_map.findViewById(R.id.map_listview);
        mapListView.setOnItemClickListener(this);
        mapJSONAdapter = new JSONMapAdapter(getActivity().getApplicationContext(), LayoutInflater.from(getActivity()));
        mapListView.setAdapter(mapJSONAdapter);
        // Fetches once per view creation, not on each visibility change.
        queryMap();
        return station_map;
    }
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    Log.d("STMS", "in setUserVisibleHint Map");
	    if (isVisibleToUser) {
	    	 Log.d("STMS", "Map is visible");
             String versionCode = "3.0.4";
	    	 // show_id=0 asks for an ad that is not tied to any show.
	    	 new GetBannerAdTask(this).execute("app_page_id=0&show_id=0&version="+ versionCode +"&os_type=Android&media_cache="  );
	 		Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
	 		t.setScreenName("Station Map - Android");
	 		t.send(new HitBuilders.AppViewBuilder().build());
	    }
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter's items are the JSONObjects from the locations array.
        JSONObject jsonObject = (JSONObject) mapJSONAdapter.getItem(position);

        String name = jsonObject.optString("Name");
        String address = jsonObject.optString("Address");
        String latitude = jsonObject.optString("Latitude");
        String longitude = jsonObject.optString("Longitude");

        // All four values travel as strings, including latitude and longitude. Missing keys arrive
        // as empty strings.
        Intent detailIntent = new Intent(getActivity().getApplicationContext(), MapDetailActivity.class);
        detailIntent.putExtra("name", name);
        detailIntent.putExtra("address", address);
        detailIntent.putExtra("latitude", latitude);
        detailIntent.putExtra("longitude", longitude);
        startActivity(detailIntent);
    }

    private void queryMap() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(QUERY_URL, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // optJSONArray yields null when "locations" is absent, and that null goes to
                // updateData as is.
                mapJSONAdapter.updateData(jsonObject.optJSONArray("locations"));
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
            }
        });
    }

    @Override
    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {
        // The ad task can finish before the view exists or after the fragment has detached; in
        // either case no view is touched.
        if (station_map == null || getActivity() == null) {
            return;
        }
        station_mapBannerAd = output;
        ImageButton station_mapBannerAdButton = (ImageButton) station_map.findViewById(R.id.bannerAdView);

        Picasso.with(getActivity().getApplicationContext()).load(station_mapBannerAd.bannerAdImageURL)
                .placeholder(R.drawable.ic_launcher)
                .into(station_mapBannerAdButton);

        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);
        station_mapBannerAdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is reported first, whichever way the ad then opens.
                new ClickBannerAdTask().execute("banner_ad_plays_id=" + station_mapBannerAd.bannerAdPlaysId);
                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                if (station_mapBannerAd.bannerAdViewPage != 0) {  //If page id is set, then we display the new page in the current app
                    // The non-zero page id is passed through GetViewPage to choose the main
                    // pager's item.
                    mViewPager.setCurrentItem(station_mapBannerAd.GetViewPage(station_mapBannerAd.bannerAdViewPage));
                } else { //If no page id set open the ad url to a browser window which will be outside the app
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(station_mapBannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });
    }

}
