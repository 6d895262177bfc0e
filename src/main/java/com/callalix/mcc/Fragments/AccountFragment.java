/*
 * Shows an account screen with a single change-password row whose title and detail texts are
 * localized. Tapping that row pushes ChangePasswordFragment through addFragment, tagged with its
 * class name.
 */
package com.callalix.mcc.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talsatix.crs.R;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    public AccountFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar title and both texts come from getlocalizeString, with the English
        // defaults supplied here.
        getActionBar().setTitle(getlocalizeString("Account", "Account"));
        view.findViewById(R.id.layout_password).setOnClickListener(this);


        TextView title = view.findViewById(R.id.title);
        TextView detail = view.findViewById(R.id.detail);
        title.setText(getlocalizeString("ChangePassword", "Change password"));
        detail.setText(getlocalizeString("UniquePasswordMessage", "Choose a unique password to protect your account"));

    }

    @Override
    public void onClick(View view) {
        // Only the password row is registered with this listener, so any other id falls through
        // without action.
        switch (view.getId()) {
            case R.id.layout_password:
                ChangePasswordFragment fragment = ChangePasswordFragment.newInstance();
                addFragment(fragment, fragment.getClass().getName());
                break;
        }
    }
}
