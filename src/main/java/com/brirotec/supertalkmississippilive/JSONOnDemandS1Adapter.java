/*
 * Extends the base cell binding with an image. The base getView inflates row_show and sets
 * show_name as the text. Picasso then loads the row's icon_lg image into row_show_icon, with the
 * launcher icon shown until it arrives.
 */
package com.brirotec.supertalkmississippilive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/** A grid cell for a show: its name under its icon. */
public class JSONOnDemandS1Adapter extends JSONAdapter {

    public JSONOnDemandS1Adapter(Context context, LayoutInflater inflater) {
        super(context, inflater, R.layout.row_show, "show_name", null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View showView = super.getView(position, convertView, parent);
        // Runs for recycled cells too, so the reused image view is pointed at this row's icon
        // rather than the previous row's.
        Picasso.with(mContext)
                .load(((JSONObject) getItem(position)).optString("icon_lg"))
                .placeholder(R.drawable.ic_launcher)
                .into((ImageView) showView.findViewById(R.id.row_show_icon));
        return showView;
    }
}
