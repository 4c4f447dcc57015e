/*
 * Binds a list of string-keyed maps to list-view rows, one row per map, showing each entry's name,
 * sync status and signal image. Every map value is read as a String, and "rssiImage" must hold a
 * drawable resource id written as decimal text.
 */
package com.beltetec.ioliving.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetec.ioliving.R;

import java.util.ArrayList;
import java.util.HashMap;

class CatcherListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, so getCount and getView see any later changes the caller makes to this
     * list.
     */
    private final ArrayList<HashMap> catchers;

    public CatcherListAdapter(Context context, ArrayList<HashMap> values) {
        this.context = context;
        this.catchers = values;
    }

    public int getCount() {
        return catchers.size();
    }

    public Object getItem(int position) {
        return catchers.get(position);
    }

    /**
     * The row position serves as the id, so ids are not stable if the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and fully filled from the map at this position.
        View rowView = inflater.inflate(R.layout.row, parent, false);
        TextView textView = rowView.findViewById(R.id.catcher_name);
        textView.setText((String) catchers.get(position).get("catcherName"));
        if (catchers.get(position).get("catcherNeverSeen") == "true") {
            // Entries whose "catcherNeverSeen" value matches "true" get dimmed text and a faded
            // icon.
            textView.setTextColor(ContextCompat.getColor(context, R.color.dimmed));
        }
        TextView syncTextView = rowView.findViewById(R.id.sync_status);
        syncTextView.setText((String) catchers.get(position).get("catcherSyncStatus"));
        ImageView imageView = rowView.findViewById(R.id.rssi_image);
        // Integer.parseInt throws NumberFormatException if "rssiImage" is missing text or not a
        // number.
        imageView.setImageResource(Integer.parseInt((String)catchers.get(position).get("rssiImage")));
        if (catchers.get(position).get("catcherNeverSeen") == "true") {
            // Alpha 90 out of 255 leaves the signal icon about one third opaque.
            imageView.setImageAlpha(90);
        }
        return rowView;
    }
}
