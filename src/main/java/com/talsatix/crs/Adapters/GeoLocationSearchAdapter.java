/*
 * Sends the typed text as the key word of a GeoLocationSearchRequest and shows each result by its
 * title. getGeoLocationAt gives the whole GeoLocation for a chosen row.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.View;

import com.callalix.mcc.Adapters.ServerSearchAdapter;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Network.Entities.Request.GeoLocationSearchRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;

import retrofit2.Call;

/**
 * Autocomplete adapter whose filter searches geo locations on the server by key word; each row
 * shows the location's title.
 */
public class GeoLocationSearchAdapter extends ServerSearchAdapter<GeoLocation> {

    public GeoLocationSearchAdapter(Context context, View view) {
        super(context, view);
    }

    public GeoLocation getGeoLocationAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        return getAt(index).getTitle();
    }

    @Override
    protected Call<WebResponse<WebResponseList<GeoLocation>>> search(String text, String token) {
        GeoLocationSearchRequest request = new GeoLocationSearchRequest();
        // Unlike the agreement and vehicle searches, the text is sent as typed, without
        // upper-casing, and it is set even when empty.
        request.setKeyWord(text);
        return WebServiceFactory.getInstance().searchGeoLocations(request, token);
    }
}
