package com.solvalor.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Thermostat network names for the spinner, below the "Available Thermostats" header at position 0.
 */
public class ThermostatSpinnerAdapter extends ArrayAdapter<String> {

    public ThermostatSpinnerAdapter(Context context, int resource, List<String> names) {
        super(context, resource, names);
    }

    /**
     * Replaces the names after the header with the given ones, in their order.
     */
    public void updateResults(List<String> names) {
        setNotifyOnChange(false);
        String header = getCount() > 0 ? getItem(0) : null;
        clear();
        if (header != null) {
            add(header);
        }
        addAll(names);
        notifyDataSetChanged();
    }

    /**
     * Appends the names that the list does not hold yet.
     */
    public void addMissing(List<String> names) {
        for (String name : names) {
            if (getPosition(name) < 0) {
                add(name);
            }
        }
    }
}
