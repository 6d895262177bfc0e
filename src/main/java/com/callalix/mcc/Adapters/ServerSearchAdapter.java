package com.callalix.mcc.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Autocomplete adapter whose filter runs the subclass's server search; each row shows getItem.
 * With a view given, nothing is searched while that view has no focus.
 */
public abstract class ServerSearchAdapter<T> extends BaseAdapter implements Filterable {

    protected Context mContext;
    private View adapterView;

    private List<T> resultList = new ArrayList<>();

    protected ServerSearchAdapter(Context context, View view) {
        this.mContext = context;
        this.adapterView = view;
    }

    /**
     * The server call for the typed text, or null to find nothing.
     */
    protected abstract Call<WebResponse<WebResponseList<T>>> search(String text, String token);

    /**
     * The rows kept from the server's list.
     */
    protected List<T> keep(List<T> items, String text) {
        return items;
    }

    protected T getAt(int index) {
        return resultList.get(index);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public abstract String getItem(int index);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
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
                // Runs on the filter's worker thread, so the search may block on the network.
                FilterResults filterResults = new FilterResults();
                if (adapterView != null && !adapterView.hasFocus())
                    return filterResults;
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // "suggest" becomes an empty search.
                List<T> items = searchItems(constraint.equals("suggest") ? "" : constraint.toString());

                // A null list, which only follows a 401, is published as an empty result.
                filterResults.values = items != null ? items : new ArrayList<T>();
                filterResults.count = items != null ? items.size() : 0;
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result keeps the old rows.
                if (results != null && results.count > 0) {
                    resultList = (List<T>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    /**
     * Blocking call. Returns null only on a 401, and an empty list when the request throws or the
     * body has no result list.
     */
    private List<T> searchItems(String text) {
        List<T> items = new ArrayList<T>();
        Call<WebResponse<WebResponseList<T>>> call = search(text, AppUtils.getAuthToken(mContext));
        if (call == null)
            return items;
        try {
            Response<WebResponse<WebResponseList<T>>> response = call.execute();
            //if the response code is 401, the token should be regenerated
            if (response.code() == 401) {
                // The relogin is posted to the UI thread because this runs on the filter's thread.
                try {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext != null)
                                ((FragmentMainActivity) mContext).relogin();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            WebResponseList<T> webResponseList = response.body().getResult();
            if (webResponseList != null)
                items = keep(webResponseList.getItems(), text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
