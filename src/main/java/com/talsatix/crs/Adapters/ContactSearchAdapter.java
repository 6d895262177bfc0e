package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.View;

import com.callalix.mcc.Adapters.ServerSearchAdapter;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Network.Entities.Request.ContactSearchRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.talsatix.crs.Enums.ContactType;

import retrofit2.Call;

/**
 * Autocomplete adapter whose filter searches contacts of one ContactType on the server by name.
 * Subclasses add their own filters to the request in fillRequest.
 */
public class ContactSearchAdapter extends ServerSearchAdapter<Contact> {

    private ContactType contactType;

    public ContactSearchAdapter(Context context, ContactType type, View view) {
        super(context, view);
        this.contactType = type;
    }

    public Contact getContactAt(int index) {
        return getAt(index);
    }

    @Override
    public String getItem(int index) {
        return getAt(index).getName();
    }

    /**
     * Puts the typed text and the adapter's filters on the request.
     */
    protected void fillRequest(ContactSearchRequest request, String text) {
        if (text.length() > 0)
            request.setName(text);
        if (contactType != null)
            request.setContactType(contactType.name());
    }

    @Override
    protected Call<WebResponse<WebResponseList<Contact>>> search(String text, String token) {
        ContactSearchRequest request = new ContactSearchRequest();
        fillRequest(request, text);
        return WebServiceFactory.getInstance().searchContacts(request, token);
    }
}
