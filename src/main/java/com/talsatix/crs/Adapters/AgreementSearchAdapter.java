package com.talsatix.crs.Adapters;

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
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Models.SearchAgreement;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Autocomplete adapter whose filter searches agreements on the server by number; each row shows
 * the agreement number.
 */
public class AgreementSearchAdapter extends BaseAdapter implements Filterable {

    private Context mContext;

    private List<SearchAgreement> resultList = new ArrayList<>();

    public AgreementSearchAdapter(Context context) {
        this.mContext = context;
    }

    public SearchAgreement getAgreementAt(int index) {
        return resultList.get(index);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index).getAgreementNo();
    }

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

        TextView name = (TextView) v.findViewById(R.id.text1);
        name.setText(getItem(position));
        return v;
    }

    //returns a filter that can be used to constrain data with a filtering
    @Override
    public Filter getFilter() {
        Filter custFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so searchAgreement may block on the network.
                FilterResults filterResults = new FilterResults();
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // "suggest" becomes an empty search.
                if (constraint.equals("suggest")){
                    constraint = "";
                }
                List<SearchAgreement> items = searchAgreement(constraint.toString());

                // A null list, which only follows a 401, is published as an empty result.
                if (items != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                else {
                    filterResults.values = new ArrayList<SearchAgreement>();
                    filterResults.count = 0;
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result keeps the old rows.
                if (results != null && results.count > 0) {
                    resultList = (List<SearchAgreement>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return custFilter;
    }

    /**
     * Blocking call. Returns null only on a 401, and an empty list when the request throws or the
     * body has no result list.
     */
    private ArrayList<SearchAgreement> searchAgreement(String text) {
        ArrayList<SearchAgreement> items = new ArrayList<SearchAgreement>();

        AgreementRequest request = new AgreementRequest();
        request.setAgreementNo(text.toUpperCase());

        Call<WebResponse<WebResponseList<SearchAgreement>>> call =
                WebServiceFactory.getInstance().searchAgreement(request, AppUtils.getAuthToken(mContext));
        try
        {
            Response<WebResponse<WebResponseList<SearchAgreement>>> response = call.execute();
            //if the response code is 401, the token should be regenerated
            if(response.code() == 401)
            {
                // The relogin is posted to the UI thread because this runs on the filter's thread.
                try {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mContext != null)
                                ((FragmentMainActivity)mContext).relogin();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            else
            {
                WebResponseList<SearchAgreement> webResponseList = response.body().getResult();
                if(webResponseList != null)
                    items = (ArrayList<SearchAgreement>) webResponseList.getItems();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return items;
    }
}
