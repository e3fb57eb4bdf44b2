/*
 * Binds each station row in the two-line layout, with Name as its text and Address below it. The
 * one-argument updateData always replaces the rows, so each call shows just the stations given.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;

import org.json.JSONArray;

/** A row for a station location: its name and address. */
public class JSONMapAdapter extends JSONAdapter {

    public JSONMapAdapter(Context context, LayoutInflater inflater) {
        super(context, inflater, R.layout.row_two_line, "Name", "Address");
    }

    public void updateData(JSONArray jsonArray) {
        updateData(jsonArray, 1);
    }
}
