package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callalix.mcc.Models.VoucherLine;
import com.talsatix.crs.R;

import java.util.ArrayList;

/**
 * Rows of a movement's service voucher lines: the line's description and a check box that marks
 * the line done on the VoucherLine itself, so the list handed on carries the marks.
 */
public class ServiceItemsAdapter extends ArrayAdapter<VoucherLine> {

    private int mResource;

    public ServiceItemsAdapter(Context context, int resource, ArrayList<VoucherLine> items) {
        super(context, resource, items);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        final VoucherLine item = getItem(position);
        TextView name = v.findViewById(R.id.name);
        CheckBox done = v.findViewById(R.id.checkbox);
        name.setText(item.getDescription());
        // The listener is cleared first so that binding a reused row does not mark the old line.
        done.setOnCheckedChangeListener(null);
        done.setChecked(item.isDone());
        done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                item.setDone(b);
            }
        });
        return v;
    }
}
