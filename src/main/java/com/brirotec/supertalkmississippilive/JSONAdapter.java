/*
 * Holds rows from JSON arrays and shows them in a list or grid. updateData either appends a batch
 * or replaces the rows, then notifies the view. getView inflates rowLayout for new cells, reuses
 * recycled ones, and binds textField to row_text and subtextField to row_subtext. Subclasses fix
 * only the layout and the two field names.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The rows of a JSON array: one field of each row as its text, and another, where the row layout has room, below it. */
public class JSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Starts empty, so getCount is 0 until the first updateData.
     */
    JSONArray mJsonArray = new JSONArray();
    private final int rowLayout;
    private final String textField, subtextField;

    JSONAdapter(Context context, LayoutInflater inflater, int rowLayout, String textField, String subtextField) {
        mContext = context;
        mInflater = inflater;
        this.rowLayout = rowLayout;
        this.textField = textField;
        this.subtextField = subtextField;
    }

    /** refreshing 1 replaces the rows (pull-to-refresh); 0 adds the new rows after them (first load, next page). */
    public void updateData(JSONArray jsonArray, Integer refreshing) {
        // Only the value 1 replaces the rows; any other value appends.
        if (refreshing == 1) {
            mJsonArray = new JSONArray();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // Appends in order, so 5 rows followed by a page of 2 gives 7, and row positions run
            // on from the earlier rows.
            mJsonArray.put(jsonArray.opt(i));
        }
        // One notification per call, even for a whole page. The On Demand tests count these
        // notifications.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different row after a refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell was inflated from the same rowLayout, so it already has the needed
        // views.
        if (convertView == null) {
            convertView = mInflater.inflate(rowLayout, parent, false);
        }
        JSONObject jsonObject = (JSONObject) getItem(position);
        ((TextView) convertView.findViewById(R.id.row_text)).setText(jsonObject.optString(textField));
        TextView subtext = (TextView) convertView.findViewById(R.id.row_subtext);
        // Layouts without a row_subtext view, such as row_show, skip the second field.
        if (subtext != null) {
            subtext.setText(jsonObject.optString(subtextField));
        }
        return convertView;
    }
}
