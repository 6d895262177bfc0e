package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.View;

import com.callalix.mcc.Network.Entities.Request.ContactSearchRequest;
import com.talsatix.crs.Enums.ContactType;

/**
 * Contact search of the agreement form. The driver field narrows it by contact type id or to the
 * contacts of the customer's company, as the driver option asks.
 */
public class AgreementContactSearchAdapter extends ContactSearchAdapter {

    private Integer contactTypeId;
    private Integer companyId;

    public AgreementContactSearchAdapter(Context context, ContactType type, View view) {
        super(context, type, view);
    }

    public void setContactTypeId(Integer contactTypeId) {
        this.contactTypeId = contactTypeId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    @Override
    protected void fillRequest(ContactSearchRequest request, String text) {
        super.fillRequest(request, text);
        request.setContactTypeId(contactTypeId);
        request.setCompanyId(companyId);
    }
}
