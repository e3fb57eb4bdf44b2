/*
 * Shows one station from its intent extras: name, address and the latitude and longitude joined as
 * text. A tap on the address starts an ACTION_VIEW with a geo URI, which the device's map app
 * handles.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** One station of the map: its name, address and coordinates; a tap on the address opens it in the map app. */
public class MapDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_detail_activity);

        Bundle extras = getIntent().getExtras();
        final String address = extras.getString("address");
        // Builds the coordinates by plain concatenation. For example, latitude "32.3" and
        // longitude "-90.2" give "32.3,-90.2", and the same text is shown and put in the geo URI.
        final String coordinates = extras.getString("latitude") + "," + extras.getString("longitude");

        ((TextView) findViewById(R.id.map_detail_name)).setText(extras.getString("name"));
        ((TextView) findViewById(R.id.map_detail_coordinates)).setText(coordinates);

        TextView addressTextView = (TextView) findViewById(R.id.map_detail_address);
        addressTextView.setText(address);
        addressTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uri.encode escapes the address's spaces and commas, so the whole address stays
                // one q value after the coordinates.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(address)));
                startActivity(mapIntent);
            }
        });
    }
}
