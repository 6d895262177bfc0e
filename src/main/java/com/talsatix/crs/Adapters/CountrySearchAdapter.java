/*
 * Backs an autocomplete field with countries from the local DatabaseManager instead of the server.
 * Each filter run queries the database with the typed text. When rows come back, they replace
 * resultList and the list is redrawn, and getItem and getView read each country's name from that
 * list.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.callalix.mcc.DataBase.DatabaseManager;
import com.talsatix.crs.Models.Country;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Autocomplete adapter over the countries stored in the local database; each row shows the
 * country name.
 */
public class CountrySearchAdapter extends BaseAdapter implements Filterable {

    private Context mContext;

    /**
     * Starts empty, so getCount is 0 before the first filter run. The filter replaces the list
     * rather than adding to it.
     */
    private List<Country> resultList = new ArrayList<>();

    public CountrySearchAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index).getName();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row as it is and inflates only a new one. Parent supplies the layout
        // params, but the row is not attached to it.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.vehicle_search_item, parent, false);
        }

        TextView name = v.findViewById(R.id.text1);
        name.setText(getItem(position));
        return v;
    }

    //returns a filter that can be used to constrain data with a filtering
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Null or empty text returns results with count 0, which publishResults treats as
                // no match.
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // "suggest" lists every stored country.
                if (constraint.equals("suggest")){
                    constraint = "";
                }
                // Filter runs performFiltering on a worker thread, so this database query stays
                // off the UI thread.
                List<Country> items = DatabaseManager.getInstance(mContext.getApplicationContext()).getCountries(constraint.toString());
                filterResults.values = items;
                filterResults.count = items.size();
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result keeps the old rows.
                if (results != null && results.count > 0) {
                    // The cast holds because performFiltering only stores a List<Country> in
                    // values.
                    resultList = (List<Country>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }
}
