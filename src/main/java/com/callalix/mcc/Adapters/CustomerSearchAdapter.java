package com.callalix.mcc.Adapters;

import android.content.Context;

import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Network.Entities.Request.ContactSearchRequest;
import com.talsatix.crs.Adapters.ContactSearchAdapter;
import com.talsatix.crs.Enums.ContactType;

/**
 * Customer search by name, or by e-mail when isEmail; the rows show the field searched.
 */
public class CustomerSearchAdapter extends ContactSearchAdapter {

    private boolean isEmail;

    public CustomerSearchAdapter(Context context, boolean isEmail) {
        super(context, ContactType.CUSTOMER, null);
        this.isEmail = isEmail;
    }

    public Contact getCustomerAt(int index) {
        return getContactAt(index);
    }

    @Override
    public String getItem(int index) {
        return isEmail ? getContactAt(index).getEmail() : getContactAt(index).getName();
    }

    @Override
    protected void fillRequest(ContactSearchRequest request, String text) {
        request.setContactType(ContactType.CUSTOMER.name());
        if (text.length() > 0) {
            if (isEmail)
                request.setEmail(text);
            else
                request.setName(text);
        }
    }
}
