package com.callalix.mcc.Fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.OperationInfo;
import com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest;
import com.callalix.mcc.Network.Entities.Request.DeliveryAgreementRequest;
import com.callalix.mcc.Network.Entities.Request.SaveMovementRequest;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleStatusRequest;
import com.callalix.mcc.Network.Entities.Response.DeliveryItemResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.gson.Gson;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.VehicleStatusDetails;
import com.talsatix.crs.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the movement screens share: menu entry, popup choices, the marks and notes screens, and server look-ups. */
abstract class MovementTestCase extends AppTestCase {

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T menu(FragmentMainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        settle();
        return (T) top(activity);
    }

    static <T extends View> T view(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    /** Taps the anchor and the entry of the popup menu it opens. */
    static void choose(View anchor, String title) {
        click(anchor);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a menu for " + title, popup != null && popup.isShowing());
        View content = popup.getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        fail("no entry " + title);
    }

    /** Taps a date field and confirms its picker on the day that many days from today. */
    static void date(View field, int days) {
        click(field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps a time field and confirms its picker on that hour and minute. */
    static void time(View field, int hour, int minute) {
        click(field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Km, fuel level and branch, as every movement screen asks for them. */
    static void readings(Fragment screen, String km, String fuel, String branch) {
        ((android.widget.EditText) view(screen, R.id.km)).setText(km);
        choose(view(screen, R.id.fuel), fuel);
        if (branch != null) choose(view(screen, R.id.location), branch);
    }

    /** Next on the vehicle screen (confirming the km check-in prompt), then Next on the accessories and interior marks. */
    static Fragment throughMarks(FragmentMainActivity activity, Fragment screen) {
        assertTrue(view(screen, R.id.vs_action_next).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        settle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmationAlert");
        if (confirm != null) {
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertTrue("accessories after " + screen + ": " + (message == null ? "" : message.getText()), top(activity) instanceof VehicleAccessoriesFragment);
        click(view(top(activity), R.id.va_action_next));
        assertTrue("interior marks", top(activity) instanceof VehicleMarkInteriorFragment);
        click(view(top(activity), R.id.vm_action_next));
        return top(activity);
    }

    /** Finish on the notes screen; the saved movement brings the user back home. */
    static void finish(FragmentMainActivity activity, Fragment notes) {
        assertTrue("notes screen, not " + notes, notes instanceof RANotesFragment);
        click(view(notes, R.id.ns_action_finish));
        waitUntil("the movement saved", () -> top(activity) instanceof HomeFragment);
    }

    /**
     * Opens an agreement of the seeded customer on the vehicle with a delivery to a geo location, as the app's calls do
     * (booking it), and checks it out at the given km unless that is 0. Returns its number.
     */
    static String agreement(int vehicleId, String fleetCode, float km) throws Exception {
        Agreement agreement = new Gson().fromJson("{vehicleId:" + vehicleId + ",customerId:201,driverId:201,agreementType:3,startDate:'2026-01-10T09:00:00',"
                + "pickupLocationAddress:'Tower 2, Marina Walk',pickupLocation:{id:11,name:'Marina Mall',title:'Marina Mall',webID:'GEO-11'}}", Agreement.class);
        CreateOrUpdateAgreementRequest request = new CreateOrUpdateAgreementRequest();
        request.setAgreement(agreement);
        assertTrue(WebServiceFactory.getInstance().createUpdateAgreement(request, token()).execute().body().isSuccess());
        ValidateOperationResponse booked = validate(fleetCode, 1, 1);
        if (km > 0) {
            MovementInfo movement = new MovementInfo();
            movement.setId(booked.getLastMovement().getId());
            movement.setMovementTypeId(1);
            movement.setVehicleId(vehicleId);
            OperationInfo out = new OperationInfo();
            out.setKm(km);
            out.setFuelLevel(1);
            movement.setOutDetail(out);
            SaveMovementRequest save = new SaveMovementRequest();
            save.setMovements(new ArrayList<>(Collections.singletonList(movement)));
            assertTrue(WebServiceFactory.getInstance().saveMovement(save, token()).execute().body().isSuccess());
        }
        return booked.getRefNo();
    }

    /** The agreement's open deliveries, as the delivery closing search lists them. */
    static List<DeliveryItemResponse> deliveries(String agreementNo) throws Exception {
        DeliveryAgreementRequest request = new DeliveryAgreementRequest();
        request.setAgreementNo(agreementNo);
        return WebServiceFactory.getInstance().searchVehicleForDeliveryClosing(request, token()).execute().body().getResult().getItems();
    }

    static String token() {
        return AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
    }

    static VehicleStatusDetails status(long vehicleId) throws Exception {
        VehicleStatusRequest request = new VehicleStatusRequest();
        request.setVehicleId(vehicleId);
        return WebServiceFactory.getInstance().getVehicleStatus(request, token()).execute().body().getResult();
    }

    /** The server's answer for a movement of the vehicle: its open movement when checkType is 2. */
    static ValidateOperationResponse validate(String fleetCode, int movementType, int checkType) throws Exception {
        ValidateOperationRequest request = new ValidateOperationRequest();
        request.setFleetCode(fleetCode);
        request.setMovementTypeId(movementType);
        request.setCheckType(checkType);
        request.setOperationType(-1);
        request.setMovementCategory(-1);
        return WebServiceFactory.getInstance().validateOperation(request, token()).execute().body().getResult();
    }
}
