/*
 * Builds the home screen, a grid of tiles that open the vehicle, customer, agreement, staff,
 * workshop, report, help and web-app destinations. onCreateView inflates the layout, binds the
 * tiles and checks Google Play services. onViewCreated then sets the title, version and localized
 * labels, creates mHandler and registers this fragment as the click listener. updateButtonsState
 * enables or dims tiles from the stored AppSettings, once while the labels load and again after
 * each sync through onItemSynced. onClick debounces taps and posts most screen changes to mHandler
 * with a 350 ms delay, and onDestroyView cancels any that are still pending.
 */
package com.callalix.mcc.Fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.callalix.mcc.Activities.SpeedWebView;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.AgreementOperation;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Fragments.CreateContactsFragment;
import com.talsatix.crs.Fragments.DashboardFragment;
import com.talsatix.crs.Fragments.OpenAgreementFragment;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

/**
 * One instance serves as the click listener for every wired view, and onClick tells them apart by
 * view id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each tile layout must hold its label TextView at child index 1, because loadLocalizeLables
     * casts that child without checking and a different child order would throw
     * ClassCastException.
     */
    LinearLayout addVehicle;
    LinearLayout addCustomer;

    LinearLayout open;
    LinearLayout agreementCheckout;
    LinearLayout agreementCheckin;
    LinearLayout close;

    LinearLayout staffOut;
    LinearLayout staffIn;

    LinearLayout workshopOut;
    LinearLayout workshopIn;

    TextView txtHTU;
    TextView txtReports;
    TextView txtQuries;
    TextView txtSpeedWeb;

    /**
     * Main-thread handler for the delayed navigation runnables. It is created in onViewCreated
     * before any listener is set, so onClick never sees it null.
     */
    Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.content_home, container, false);

        addVehicle   = fragmentView.findViewById(R.id.add_vehicle);
        addCustomer  = fragmentView.findViewById(R.id.add_customer);

        open         = fragmentView.findViewById(R.id.open_agreement);
        agreementCheckout  = fragmentView.findViewById(R.id.checkout_vehicle);
        agreementCheckin   = fragmentView.findViewById(R.id.checkin_vehicle);
        close        = fragmentView.findViewById(R.id.close_agreement);

        staffOut    = fragmentView.findViewById(R.id.checkout_vehicle_staff);
        staffIn     = fragmentView.findViewById(R.id.checkin_vehicle_staff);

        workshopOut  = fragmentView.findViewById(R.id.checkout_vehicle_workshop);
        workshopIn   = fragmentView.findViewById(R.id.checkin_vehicle_workshop);

        txtHTU     = fragmentView.findViewById(R.id.txt_howto);
        txtReports = fragmentView.findViewById(R.id.txt_report);
        txtQuries   = fragmentView.findViewById(R.id.txt_email);

        txtSpeedWeb = fragmentView.findViewById(R.id.txt_speed_web);

        // Called for its side effect of showing a resolution dialog; the returned availability
        // flag is not used here.
        isGooglePlayServicesAvailable();

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The localized title falls back to "CRS" when no translation exists for the key.
        getActivity().setTitle(getlocalizeString("Crs", "CRS"));

        TextView version = view.findViewById(R.id.txt_version);
        // pInfo stays null if the lookup throws, and then only the catch branch touches the label.
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version.setText("Version " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package cannot be found, the version label is left blank rather
            // than showing a partial string.
            version.setText("");

        }

        // Labels are set before the button states, because loadLocalizeLables ends by calling
        // updateButtonsState.
        loadLocalizeLables();

        // Bound to the main looper so the delayed runnables perform fragment transactions and
        // start activities on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        addVehicle.setOnClickListener(this);
        addCustomer.setOnClickListener(this);

        open.setOnClickListener(this);
        agreementCheckout.setOnClickListener(this);
        agreementCheckin.setOnClickListener(this);
        close.setOnClickListener(this);

        staffOut.setOnClickListener(this);
        staffIn.setOnClickListener(this);

        workshopOut.setOnClickListener(this);
        workshopIn.setOnClickListener(this);

        // The report and how-to clicks are registered on the txt_reports and txt_howtous ids,
        // which are the ids onClick matches.
        view.findViewById(R.id.txt_reports).setOnClickListener(this);
        view.findViewById(R.id.txt_howtous).setOnClickListener(this);

        txtSpeedWeb.setOnClickListener(this);

        // The speed-web and car-rental-market containers are clickable as a whole, so a tap
        // anywhere on the tile reaches onClick.
        view.findViewById(R.id.layout_speed_web).setOnClickListener(this);
        view.findViewById(R.id.layout_car_rental_market).setOnClickListener(this);

    }

    /**
     * Each label comes from getlocalizeString with a key and an English default. The same
     * child-index-1 TextView rule applies to every tile.
     */
    private void loadLocalizeLables() {
        ((TextView) (addVehicle.getChildAt(1))).setText(getlocalizeString("AddVehicle", "Add Vehicle"));
        ((TextView) (addCustomer.getChildAt(1))).setText(getlocalizeString("AddCustomer", "Add Customer"));

        ((TextView) (open.getChildAt(1))).setText(getlocalizeString("AgreementOpen", "Agreement Open"));
        ((TextView) agreementCheckout.getChildAt(1)).setText(getlocalizeString("AgreementCheckOut", "Agreement Check-Out"));
        ((TextView) agreementCheckin.getChildAt(1)).setText(getlocalizeString("AgreementCheckIn", "Agreement Check-In"));
        ((TextView) close.getChildAt(1)).setText(getlocalizeString("AgreementClose", "Agreement Close"));

        ((TextView) staffOut.getChildAt(1)).setText(getlocalizeString("StaffCheckOut", "Staff Check-Out"));
        ((TextView) staffIn.getChildAt(1)).setText(getlocalizeString("StaffCheckIn", "Staff Check-In"));

        ((TextView) workshopOut.getChildAt(1)).setText(getlocalizeString("WorkshopCheckOut", "Workshop Check-Out"));
        ((TextView) workshopIn.getChildAt(1)).setText(getlocalizeString("WorkshopCheckIn", "Workshop Check-In"));

        // The text-only entries are plain TextViews, so their text is set directly rather than
        // through a child.
        txtHTU.setText(getlocalizeString("HowToUse", "How to use"));
        txtReports.setText(getlocalizeString("DasboardReports", "Dashboard & Reports"));
        txtQuries.setText(getlocalizeString("ContactUsMessage", "Contact us for queries and suggestions"));

        txtSpeedWeb.setText(getlocalizeString("WebApp", "Web App"));

        // Runs last so that enabling and dimming act on tiles whose labels are already set.
        updateButtonsState();
    }

    /**
     * Null settings leave every tile in its current state. The agreement check-out and check-in
     * tiles are never passed here, so they keep the enabled state the layout gives them.
     */
    private void updateButtonsState(){
        AppSettings settings = AppUtils.getSettings(getContext());

        if (settings != null) {
            // Example: when isCanAddVehicle() is false, the add-vehicle tile and its direct
            // children are disabled and the tile's parent is drawn at 40% opacity.
            disableViewWithChild(addVehicle, settings.isCanAddVehicle());
            disableViewWithChild(addCustomer, settings.isCanAddCustomer());

            disableViewWithChild(open, settings.isCanOpenAgreement());
            disableViewWithChild(close, settings.isCanCloseAgreement());

            disableViewWithChild(staffOut, settings.isCanOpenNrm());
            disableViewWithChild(staffIn, settings.isCanCloseNrm());

            disableViewWithChild(workshopOut, settings.isCanOpenWorkshopMovement());
            disableViewWithChild(workshopIn, settings.isCanCloseWorkshopMovement());
        }
    }

    /**
     * Only direct children are changed, so views nested deeper keep their own enabled state. The
     * dimming goes on the parent rather than the layout, so the whole tile container fades,
     * background included.
     */
    private void disableViewWithChild(LinearLayout layout, boolean isEnable){
        for(int i=0; i<layout.getChildCount(); i++){
            layout.getChildAt(i).setEnabled(isEnable);
        }

        layout.setEnabled(isEnable);

        // getParent returns a ViewParent, and the cast assumes the tile sits inside a ViewGroup.
        // When it is not attached yet, only the enabled flags change.
        ViewGroup parent = (ViewGroup) layout.getParent();
        if(parent != null) {
            // Both branches set alpha explicitly, so a tile that becomes allowed after a sync
            // returns to full opacity.
            if(isEnable) {
                parent.setAlpha(1);
            } else {
                parent.setAlpha(.4f);
            }
        }
    }

    /**
     * Re-reads the settings after a sync so tiles follow newly granted or revoked permissions.
     */
    @Override
    public void onItemSynced() {
        super.onItemSynced();
        // Any exception from the refresh is printed and swallowed, so the sync callback itself
        // always completes.
        try{
            updateButtonsState();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setTextSpaneAble(TextView textView) {
        Spannable sb = new SpannableString(textView.getText());
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimary)), textView.getText().length() - 3, textView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sb);
    }

    private void setSelector(ViewGroup layout, boolean status) {
        if(status){
            layout.setBackgroundResource(R.drawable.home_item_bg_p);
            View icon = layout.getChildAt(0);
            View label = layout.getChildAt(1);

            if(icon != null) {
                ((ImageView)icon).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            }

            if(label != null) {
                ((TextView)label).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            }

        } else {
            layout.setBackgroundResource(R.drawable.home_item_bg);
            View icon = layout.getChildAt(0);
            View label = layout.getChildAt(1);

            if(icon != null) {
                ((ImageView)icon).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            }

            if(label != null) {
                ((TextView)label).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            }

        }
    }


    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    setSelector((ViewGroup)v, true);
                    break;

                case MotionEvent.ACTION_UP:
                    setSelector((ViewGroup)v, false);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    setSelector((ViewGroup)v, false);
                    break;
            }

            return false;
        }
    };

    @Override
    public void onClick(View v) {

        // measure time between two clicks
        if(SystemClock.elapsedRealtime() - mLastClickTime < 500){
            return;
        }
        // Only accepted clicks move the reference time. Example: with the last accepted tap at
        // 10,000 ms, a tap at 10,300 ms is dropped (300 < 500), and a tap at 10,600 ms is accepted
        // and becomes the new reference.
        mLastClickTime = SystemClock.elapsedRealtime();

        // An id with no matching case does nothing beyond updating the click time.
        switch (v.getId()){

            case R.id.add_vehicle:

                // isMovement(false) is called before the vehicle, customer, reports and web-app
                // destinations, and not before the agreement, staff, workshop or market ones.
                isMovement(false);

                // Unlike the other tiles, adding a vehicle opens its screen at once instead of
                // through the delayed handler.
                AddVehicleFragment fragment = AddVehicleFragment.newInstance();
                addFragment(fragment, fragment.getClass().getName());

                break;

            case R.id.add_customer:

                isMovement(false);

                // The fragment is added 350 ms after the tap on the main thread. If the view is
                // destroyed first, onDestroyView removes the runnable and no screen opens.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CreateContactsFragment f = CreateContactsFragment.newInstance(ContactType.CUSTOMER);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                break;

            case R.id.open_agreement:

                // Opening an agreement does not clear the application's symbols or documents,
                // unlike the check-out and check-in tiles.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OpenAgreementFragment f = OpenAgreementFragment.newInstance(AgreementOperation.OPEN);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                break;

            case R.id.checkout_vehicle:

                // The application's symbols and documents are cleared synchronously right after
                // posting, so they are already empty when the delayed fragment is created 350 ms
                // later.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The integer passed to newInstance, 1 here and 2 for check-in, is the
                        // only thing that tells the two AgreementFragment entries apart.
                        AgreementFragment f = AgreementFragment.newInstance(1);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;

            case R.id.checkin_vehicle:

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AgreementFragment f = AgreementFragment.newInstance(2);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;


            case R.id.close_agreement:

                // Like opening, closing reuses OpenAgreementFragment, selected by
                // AgreementOperation.CLOSE, and leaves application state untouched.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OpenAgreementFragment f = OpenAgreementFragment.newInstance(AgreementOperation.CLOSE);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                break;


            case R.id.checkout_vehicle_staff:

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Staff movements use NRMFragment with 5 for check-out and 6 for check-in,
                        // and clear application state the same way as the agreement movements.
                        NRMFragment f = NRMFragment.newInstance(5);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;

            case R.id.checkin_vehicle_staff:

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NRMFragment f = NRMFragment.newInstance(6);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;


            case R.id.checkout_vehicle_workshop:

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Workshop movements use GarageFragment with 7 for check-out and 8 for
                        // check-in, and also clear the application's symbols and documents.
                        GarageFragment f = GarageFragment.newInstance(7);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;

            case R.id.checkin_vehicle_workshop:

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GarageFragment f = GarageFragment.newInstance(8);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;


            case R.id.txt_reports:

                isMovement(false);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dashboard lives in another module's package but is added through the
                        // same addFragment call and class-name tag as the local screens.
                        DashboardFragment f = DashboardFragment.newInstance();
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                break;


            case R.id.txt_howtous:

                // The help page opens in an external viewer through ACTION_VIEW. Any exception,
                // such as no app handling the intent, is swallowed, so the tap then simply does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/how-to-use-crs")));

                } catch (Exception e) {
                }

                break;


            case R.id.layout_speed_web:

                isMovement(false);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The web app opens as a separate activity, not as a fragment, so it is
                        // not affected by this fragment's back stack.
                        Intent intent = new Intent(getActivity(), SpeedWebView.class);
                        startActivity(intent);
                    }
                }, 350);

                break;


            case R.id.layout_car_rental_market:

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The market tile opens ProfileFragment with true and, like the movement
                        // tiles, clears the application's symbols and documents before it appears.
                        ProfileFragment f = ProfileFragment.newInstance(true);
                        addFragment(f, f.getClass().getName());
                    }
                }, 350);

                ((MCCApplication)getActivity().getApplication()).removeAllSymbols();
                ((MCCApplication)getActivity().getApplication()).clearDocuments();

                break;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A tile's delayed screen change must not run once the user has left this screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when the services report SUCCESS. A user-resolvable error shows the
     * library's dialog with request code 1111, and any other error returns false without UI.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int errorCode = api.isGooglePlayServicesAvailable(getActivity());

        if (errorCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(errorCode)) {
                api.getErrorDialog(getActivity(), errorCode, 1111).show();

            }

            return false;
        }

        return true;
    }

}
