/*
 * Reports a banner ad click to the server on a background thread. The caller passes a ready-made
 * query string, which is appended to the fixed endpoint, and the response body is read only so it
 * can be logged. Nothing is returned, so no work follows in onPostExecute.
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

public class ClickBannerAdTask extends AsyncTask<String, Void, Void> {

    private final static String SEND_CLICK_QUERY_URL = "http://www.station.example/wp-content/plugins/stream_srv/stream_srv_src/app_send_banner_ad_click.php?";


    @Override
    protected Void doInBackground(String... params) {

        // params[0] must already be in key=value form, e.g. banner_ad_plays_id=42; it is appended
        // without encoding.
        String urlString = SEND_CLICK_QUERY_URL + params[0];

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
                Log.d("STMS", "response: " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
