/*
 * Shows a paged list of news posts fetched as JSON, opens a tapped post in NewsDetailActivity, and
 * fills a banner ad each time the tab becomes visible. onCreateView loads the first page and wires
 * an endless-scroll listener that calls queryNews with the page counter loadCountInt. Each
 * response goes to the JSONNewsAdapter together with the refreshing flag. Pull-to-refresh resets
 * the counter and sets that flag before reloading page 0. Banner data arrives later from
 * GetBannerAdTask through processBannerAd, which needs the view inflated in onCreateView.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class News extends Fragment    implements AdapterView.OnItemClickListener,
                                                SwipeRefreshLayout.OnRefreshListener,
                                                GetBannerAdTask.BannerAdResponse
{
    /**
     * Next page number to request. queryNews moves it to 2 after any page-0 request, and loadMore
     * reads it before incrementing, so the pages requested are 0, then 2, 3, 4 and so on.
     */
    private Integer loadCountInt=0;
    /**
     * Set to 1 only by onRefresh; the next successful response passes it to updateData and puts it
     * back to 0.
     */
    private Integer refreshing=0;
    GetBannerAdTask.BannerAdHolder newsBannerAd;
    private static final String QUERY_PRE_URL="http://www.media-portal.example/category/news/page/";
    private static final String QUERY_POST_URL = "/?json=get_recent_posts";
    ListView newsListView;
    JSONNewsAdapter newJSONAdapter;
    ViewPager mViewPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    View news;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        news = inflater.inflate(R.layout.news_frag, container, false);
        newsListView = (ListView) news.findViewById(R.id.news_listview);
        newsListView.setOnItemClickListener(this);
        newJSONAdapter=new JSONNewsAdapter(getActivity().getApplicationContext(),LayoutInflater.from(getActivity()));
        newsListView.setAdapter(newJSONAdapter);
        queryNews(loadCountInt.toString());
        newsListView.setOnScrollListener(new InfiniteScrollListener(1) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
            queryNews(loadCountInt.toString());
            loadCountInt++;
        }});
        swipeRefreshLayout = (SwipeRefreshLayout) news.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        return news;
    }

    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("STMS", "in setUserVisibleHint News");
        if (isVisibleToUser) {
            Log.d("STMS", "OD Contain is News");
            String versionCode = "3.0.4";
            // Every time the tab becomes visible, a fresh banner is requested for page id 0, and
            // the result comes back through processBannerAd.
            new GetBannerAdTask(this).execute("app_page_id=0&show_id=0&version="+versionCode+"&os_type=Android&media_cache=");

            Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
            t.setScreenName("NewsMS Current Stories- Android");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // optString gives an empty string when the item has no url, and NewsDetailActivity then
        // skips loading.
        String postUrl =((JSONObject)newJSONAdapter.getItem(position)).optString("url");
        Intent detailIntent = new Intent(getActivity().getApplicationContext(), NewsDetailActivity.class);
        detailIntent.putExtra("postUrl",postUrl);
        startActivity(detailIntent);
    }
    //loadMoreNewsPost
    private void queryNews(String loadCountString) {
        // A page-0 request moves the counter to 2, so the next scroll load asks for page 2; this
        // happens both on first load and after onRefresh.
        if(loadCountString.equals("0"))loadCountInt+=2;
        String urlString="";
        try {
            // The page number is URL-encoded and placed between the prefix and suffix, so page 2
            // requests .../page/2/?json=get_recent_posts.
            urlString = URLEncoder.encode(loadCountString,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(QUERY_PRE_URL + urlString + QUERY_POST_URL, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                newJSONAdapter.updateData(jsonObject.optJSONArray("posts"),refreshing);
                refreshing=0;
            }

            // A failed request leaves both the list and the refreshing flag unchanged.
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
            }
        });
    }




    @Override
    public void onRefresh() {
        loadCountInt=0;
        refreshing=1;
        queryNews(loadCountInt.toString());
        // The spinner is hidden at once, not when data arrives, because queryNews only starts an
        // asynchronous request.
        swipeRefreshLayout.setRefreshing(false);
    }
    @Override
    public void processBannerAd(GetBannerAdTask.BannerAdHolder output) {
        // The ad task can finish after the view is gone or the fragment is detached, so both are
        // checked before any view is touched.
        if (news == null || getActivity() == null) {
            return;
        }
        newsBannerAd = output;
        ImageButton newsBannerAdButton = (ImageButton) news.findViewById(R.id.bannerAdView);
        Picasso.with(getActivity().getApplicationContext()).load(newsBannerAd.bannerAdImageURL).placeholder(R.drawable.ic_launcher).into(newsBannerAdButton);


        Log.d("STMS", "MainActivity.FIRST_LOAD: " + MainActivity.FIRST_LOAD);
        newsBannerAdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ClickBannerAdTask().execute("banner_ad_plays_id=" + newsBannerAd.bannerAdPlaysId);
                mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                // A non-zero view page means the ad points inside the app, so the pager switches
                // to the tab from GetViewPage; otherwise the click URL opens in a browser. The
                // click is reported in both cases.
                if (newsBannerAd.bannerAdViewPage != 0) {
                    mViewPager.setCurrentItem(newsBannerAd.GetViewPage(newsBannerAd.bannerAdViewPage));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsBannerAd.bannerAdClickURL));
                    startActivity(browserIntent);
                }
            }
        });
    }
}
