/*
 * Binds each note of a recording in the two-line layout: the note as the text and its noteTime
 * below it.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;

/** A row for a recording's note: the note and its time. */
public class JSONOnDemandS3Adapter extends JSONAdapter {

    public JSONOnDemandS3Adapter(Context context, LayoutInflater inflater) {
        super(context, inflater, R.layout.row_two_line, "note", "noteTime");
    }
}
