/*
 * Loads one news post as JSON from the URL in the postUrl extra and renders it in a WebView.
 * onCreate starts the request only for a non-empty URL. The success handler builds one HTML string
 * from the post's thumbnail, title, author, date, body and an optional YouTube embed, and stores
 * it in postContent. It then logs an analytics screen view and loads the HTML. A failed request
 * leaves the page blank.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity {
    private WebView newsDetailWebView;
    private String postContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity_detail);
        newsDetailWebView = (WebView) findViewById(R.id.news_detail_webview);
        String postUrl = getIntent().getExtras().getString("postUrl");
        if(postUrl.length()>0)getNewsPost(postUrl);
    }
    private void getNewsPost(String postUrl){
        AsyncHttpClient client = new AsyncHttpClient();
        // ?json=1 is appended directly, so the post URL is expected to have no query string of its
        // own.
        client.get(postUrl + "?json=1",new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String postImage;
                JSONObject postObject = jsonObject.optJSONObject("post");
                // Removing this style rule makes elements that the post marks as hidden show up in
                // the WebView.
                try {                    String postRawContent = postObject.getString("content").replaceAll("visibility: hidden;", "");
                    JSONObject postAuthor = postObject.optJSONObject("author");
                    String postName = "By " + postAuthor.getString("name") + "<br />";
                    JSONObject postThumbnail = postObject.optJSONObject("thumbnail_images");
                    // The image block is empty when the post has no thumbnail_images or no full
                    // entry; otherwise the full-size image is shown at full width.
                    if(postThumbnail==null||postThumbnail.optJSONObject("full")==null) postImage="";else {
                        JSONObject postFull = postThumbnail.optJSONObject("full");
                        postImage = "<img src='" + postFull.getString("url") + "' style='width:100%;'><br />";
                    }
                    String postTitle = "<div style='font-size:16;margin:5px 10px;text-align:center;'>" + postObject.getString("title") + "</div>";
                    JSONObject postCustomFields = postObject.optJSONObject("custom_fields");
                    // custom_fields is optional, and a missing field or a missing ag_video_url
                    // array both mean no video is shown.
                    JSONArray postYouTubeRaw = postCustomFields==null ? null : postCustomFields.optJSONArray("ag_video_url");
                    String postYouTube;
                    if(postYouTubeRaw==null){
                        Log.d("STMS","youtube Empty");
                        postYouTube = "";
                    }
                    else {
                        Log.d("STMS", postYouTubeRaw.get(0).toString());
                        // Only the first URL is used, and its video id is everything after the
                        // last '='. For a link ending in v=abc123 the id is abc123. A URL with no
                        // '=' is used whole, because lastIndexOf returns -1.
                        String postYouTubeNumber = (postYouTubeRaw.get(0).toString().substring(postYouTubeRaw.get(0).toString().lastIndexOf("=") + 1));
                        postYouTube = "<iframe width=\"100%\" src=\"http://www.youtube.com/embed/" + postYouTubeNumber + "?modestbranding=1;rel=0;showinfo=0;autoplay=0;autohide=1;yt:stretch=16:9;wmode=transparent;\" frameborder=\"0\" allowfullscreen></iframe>";
                        Log.d("STMS", postYouTube);
                    }
                    String dateStr = postObject.getString("date");
                    // The server date is parsed with this pattern and rewritten as full month
                    // name, two-digit day and year, prefixed with On.
                    SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date dateObj = null;
                    try {
                        dateObj = curFormater.parse(dateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat postFormater = new SimpleDateFormat("MMMM dd, yyyy");
                    String newDateStr = "On " + postFormater.format(dateObj);

                    // The page renders in this order: image, title, author line, date, body,
                    // video.
                    postContent = postImage + postTitle + postName + newDateStr + postRawContent+postYouTube;
                    // Get tracker.
                    Tracker t = ((SuperTalkMSLive) getApplication()).getTracker(
                            SuperTalkMSLive.TrackerName.APP_TRACKER);
                    t.setScreenName("NewsMS - "+postObject.getString("title")+" - Android");
                    t.send(new HitBuilders.AppViewBuilder().build());


                }catch(JSONException e){
                    e.printStackTrace();
                }
                WebSettings webSettings = newsDetailWebView.getSettings();
                // JavaScript is enabled so that scripts in the post body and the embedded player
                // can run.
                webSettings.setJavaScriptEnabled(true);
                newsDetailWebView.loadDataWithBaseURL("", postContent, "text/html", "UTF-8", "");
                // A plain WebViewClient makes links tapped in the content load inside this WebView
                // instead of handing them to another app.
                newsDetailWebView.setWebViewClient(new WebViewClient());
            }
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {

            }
        });
    }
}
