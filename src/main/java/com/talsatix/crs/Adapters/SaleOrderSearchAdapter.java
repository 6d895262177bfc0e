package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.View;

import com.callalix.mcc.Adapters.ServerSearchAdapter;
import com.callalix.mcc.Network.Entities.Request.IdRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.talsatix.crs.Models.Voucher;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Autocomplete adapter over the sale orders of the chosen customer: the filter loads that
 * customer's sale orders from the server and keeps those whose number contains the typed text.
 * With no customer set it finds nothing.
 */
public class SaleOrderSearchAdapter extends ServerSearchAdapter<Voucher> {

    private Integer contactId;

    public SaleOrderSearchAdapter(Context context, View view) {
        super(context, view);
    }

    public void setContactId(Integer contactId) {
        this.contactId = contactId;
    }

    public Voucher getVoucherAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        return getAt(index).getVoucherNo();
    }

    @Override
    protected Call<WebResponse<WebResponseList<Voucher>>> search(String text, String token) {
        if (contactId == null)
            return null;
        IdRequest request = new IdRequest();
        request.setId(contactId);
        return WebServiceFactory.getInstance().getSaleOrders(request, token);
    }

    @Override
    protected List<Voucher> keep(List<Voucher> vouchers, String text) {
        List<Voucher> items = new ArrayList<Voucher>();
        for (Voucher voucher : vouchers)
            if (voucher.getVoucherNo() != null && voucher.getVoucherNo().toUpperCase().contains(text.toUpperCase()))
                items.add(voucher);
        return items;
    }
}
