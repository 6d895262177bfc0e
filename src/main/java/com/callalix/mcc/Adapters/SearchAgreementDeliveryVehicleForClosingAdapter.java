/*
 * Supplies autocomplete suggestions of delivery items for closing. Its Filter sends the typed text
 * to a delivery-closing vehicle search and keeps the returned DeliveryItemResponse list in
 * resultList. getView shows each item's plate number in a vehicle_search_item row. The value set
 * with setNrmSubType decides whether the text is sent as a plate number or as an agreement number,
 * and it is also sent as the movement subtype. Callers read a chosen row back with
 * getDeliveryVehicleAt or getVehicleAt, using positions in the list published last.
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
import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;
import com.callalix.mcc.Network.Entities.Request.DeliveryAgreementRequest;
import com.callalix.mcc.Network.Entities.Response.DeliveryItemResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.SearchVehicleType;
import com.talsatix.crs.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SearchAgreementDeliveryVehicleForClosingAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private boolean isReg;

    /**
     * Replaced as a whole by publishResults on the UI thread; it starts empty, so getCount is 0
     * before the first search.
     */
    private List<DeliveryItemResponse> resultList= new ArrayList<>();
    private SearchVehicleType searchForType;
    private boolean onlyIdle;
    /**
     * The default is agreement delivery, under which typed text is searched as a plate number; any
     * other value searches it as an agreement number.
     */
    private int nrmSubType = NrmSubtype.NRM_AgreementDelivery.getValue();
    /**
     * Only the constructors that take a view set this; without it every constraint is searched.
     */
    private View adapterView;
    int nrmType;

    public SearchAgreementDeliveryVehicleForClosingAdapter(Context context, boolean isReg) {
        mContext = context;
        this.isReg = isReg;
        searchForType = SearchVehicleType.NONE;
    }

    public SearchAgreementDeliveryVehicleForClosingAdapter(Context context,boolean isReg, View view){
        this.mContext = context;
        this.isReg = isReg;
        this.adapterView = view;
        searchForType = SearchVehicleType.NONE;
    }

    public SearchAgreementDeliveryVehicleForClosingAdapter(Context context,boolean isReg, View view, SearchVehicleType type){
        this.mContext = context;
        this.isReg = isReg;
        this.adapterView = view;
        this.searchForType = type;
    }

    public SearchAgreementDeliveryVehicleForClosingAdapter(Context context,boolean isReg, SearchVehicleType type){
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
     * The index must be below getCount() and refers to the list published last, so a position read
     * before a newer search finishes may point to another item.
     */
    public DeliveryItemResponse getDeliveryVehicleAt(int index) {
        return resultList.get(index);
    }

    public VehicleForObjectTypeOfModel getVehicleAt(int index) {
        return resultList.get(index).getVehicle();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    /**
     * The plate number of the item's vehicle is also the text getView binds to the row.
     */
    @Override
    public String getItem(int index) {
        return resultList.get(index).getVehicle().getPlateNo();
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
        // thread, which is why the blocking network call can sit here.
        Filter custFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if(adapterView != null && !adapterView.hasFocus()){
                    //skip the search while the bound view has no focus
                    return  filterResults;
                }
                List<DeliveryItemResponse> items = null;
                // An empty result has count 0, so publishResults empties the list and invalidates.
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // The literal "suggest" becomes an empty search text; under the default subtype no
                // plate is then set, so searchVehicle asks for all items.
                if (constraint.equals("suggest")){
                    constraint = "";
                }
                // Example: typing "ab12" under the default subtype calls searchVehicle("",
                // "ab12"), which sends plate AB12; under another subtype it sends agreement number
                // AB12 and no plate.
                if(nrmSubType == NrmSubtype.NRM_AgreementDelivery.getValue())
                    items = searchVehicle("", constraint.toString().toLowerCase(), onlyIdle);
                else
                    items = searchVehicle(constraint.toString().toUpperCase(), "", onlyIdle);

                // A null list from the 401 case is turned into an empty result, so publishResults
                // clears the suggestions.
                if (items != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                    }
                else {
                    filterResults.values = new ArrayList<DeliveryItemResponse>();
                    filterResults.count = 0;
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // A non-empty result replaces resultList; an empty one clears it, so no suggestion
                // of an earlier text stays listed.
                if (results != null && results.count > 0) {
                    // The unchecked cast holds because performFiltering only stores
                    // DeliveryItemResponse lists in values.
                    resultList = (List<DeliveryItemResponse>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }};
        return custFilter;
    }

    /**
     * Blocking call. Returns null only on a 401, and an empty list when the request throws or the
     * body has no result list. A request that throws (no connection, or an error reply without a
     * body) is also reported to the user.
     */
    private ArrayList<DeliveryItemResponse> searchVehicle(String agreementNo, String plateNo, boolean onlyIdle) {
        ArrayList<DeliveryItemResponse> items = new ArrayList<DeliveryItemResponse>();

        DeliveryAgreementRequest request = new DeliveryAgreementRequest();
        // performFiltering never passes null here, so the agreement number is always set, empty in
        // the plate branch.
        if(agreementNo != null)
            request.setAgreementNo(agreementNo);
        // plateNo must not be null; an empty one leaves the plate unset, which the returnAll check
        // below relies on.
        if(plateNo.length() > 0)
            request.setPlateNo(plateNo.toUpperCase());
        request.setMovementSubType(nrmSubType);
        // Asks for all items when no plate was given, except for replacement delivery; for
        // example, "suggest" under the default subtype arrives with no plate and sets returnAll.
        if(nrmSubType != NrmSubtype.NRM_ReplacementDelivery.getValue() && request.getPlateNo() == null)
            request.setReturnAll(true);

        Call<WebResponse<WebResponseList<DeliveryItemResponse>>> call =
                WebServiceFactory.getInstance().searchVehicleForDeliveryClosing(request, AppUtils.getAuthToken(mContext));
        try
        {
            // execute() blocks this worker thread until a reply arrives or an exception is thrown.
            Response<WebResponse<WebResponseList<DeliveryItemResponse>>> response = call.execute();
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
                // A missing body throws here and ends in the catch below, which shows the internal
                // server error text.
                WebResponseList<DeliveryItemResponse> webResponseList = response.body().getResult();
                if(webResponseList != null)
                    items = webResponseList.getItems();
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An IOException shows the connection time-out text, and any other exception
                    // the internal server error text; each is looked up by key, with the English
                    // text as the fallback.
                    AppUtils.showToastMessage(e instanceof IOException ? AppUtils.getLocalizeString(mContext, "ConnectionTimeOut", "Connection time out!")
                            : AppUtils.getLocalizeString(mContext, "InternalServerError", "Internal server error!"), mContext);
                }
            });
        }
        // Holds the server's items, or the empty list from the start when the body had no result
        // or the request threw.
        return items;
    }
}
