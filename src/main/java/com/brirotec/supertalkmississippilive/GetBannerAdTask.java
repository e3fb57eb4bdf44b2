/*
 * Fetches one banner ad description off the main thread and hands it back to the UI through a
 * callback. doInBackground builds the request URL, reads the whole reply as UTF-8 text and parses
 * it as JSON into a BannerAdHolder. onPostExecute then passes that holder to the BannerAdResponse
 * given in the constructor. A failed request or an unparseable reply yields null, and in that case
 * the callback is never called. BannerAdHolder also maps a server view-page code to a pager tab
 * index.
 */
package com.brirotec.supertalkmississippilive;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBannerAdTask extends AsyncTask<String, Void, GetBannerAdTask.BannerAdHolder> {

    /**
     * The host comes from the banner.ad.host system property and falls back to the literal address
     * when that property is unset.
     */
    private final static String GET_BANNER_QUERY_URL = "http://" + System.getProperty("banner.ad.host", "203.0.113.10") + "/wp-content/plugins/stream_srv/stream_srv_src/app_get_banner_ad.php?";

    public BannerAdResponse delegate = null; // Call back interface

    /**
     * Recreated at the start of each doInBackground run and returned as the task's result.
     */
    GetBannerAdTask.BannerAdHolder bannerAdHolder;

    public GetBannerAdTask(BannerAdResponse asyncResponse)
    {
        delegate = asyncResponse;//Assigning call back interface through constructor
    }

    public interface BannerAdResponse {
        void processBannerAd(BannerAdHolder output);
    }

    @Override
    protected BannerAdHolder doInBackground(String... params) {

        bannerAdHolder = new BannerAdHolder();

        // MainActivity.MEDIA_CACHE is appended raw after params[0]. Callers end their query with
        // media_cache= so that the cache value fills that parameter.
        String urlString = GET_BANNER_QUERY_URL  + params[0] + MainActivity.MEDIA_CACHE;

        Log.d("STMS", "urlString: " + urlString);

        InputStream in = null;
        String response = "";

        try {

            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        try {
            if (in != null) {
                response = IOUtils.toString(in, "UTF-8");
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = null;

        try {

            // If the connection failed, response is still the empty string and this constructor
            // throws JSONException, which sends the task down the null-return path.
            jsonObject = new JSONObject(response);

            Log.d("STMS", String.valueOf(jsonObject));

            // The opt getters never throw: a missing key gives 0 for ints and an empty string for
            // strings, so an ad without view_page reads as 0.
            bannerAdHolder.bannerAdPlaysId = jsonObject.optInt("banner_ad_plays_id");

            bannerAdHolder.bannerAdId = jsonObject.optInt("banner_ad_id");

            bannerAdHolder.bannerAdName = jsonObject.optString("banner_ad_name");

            bannerAdHolder.bannerAdWidth = jsonObject.optInt("width");

            bannerAdHolder.bannerAdHeight = jsonObject.optInt("height");

            bannerAdHolder.bannerAdViewPage = jsonObject.optInt("view_page");

            bannerAdHolder.mediaAd = jsonObject.optInt("media_ad");

            bannerAdHolder.bannerAdImageURL = jsonObject.optString("banner_ad_url");

            bannerAdHolder.bannerAdClickURL = jsonObject.optString("click_url");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return bannerAdHolder;
    }

    @Override
    protected void onPostExecute(BannerAdHolder result) {

        // Null means the request or the JSON parse failed; the delegate is then never told.
        if (result != null) {
            delegate.processBannerAd(result);
        }
    }

    public static class BannerAdHolder {

        public int bannerAdId;
        public int bannerAdPlaysId;
        public String bannerAdName;
        public int bannerAdWidth;
        public int bannerAdHeight;
        public int bannerAdViewPage;
        public String bannerAdImageURL;
        public String bannerAdClickURL;
        public int mediaAd;

        /**
         * Turns a server page code into a ViewPager tab index: 1 gives 0, 2 to 4 give 1, 5 and 6
         * give 2, 7 and 8 give 3, 9 to 11 give 4, and any other code, including 0 or a negative,
         * gives 0. For example, a view_page of 6 selects tab 2. The method reads its argument, not
         * the field, so callers pass bannerAdViewPage in explicitly.
         */
        public int GetViewPage(int bannerAdViewPage) {

            int clickViewPage;

            switch(bannerAdViewPage) {
                case 1:
                    clickViewPage = 0;
                    break;
                case 2:
                    clickViewPage = 1;
                    break;
                case 3:
                    clickViewPage = 1;
                    break;
                case 4:
                    clickViewPage = 1;
                    break;
                case 5:
                    clickViewPage = 2;
                    break;
                case 6:
                    clickViewPage = 2;
                    break;
                case 7:
                    clickViewPage = 3;
                    break;
                case 8:
                    clickViewPage = 3;
                    break;
                case 9:
                    clickViewPage = 4;
                    break;
                case 10:
                    clickViewPage = 4;
                    break;
                case 11:
                    clickViewPage = 4;
                    break;
                default:
                    clickViewPage = 0;
            }

            return clickViewPage;
        }
    }
}
