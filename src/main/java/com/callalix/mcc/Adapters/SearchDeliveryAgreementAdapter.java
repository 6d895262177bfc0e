/*
 * Supplies autocomplete suggestions of delivery agreements. Its Filter sends the typed text to a
 * delivery vehicle search and keeps the returned Agreement list in resultList, and getView shows
 * each agreement as a row. The isReg flag picks the row text, either the vehicle plate number or
 * the agreement number. setNrmSubType decides whether typed text is searched as a plate or as an
 * agreement number, and its value is also sent as the movement subtype. Callers read a chosen row
 * back with getDeliveryVehicleAt or getVehicleAt, by its position in the current list.
 */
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
import com.callalix.mcc.Enums.NrmSubtype;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.DeliveryAgreementRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SearchDeliveryAgreementAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private boolean isReg;

    /**
     * Replaced by publishResults on the UI thread whenever a search returns items; it starts
     * empty, so getCount is 0 at first.
     */
    private List<Agreement> resultList= new ArrayList<>();
    private SearchVehicleType searchForType;
    private boolean onlyIdle;
    /**
     * The default is agreement delivery, under which typed text is searched as a plate number; any
     * other value searches it as an agreement number.
     */
    private int nrmSubType = NrmSubtype.NRM_AgreementDelivery.getValue();
    private View adapterView;
    int nrmType;

    public SearchDeliveryAgreementAdapter(Context context, boolean isReg) {
        mContext = context;
        this.isReg = isReg;
        searchForType = SearchVehicleType.NONE;
    }

    public SearchDeliveryAgreementAdapter(Context context, boolean isReg, View view){
        this.mContext = context;
        this.isReg = isReg;
        this.adapterView = view;
        searchForType = SearchVehicleType.NONE;
    }

    public SearchDeliveryAgreementAdapter(Context context, boolean isReg, View view, SearchVehicleType type){
        this.mContext = context;
        this.isReg = isReg;
        this.adapterView = view;
        this.searchForType = type;
    }

    public SearchDeliveryAgreementAdapter(Context context, boolean isReg, SearchVehicleType type){
        this.mContext = context;
        this.isReg = isReg;
        this.searchForType = type;
    }

    public void setNrmType(int value){
        this.nrmType = value;
    }

    public void inculdeOnlyIdle(boolean value)
    {
        this.onlyIdle = value;
    }

    public int getNrmSubType() {
        return nrmSubType;
    }

    public void setNrmSubType(int nrmSubType) {
        this.nrmSubType = nrmSubType;
    }

    /**
     * Returns the whole Agreement; the index must be below getCount() and refers to the list
     * published last.
     */
    public Agreement getDeliveryVehicleAt(int index) {
        return resultList.get(index);
    }

    public Vehicle getVehicleAt(int index) {
        return resultList.get(index).getVehicle();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    /**
     * With isReg true the row shows the plate of the agreement's vehicle, otherwise its agreement
     * number; getView binds this same text.
     */
    @Override
    public String getItem(int index) {
        if (isReg)
            return resultList.get(index).getVehicle().getPlateNo();
        else
            return resultList.get(index).getAgreementNo();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever a new result list replaces the old one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one, and inflates a new one only otherwise.
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate a new view
            v = inflater.inflate(R.layout.vehicle_search_item, parent, false);
        }

        // Bind data to the view
        TextView plateNo = v.findViewById(R.id.text1);
        plateNo.setText(getItem(position));
        return v;
    }

    //returns a filter that can be used to constrain data with a filtering
    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a background thread and publishResults on the UI
        // thread, so the blocking search below does not hold up the UI.
        Filter custFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if(adapterView != null && !adapterView.hasFocus()){
                    //skip the search while the bound view has no focus
                    return  filterResults;
                }
                List<Agreement> items = null;
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // The literal "suggest" becomes an empty search text, so under the default subtype
                // no plate is set and the request asks for all items.
                if (constraint.equals("suggest")){
                    constraint = "";
                }
                // Example: "ab12" under the default subtype sends plate AB12 with an empty
                // agreement number; under another subtype it sends agreement number AB12 and no
                // plate.
                if(nrmSubType == NrmSubtype.NRM_AgreementDelivery.getValue())
                    items = searchVehicle("", constraint.toString().toLowerCase(), onlyIdle);
                else
                    items = searchVehicle(constraint.toString().toUpperCase(), "", onlyIdle);

                // A null list from the 401 case becomes an empty result, so nothing new is
                // published.
                if (items != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                    }
                else {
                    filterResults.values = new ArrayList<Agreement>();
                    filterResults.count = 0;
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result leaves resultList as it was and only calls
                // notifyDataSetInvalidated; only a non-empty result replaces the list.
                if (results != null && results.count > 0) {
                    resultList = (List<Agreement>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return custFilter;
    }

    /**
     * Blocking call. Returns null on a 401; otherwise it returns the server's agreements, or an
     * empty list when the body has no result or the request throws, and in that case the error is
     * only printed.
     */
    private ArrayList<Agreement> searchVehicle(String agreementNo, String plateNo, boolean onlyIdle) {
        ArrayList<Agreement> items = new ArrayList<Agreement>();

        DeliveryAgreementRequest request = new DeliveryAgreementRequest();
        if(agreementNo != null)
            request.setAgreementNo(agreementNo);
        // plateNo must not be null; an empty one leaves the plate unset, which the returnAll check
        // relies on.
        if(plateNo.length() > 0)
            request.setPlateNo(plateNo.toUpperCase());
        request.setMovementSubType(nrmSubType);
        // Asks for all agreements when no plate was given, unless the subtype is replacement
        // delivery.
        if(nrmSubType != NrmSubtype.NRM_ReplacementDelivery.getValue() && request.getPlateNo() == null)
            request.setReturnAll(true);

        Call<WebResponse<WebResponseList<Agreement>>> call;

        if (searchForType==SearchVehicleType.DELIVERY_OPEN)
            call = WebServiceFactory.getInstance().searchDeliveryVehicle(request, AppUtils.getAuthToken(mContext));
        else
            call = WebServiceFactory.getInstance().searchDeliveryVehicle(request, AppUtils.getAuthToken(mContext));
        try
        {
            Response<WebResponse<WebResponseList<Agreement>>> response = call.execute();
            //if the response code is 401, the token should be regenerated
            if(response.code() == 401)
            {
                // Re-login has to run on the UI thread; if mContext is not an Activity, the cast
                // throws, the exception is only printed, and null is still returned.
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
                // A missing body throws here and is caught below, so the method returns the empty
                // list.
                WebResponseList<Agreement> webResponseList = response.body().getResult();
                if(webResponseList != null)
                    items = webResponseList.getItems();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return items;
    }
}
