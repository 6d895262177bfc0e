package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.View;

import com.talsatix.crs.Enums.ContactType;

/**
 * Contact search over customers and staff together, as an additional driver may be either; the
 * server reads that from the ADDITIONAL_DRIVER type.
 */
public class CustomerStaffSearchAdapter extends ContactSearchAdapter {

    public CustomerStaffSearchAdapter(Context context, ContactType type, View view) {
        super(context, type, view);
    }
}
