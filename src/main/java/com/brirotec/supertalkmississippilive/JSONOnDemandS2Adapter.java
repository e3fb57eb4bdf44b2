/*
 * Binds each recording of a show in the two-line layout: its title as the text and its date below
 * it.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;

/** A row for a show's recording: its title and date. */
public class JSONOnDemandS2Adapter extends JSONAdapter {

    public JSONOnDemandS2Adapter(Context context, LayoutInflater inflater) {
        super(context, inflater, R.layout.row_two_line, "title", "date");
    }
}
