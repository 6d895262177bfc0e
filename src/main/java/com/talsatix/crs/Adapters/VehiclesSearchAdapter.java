/*
 * Searches vehicles on the server either by plate number or by fleet code, as fixed by the isReg
 * flag given at construction. The same flag picks which field the request carries and which field
 * each row shows, so the row text matches what was typed.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.View;

import com.callalix.mcc.Adapters.ServerSearchAdapter;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;

import retrofit2.Call;

/**
 * Autocomplete adapter whose filter searches all vehicles on the server, whatever their status,
 * by plate number or fleet code (isReg); each row shows the field searched.
 */
public class VehiclesSearchAdapter extends ServerSearchAdapter<Vehicle> {

    /**
     * true searches and shows plate numbers, and false searches and shows fleet codes.
     */
    private boolean isReg;

    public VehiclesSearchAdapter(Context context, boolean isReg, View view) {
        super(context, view);
        this.isReg = isReg;
    }

    public Vehicle getVehicleAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        return isReg ? getAt(index).getPlateNo() : getAt(index).getFleetCode();
    }

    @Override
    protected Call<WebResponse<WebResponseList<Vehicle>>> search(String text, String token) {
        VehicleSearchRequest request = new VehicleSearchRequest();
        // Empty text leaves both fields unset, so the request has no number filter. Otherwise the
        // text is upper-cased, so "dxb 12" is sent as "DXB 12".
        if (text.length() > 0) {
            if (isReg)
                request.setPlateNo(text.toUpperCase());
            else
                request.setFleetCode(text.toUpperCase());
        }
        return WebServiceFactory.getInstance().searchVehicle(request, token);
    }
}
