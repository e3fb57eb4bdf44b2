/*
 * Lets OnDemand pass the JSON object of a tapped grid item to its host activity.
 */
package com.brirotec.supertalkmississippilive;

import org.json.JSONObject;

public interface OnDemandS2DataPassListener {
    public void onDemandS2DataPassed(JSONObject jo);
}
