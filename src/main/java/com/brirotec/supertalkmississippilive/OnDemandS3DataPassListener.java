/*
 * Lets the host receive the episode row tapped in the on-demand list.
 */
package com.brirotec.supertalkmississippilive;

import org.json.JSONObject;

public interface OnDemandS3DataPassListener {
    void onDemandS3DataPassed(JSONObject data);
}
