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
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Autocomplete adapter whose filter searches all vehicles on the server, whatever their status,
 * by plate number or fleet code (isReg); each row shows the field searched.
 */
public class VehiclesSearchAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private boolean isReg;
    private View adapterView;

    private List<Vehicle> resultList = new ArrayList<>();

    public VehiclesSearchAdapter(Context context, boolean isReg, View view) {
        this.mContext = context;
        this.isReg = isReg;
        this.adapterView = view;
    }

    public Vehicle getVehicleAt(int index) {
        return resultList.get(index);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return isReg ? resultList.get(index).getPlateNo() : resultList.get(index).getFleetCode();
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
                // Runs on the filter's worker thread, so searchVehicle may block on the network.
                FilterResults filterResults = new FilterResults();
                if(adapterView != null && !adapterView.hasFocus()){
                    //skip the search while the bound view has no focus
                    return  filterResults;
                }
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // "suggest" becomes an empty search.
                if (constraint.equals("suggest")){
                    constraint = "";
                }
                List<Vehicle> items = searchVehicle(constraint.toString());

                // A null list, which only follows a 401, is published as an empty result.
                if (items != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                else {
                    filterResults.values = new ArrayList<Vehicle>();
                    filterResults.count = 0;
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result keeps the old rows.
                if (results != null && results.count > 0) {
                    resultList = (List<Vehicle>) results.values;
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
    private ArrayList<Vehicle> searchVehicle(String text) {
        ArrayList<Vehicle> items = new ArrayList<Vehicle>();

        VehicleSearchRequest request = new VehicleSearchRequest();
        if (text.length() > 0) {
            if (isReg)
                request.setPlateNo(text.toUpperCase());
            else
                request.setFleetCode(text.toUpperCase());
        }

        Call<WebResponse<WebResponseList<Vehicle>>> call =
                WebServiceFactory.getInstance().searchVehicle(request, AppUtils.getAuthToken(mContext));
        try
        {
            Response<WebResponse<WebResponseList<Vehicle>>> response = call.execute();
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
                WebResponseList<Vehicle> webResponseList = response.body().getResult();
                if(webResponseList != null)
                    items = (ArrayList<Vehicle>) webResponseList.getItems();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return items;
    }
}
