/*
 * Bridge for the player page's JavaScript, registered by OnDemandS3Fragment as "Android".
 * showToast logs each message; its branches for the play-trigger messages have no effect.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppInterface extends Activity {
	/** Instantiate the interface and set the context */
    Context mContext;
    WebAppInterface(Context c) {
       mContext = c;
    }

    /** Log a message sent from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Log.d("STMS", "toast: " + toast);
        if (toast.contains("playTriggered")) {
        } else if (toast.contains("playLiveTriggered")) {
        }
    }
}
