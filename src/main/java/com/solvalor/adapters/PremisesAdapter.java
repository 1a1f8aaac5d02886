package com.solvalor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dataTypes.Premise;

import java.util.List;

/**
 * Rows of the premises list, each showing a premise's address. The rows are built here, so the
 * resource ids given to the constructor are not inflated.
 */
public class PremisesAdapter extends ArrayAdapter<Premise> {

    public PremisesAdapter(Context context, int resource, int textViewResourceId, List<Premise> premises) {
        super(context, resource, textViewResourceId, premises);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        row.setPadding(24, 24, 24, 24);
        row.setTextSize(18);
        row.setTextColor(Color.BLACK);
        row.setText(getItem(position).getAddress());
        return row;
    }
}
