package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;

/** A row a a recording's note and its time. */
public class JSONOnDemandS3Adapter extends JSONAdapter {

    public JSONOnDemandS3Adapter(Context context, LayoutInflater inflater) {
        super(context, inflater, R.layout.row_two_line, "note", "noteTime");
    }
}
