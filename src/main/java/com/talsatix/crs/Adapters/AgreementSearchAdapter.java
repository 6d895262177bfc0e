/*
 * Turns typed text into an agreement-number search request. Each result is shown in the text field
 * by its agreement number, and getAgreementAt gives the full SearchAgreement record.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;

import com.callalix.mcc.Adapters.ServerSearchAdapter;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.talsatix.crs.Models.SearchAgreement;

import retrofit2.Call;

/**
 * Autocomplete adapter whose filter searches agreements on the server by number; each row shows
 * the agreement number.
 */
public class AgreementSearchAdapter extends ServerSearchAdapter<SearchAgreement> {

    public AgreementSearchAdapter(Context context) {
        // Passes null for the view argument that the other search adapters supply.
        super(context, null);
    }

    public SearchAgreement getAgreementAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        return getAt(index).getAgreementNo();
    }

    @Override
    protected Call<WebResponse<WebResponseList<SearchAgreement>>> search(String text, String token) {
        AgreementRequest request = new AgreementRequest();
        // Upper-cases the typed text before sending it, so "ab12" is searched as "AB12".
        request.setAgreementNo(text.toUpperCase());
        return WebServiceFactory.getInstance().searchAgreement(request, token);
    }
}
