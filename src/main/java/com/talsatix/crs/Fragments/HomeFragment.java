/*
 * Shows the home layout and sets the action bar title to the app name each time its view is
 * created.
 */
package com.talsatix.crs.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalix.mcc.Fragments.BaseFragment;
import com.talsatix.crs.R;

public class HomeFragment extends BaseFragment {

    public HomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActionBar().setTitle(getString(R.string.app_name));
    }

}
