package com.callalix.mcc.Adapters;

import android.content.Context;
import android.view.View;

import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.talsatix.crs.Enums.SearchVehicleType;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Autocomplete adapter whose filter searches vehicles on the server. Each row shows either the
 * plate number or the fleet code.
 */
public class VehicleSearchAdapter extends ServerSearchAdapter<Vehicle> {

    private boolean isReg;

    private SearchVehicleType searchForType;
    private boolean onlyIdle;
    int nrmType;

    public VehicleSearchAdapter(Context context, boolean isReg) {
        super(context, null);
        this.isReg = isReg;
        searchForType = SearchVehicleType.NONE;
    }

    public VehicleSearchAdapter(Context context, boolean isReg, View view, SearchVehicleType type){
        super(context, view);
        this.isReg = isReg;
        this.searchForType = type;
    }

    public VehicleSearchAdapter(Context context, boolean isReg, SearchVehicleType type){
        super(context, null);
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

    public Vehicle getVehicleAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        // isReg picks the display text: the plate when true, the fleet code otherwise.
        if (isReg)
            return getAt(index).getPlateNo();
        else
            return getAt(index).getFleetCode();
    }

    /**
     * The text is a plate number or a fleet code (isReg), sent in upper case; "suggest" lists every
     * vehicle the type allows. Idle-only adapters ask for idle vehicles; a check-in asks for hired
     * ones. NRM sends the same source and sub-statuses as the NRM QR search.
     */
    @Override
    protected Call<WebResponse<WebResponseList<Vehicle>>> search(String text, String token) {
        text = text.toUpperCase();
        VehicleSearchRequest request = new VehicleSearchRequest();
        if (text.length() > 0) {
            if (isReg)
                request.setPlateNo(text);
            else
                request.setFleetCode(text);
        }
        if (onlyIdle)
            request.setStatusId("IDL");
        else if (searchForType == SearchVehicleType.AGREEMENT_CHECK_IN)
            request.setStatusId("HIR");
        if (searchForType == SearchVehicleType.NRM_OPEN) {
            request.setSource("opennrm");
            List<Integer> subStatuses = new ArrayList<>();
            switch (nrmType) {
                case 4:    //NRM/Staff Movement
                case 5:    //Staff Car
                case 7:    //NRT
                    subStatuses.add(1);
                    subStatuses.add(8);
                    break;
                case 6:    //Sold Car Customer Movement
                    subStatuses.add(3);
                    break;
                default:
                    subStatuses.add(1);
                    subStatuses.add(7);
                    break;
            }
            request.setSubStatuses(subStatuses);
        }
        return WebServiceFactory.getInstance().searchVehicle(request, token);
    }
}
