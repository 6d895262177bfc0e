/*
 * Works like the agreement search, but it calls searchOpenAgreements and returns
 * SearchOpenAgreement records. The row text is the agreement number, and getAgreementAt gives the
 * record.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;

import com.callalix.mcc.Adapters.ServerSearchAdapter;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.talsatix.crs.Models.SearchOpenAgreement;

import retrofit2.Call;

/**
 * Autocomplete adapter whose filter searches the open agreements still to be signed on the
 * server by number; each row shows the agreement number.
 */
public class OpenAgreementSearchAdapter extends ServerSearchAdapter<SearchOpenAgreement> {

    public OpenAgreementSearchAdapter(Context context) {
        // Passes null for the view argument.
        super(context, null);
    }

    public SearchOpenAgreement getAgreementAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        return getAt(index).getAgreementNo();
    }

    @Override
    protected Call<WebResponse<WebResponseList<SearchOpenAgreement>>> search(String text, String token) {
        AgreementRequest request = new AgreementRequest();
        // Upper-cased like the other agreement search, so "ab12" and "AB12" send the same request.
        request.setAgreementNo(text.toUpperCase());
        return WebServiceFactory.getInstance().searchOpenAgreements(request, token);
    }
}
