/*
 * Binds each news post in the two-line layout: its title as the text and its date below it.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;

/** A row for a news post: its title and date. */
public class JSONNewsAdapter extends JSONAdapter {

    public JSONNewsAdapter(Context context, LayoutInflater inflater) {
        super(context, inflater, R.layout.row_two_line, "title", "date");
    }
}
