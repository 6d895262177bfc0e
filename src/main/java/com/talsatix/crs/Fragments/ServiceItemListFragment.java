/*
 * Lists the voucher lines of the current operation's last movement in a multiple-choice list, and
 * on Next passes them to VehicleAccessoriesFragment. The operation and movement come in as JSON
 * arguments and are parsed in onCreateView. onViewCreated then fills the list once, and Next
 * stores that same list in the movement before moving on.
 */
package com.talsatix.crs.Fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Fragments.VehicleAccessoriesFragment;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.VoucherLine;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Adapters.ServiceItemsAdapter;
import com.talsatix.crs.R;

import java.util.ArrayList;

public class ServiceItemListFragment extends BaseFragment implements View.OnClickListener
{

    ListView mListView;
    ArrayList<VoucherLine> items = null;
    ServiceItemsAdapter adapter;
    Button mNext;

    MovementInfo currentMovement;
    ValidateOperationResponse currentOperation;

    public static ServiceItemListFragment newInstance(int mode, ValidateOperationResponse operationResponse, MovementInfo movement)
    {
        ServiceItemListFragment fragment = new ServiceItemListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("current_mode", mode);

        // The movement is stored only together with an operation; a movement passed without one is
        // dropped.
        if (operationResponse != null)
        {
            Gson gson = new GsonBuilder().create();
            bundle.putString("CurrentOperation", gson.toJson(operationResponse, ValidateOperationResponse.class));
            bundle.putString("CurrentMovementInfo", gson.toJson(movement, MovementInfo.class));
        }

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        items = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_vehicle_accessories, container, false);

        // Falls back to mode 1 when the key is absent.
        current_mode = getArguments().getInt("current_mode", 1);

        mNext = rootView.findViewById(R.id.va_action_next);
        mListView = rootView.findViewById(R.id.listviewcheckboxes);

        View header = rootView.findViewById(R.id.header);
        header.setVisibility(View.GONE);

        String operationJson = getArguments().getString("CurrentOperation", "");
        String movementJson = getArguments().getString("CurrentMovementInfo", "");
        Util.LogD("Json", movementJson + "");
        Util.LogE("Json", operationJson+"");

        Gson gson = new GsonBuilder().create();
        if (operationJson.length() > 0)
        {
            currentOperation = gson.fromJson(operationJson, ValidateOperationResponse.class);
        }
        if (movementJson.length() > 0)
        {
            currentMovement = gson.fromJson(movementJson, MovementInfo.class);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getlocalizeString("ServiceItems", "Service Items"));
        AppUtils.setText(mNext, getlocalizeString("Next", "Next"));
        mNext.setOnClickListener(this);

        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setTextFilterEnabled(true);

        mNext.setOnClickListener(this);

        // The adapter survives if the view is rebuilt while this fragment instance is kept, so the
        // list and its adapter are only built once.
        if (adapter == null)
        {
            if (currentOperation != null)
            {
                MovementInfo lastMovement = currentOperation.getLastMovement();
                // Replaces any previous contents with the last movement's voucher lines; with no
                // operation the list stays empty.
                items.clear();
                if (lastMovement.getVoucherLines() != null)
                {
                    items.addAll(lastMovement.getVoucherLines());
                }
            }
            adapter = new ServiceItemsAdapter(getActivity(), R.layout.list_item_services, items);
        }

        mListView.setAdapter(adapter);
        // Setting the time here means a tap within 500 ms of the view appearing is ignored.
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onClick(View v)
    {
        // Taps closer than 500 ms to the last accepted one are dropped; for example, a second tap
        // after 300 ms is ignored, while one after 600 ms goes through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId())
        {
            case R.id.va_action_next:
                // Hands over the same list the adapter shows, including any changes made on this
                // screen. Without an operation no movement was stored, so there is none to take it.
                if (currentMovement != null)
                {
                    currentMovement.setVoucherLines(items);
                }
                // Passes the current mode and the operation on unchanged, with the movement now
                // carrying this screen's list, and uses the fragment's class name as its tag.
                VehicleAccessoriesFragment fragment = VehicleAccessoriesFragment.newInstance(current_mode, currentOperation, currentMovement);
                addFragment(fragment, fragment.getClass().getName());
                break;
        }
    }
}
