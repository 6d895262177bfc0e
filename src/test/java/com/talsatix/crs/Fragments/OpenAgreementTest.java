/*
 * Walks agreement opening through its screens: the form picks vehicle, customer and dates, the
 * charges screen takes discounts and advance or deposit, a payment dialog takes billing details,
 * the expected charges screen shows the total, the signature screen appears when enabled, and an
 * offer to check the vehicle out comes last. Settings saved by openWith decide which steps apply:
 * a per-user discount limit, a required advance and signatures. After each flow savedAgreement
 * reads the agreement back from the server to check what was stored. Other tests call the tariff
 * and charge-calculation services directly with utc dates to check the arithmetic, or open a
 * single screen with a prepared agreement.
 */
package com.talsatix.crs.Fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Fragments.AgreementFragment;
import com.callalix.mcc.Fragments.HomeFragment;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.Entities.Request.AgreementTarrifRequest;
import com.callalix.mcc.Network.Entities.Request.RequestWithId;
import com.callalix.mcc.Network.Entities.Request.VehicleSummaryRequest;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.talsatix.crs.AppTestCase;
import com.talsatix.crs.Enums.AgreementChargesType;
import com.talsatix.crs.Enums.AgreementRateType;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AgreementCharges;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenAgreementTest extends AppTestCase {

    @Test
    public void opensThroughChargesDiscountCodePaymentsExpectedChargesAndSignaturesThenOffersCheckOut() throws Exception {
        // Per-user discounts and signatures on, advance not required.
        FragmentMainActivity main = openWith(true, false, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        View form = openForm(main, "DXB-A-1001", "Omar Haddad");
        click(form.findViewById(R.id.return_date));
        // A return date 3 days from today makes the rent cover 3 days.
        answerDate(3);
        View charges = next(main, form);

        Dialog discount = openDiscount(charges);
        // A discount code raises the limit; the percent field's hint names the code once the
        // server accepts it.
        click(discount.findViewById(R.id.discountCode));
        AlertDialog code = (AlertDialog) shownDialog();
        ((EditText) code.findViewById(R.id.input)).setText("VIP25");
        click(code.getButton(DialogInterface.BUTTON_POSITIVE));
        TextInputLayout percent = discount.findViewById(R.id.discountContainer);
        waitUntil("the discount code", () -> String.valueOf(percent.getHint()).contains("VIP25"));
        percent.getEditText().setText("25");
        click(discount.findViewById(R.id.save));
        // With the code 25% is accepted and the dialog closes; the next test shows the same 25%
        // refused without a code.
        assertFalse("25% is within the code's limit", discount.isShowing());
        ((EditText) charges.findViewById(R.id.advance_value)).setText("200");
        ((EditText) charges.findViewById(R.id.deposit_value)).setText("500");
        // An advance and a deposit make Next open the payment dialog.
        click(charges.findViewById(R.id.action_next));

        Dialog pay = shownDialog();
        // The advance is paid in cash; the deposit then also goes in cash, held 7 days with a
        // note.
        payAdvanceInCash(pay);
        click(pay.findViewById(R.id.paymentType));
        tap("Cash");
        text(pay, R.id.dep_detailsContainer, "Held in safe");
        text(pay, R.id.holdForDaysContainer, "7");
        click(pay.findViewById(R.id.send));
        waitUntil("the expected charges", () -> top(main) instanceof OpenAgreementExpectedChargesFragment);
        settle();
        View expected = top(main).getView();
        // 3 × 120 = 360, less 25% is 270, plus 5% tax is 283.5.
        assertEquals("3 days of 120 less 25%, plus 5% tax", "283.5", ((TextView) expected.findViewById(R.id.total_charges)).getText().toString());
        click(expected.findViewById(R.id.action_next));

        View sign = top(main).getView();
        assertTrue(top(main) instanceof AgreementSignFragment);
        // Finishing before signing is blocked with a snackbar.
        click(sign.findViewById(R.id.ns_action_finish));
        assertEquals("Customer Signature is required", snackbarText(main));
        // Both capture pads are signed, and the saved agreement later carries both signatures.
        sign(sign.findViewById(R.id.capture));
        sign(sign.findViewById(R.id.capture2));
        // The first save answers success false; it is reported without leaving the screen, so the
        // second tap saves.
        server.failNext("createUpdateAgreement", 200, "{\"success\":false}");
        click(sign.findViewById(R.id.ns_action_finish));
        waitUntil("the failed save told", () -> "Internal server error!".equals(snackbarText(main)));
        click(sign.findViewById(R.id.ns_action_finish));
        // Accepting the check-out offer opens the check-out screen for the booked vehicle.
        answerCheckOutOffer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top(main) instanceof AgreementFragment);
        Agreement saved = savedAgreement();
        View checkOut = top(main).getView();
        // The check-out screen fills its customer reference with the new agreement's number once
        // it has loaded.
        waitUntil("the check-out of the booked vehicle", () -> saved.getAgreementNo().equals(
                ((TextInputLayout) checkOut.findViewById(R.id.customer_ref_container)).getEditText().getText().toString()));
        assertEquals(283.5f, saved.getTotalCharges(), 0.001);
        assertEquals(200f, saved.getAdvance(), 0.001);
        assertEquals(500f, saved.getDeposit(), 0.001);
        assertNotNull(saved.getAgreementSignature());
        assertNotNull(saved.getUserSignature());
        AgreementCharges rent = saved.getCharges().get(0);
        assertEquals(25f, rent.getDiscountPercent(), 0.001);
        assertEquals(3f, rent.getUnits(), 0.001);
        // After the agreement is saved the code no longer validates, so each code works only once.
        assertFalse("the code is used up", WebServiceFactory.getInstance()
                .getDiscountAuthCode(new RequestWithId("VIP25"), token()).execute().body().isSuccess());
    }

    @Test
    public void withoutReturnDateTheChargesScreenSavesItselfAndHoldsTheUsersDiscountLimitAndRequiredAdvance() throws Exception {
        // Per-user discounts and a required advance, no signatures.
        FragmentMainActivity main = openWith(true, true, false);
        View form = openForm(main, "DXB-B-2002", "Gulf Trading LLC");
        // Picking a driver fills the driver id that is checked on the saved agreement.
        pick(form.findViewById(R.id.driver), "Ravi Kumar");
        View charges = next(main, form);
        // Without a return date the charges screen's button reads Save instead of going on to the
        // expected charges.
        assertEquals("Save", ((TextView) charges.findViewById(R.id.action_next)).getText().toString());

        Dialog discount = openDiscount(charges);
        TextInputLayout percent = discount.findViewById(R.id.discountContainer);
        percent.getEditText().setText("25");
        click(discount.findViewById(R.id.save));
        // 25% is over this user's limit of 20% with no code, so the dialog stays open.
        assertTrue("over the user's 20% without a code", discount.isShowing());
        percent.getEditText().setText("20");
        click(discount.findViewById(R.id.save));
        assertFalse(discount.isShowing());

        click(charges.findViewById(R.id.action_next));
        // The required advance is checked before the payment dialog; without it a snackbar shows
        // and no payment fragment is added.
        assertEquals("Please enter Advance amount", snackbarText(main));
        assertNull("no payment dialog", main.getSupportFragmentManager().findFragmentByTag("AdvanceDeposit"));
        ((EditText) charges.findViewById(R.id.advance_value)).setText("100");
        click(charges.findViewById(R.id.action_next));
        Dialog pay = shownDialog();
        payAdvanceInCash(pay);
        click(pay.findViewById(R.id.send));
        // Declining the check-out offer returns to home.
        answerCheckOutOffer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(top(main) instanceof HomeFragment);

        Agreement saved = savedAgreement();
        // The open-ended agreement is saved without an end date, yet its vehicle is counted as
        // booked.
        assertNull(saved.getEndDate());
        assertEquals(202, (int) saved.getCustomerId());
        assertEquals(203, (int) saved.getDriverId());
        assertEquals(100f, saved.getAdvance(), 0.001);
        assertEquals(20f, saved.getCharges().get(0).getDiscountPercent(), 0.001);
        assertEquals("the vehicle is booked", 1, WebServiceFactory.getInstance()
                .getVehicleSummary(new VehicleSummaryRequest(), token()).execute().body().getResult().getBooked());
        click(main.findViewById(R.id.checkout_vehicle));
        // The check-out screen can then pick the booked plate.
        pick(top(main).getView().findViewById(R.id.plate_no), "DXB-B-2002");
    }

    @Test
    public void chargesFollowTheDaysAndTheTariffsRateType() throws Exception {
        // The arithmetic checks call the services directly, so a sign-in is all they need.
        signIn(ADMIN, ADMIN_PASSWORD);
        // 3 × 120 = 360 for tariff group 1.
        assertEquals("3 days at 120 a day", 360, rent(tariff(1, 3)), 0.001);
        // Recalculated over 10 days: 10 × 120 = 1200.
        assertEquals("10 days", 1200, rent(recalculate(tariff(1, 3), 10, 0, 0)), 0.001);
        assertEquals("a week at 1400 a week", 1400, rent(tariff(3, 7)), 0.001);
        // 1400 a week over 10 days: 1400 / 7 × 10 = 2000.
        assertEquals("10 days at 1400 a week", 2000, rent(recalculate(tariff(3, 7), 10, 0, 0)), 0.001);
        // Switching the rent line to monthly at 3000: 3000 / 30 × 10 = 1000.
        assertEquals("10 days at 3000 a month", 1000, rent(recalculate(tariff(1, 3), 10, AgreementRateType.MONTHLY.getValue(), 3000)), 0.001);
        // 360 × 1.05 = 378, so lines that are not accepted add nothing.
        assertEquals("5% tax over the accepted lines only", 378f, tariff(1, 3).getTotalCharges(), 0.001);
    }

    @Test
    public void withoutDeliveryAndCollectionTheDeliveryChargeIsAPlainOptionALoneDecimalPointKeepsTheRateAndAFailedSaveIsReported() throws Exception {
        FragmentMainActivity main = openWith(false, false, false);
        AppSettings settings = AppUtils.getSettings(main);
        // None of the three settings, and delivery and collection movements turned off too.
        settings.setDeliveryAndCollectionMovementEnable(false);
        AppUtils.saveSettings(main, settings);
        View charges = next(main, openForm(main, "DXB-A-1001", "Omar Haddad"));
        // The screen's agreement and chargesViews are read directly, to reach rows by charge type.
        OpenAgreementChargesFragment screen = (OpenAgreementChargesFragment) top(main);
        ((CheckBox) row(screen, 26).findViewById(R.id.checkbox_title)).setChecked(true);
        ((CheckBox) row(screen, 3).findViewById(R.id.checkbox_title)).setChecked(true);
        ((EditText) row(screen, 3).findViewById(R.id.value)).setText(".");
        // The first save fails with a 500, and the retry must store the same choices.
        server.failNext("createUpdateAgreement", 500, "");
        click(charges.findViewById(R.id.action_next));
        waitUntil("the failed save", () -> "Internal server error!".equals(snackbarText(main)));
        click(charges.findViewById(R.id.action_next));
        answerCheckOutOffer(DialogInterface.BUTTON_NEGATIVE);

        Agreement saved = savedAgreement();
        assertTrue("delivery and collection", charge(saved, 26).isAccepted());
        assertTrue("child seat", charge(saved, 3).isAccepted());
        // A lone "." does not replace the rate, so the child seat keeps its tariff rate of 15.
        assertEquals("the tariff's rate stays", 15, charge(saved, 3).getRate(), 0.001);
    }

    @Test
    public void aDiscountIsShownOnTheRentalRowItWasAppliedTo() throws Exception {
        FragmentMainActivity main = openWith(true, false, false);
        Agreement agreement = tariff(1, 3);
        // A Gson round trip copies the rent line into a separate object, inserted at index 1 as a
        // second rent row.
        agreement.getCharges().add(1, new Gson().fromJson(new Gson().toJson(agreement.getCharges().get(0)), AgreementCharges.class));
        OpenAgreementChargesFragment screen = open(main, OpenAgreementChargesFragment.newInstance(agreement));
        // The discount is opened from the first row's view only.
        Dialog discount = openDiscount(screen.chargesViews[0]);
        text(discount, R.id.discountContainer, "10");
        click(discount.findViewById(R.id.save));
        // 120 less 10% is 108.0 on the discounted row, while the copy stays at 120.0.
        assertEquals("108.0", ((EditText) screen.chargesViews[0].findViewById(R.id.disc_rent_value)).getText().toString());
        assertEquals("120.0", ((EditText) screen.chargesViews[1].findViewById(R.id.disc_rent_value)).getText().toString());
    }

    @Test
    public void theExpectedChargesTotalHoldsInACommaLocaleAndWithoutChargeLines() throws Exception {
        FragmentMainActivity main = openWith(true, false, false);
        Agreement agreement = tariff(1, 3);
        agreement.getCharges().get(0).setDiscountPercent(10f);
        // The server recalculates the 3-day rent with the 10% discount before the screen opens.
        agreement = recalculate(agreement, 3, 0, 0);
        Locale locale = Locale.getDefault();
        // Germany's default number format uses a decimal comma; the total must still read "340.2".
        Locale.setDefault(Locale.GERMANY);
        try {
            View expected = open(main, OpenAgreementExpectedChargesFragment.newInstance(agreement, null, null, null, null, null)).getView();
            // 360 less 10% is 324, plus 5% tax is 340.2.
            assertEquals("3 days of 120 less 10%, plus 5% tax", "340.2", ((TextView) expected.findViewById(R.id.total_charges)).getText().toString());
        } finally {
            // The default locale is restored in finally, so a failed assertion cannot leave it set
            // for later tests.
            Locale.setDefault(locale);
        }
        agreement.setCharges(null);
        View expected = open(main, OpenAgreementExpectedChargesFragment.newInstance(agreement, null, null, null, null, null)).getView();
        // With no charge lines only the tax shows: 5% of 324 is 16.2.
        assertEquals("the tax alone", "16.2", ((TextView) expected.findViewById(R.id.total_charges)).getText().toString());
    }

    @Test
    public void aSaleOrderPickedForOneCompanyIsDroppedWhenAnotherCompanyIsPicked() throws Exception {
        FragmentMainActivity main = openWith(false, false, false);
        AppSettings settings = AppUtils.getSettings(main);
        // A sale order becomes mandatory to open an agreement.
        settings.setCanOpenAgreementWithoutSaleOrder(false);
        AppUtils.saveSettings(main, settings);
        View form = openForm(main, "DXB-B-2002", "Gulf Trading LLC");
        pick(form.findViewById(R.id.sale_order), "SO-0501");
        // Picking another company drops the sale order chosen for the first, so Next asks for one
        // again.
        pick(form.findViewById(R.id.customer), "Desert Freight LLC");
        click(form.findViewById(R.id.action_next));
        assertEquals("Please select SaleOrder", snackbarText(main));
    }

    @Test
    public void aRefusedChargeCalculationAndALostSaveAreReportedAndCanBeTriedAgain() throws Exception {
        FragmentMainActivity main = openWith(false, false, false);
        View form = openForm(main, "DXB-A-1001", "Omar Haddad");
        click(form.findViewById(R.id.return_date));
        answerDate(3);
        View charges = next(main, form);
        // The calculation answers success false with a message and details; the snackbar joins the
        // two as expected below.
        server.failNext("calculateAgreementCharges", 200, "{\"success\":false,\"error\":{\"message\":\"Tariff expired. \",\"details\":\"Ask the office\"}}");
        click(charges.findViewById(R.id.action_next));
        waitUntil("the refusal", () -> "Tariff expired. Ask the office".equals(snackbarText(main)));
        // The refusal keeps the charges screen on top, and the next tap calculates again.
        assertTrue(top(main) instanceof OpenAgreementChargesFragment);

        click(charges.findViewById(R.id.action_next));
        waitUntil("the expected charges", () -> top(main) instanceof OpenAgreementExpectedChargesFragment);
        settle();
        View expected = top(main).getView();
        // A 200 with an empty body loses the save, reported by a snackbar that starts with "Error:
        // ".
        server.failNext("createUpdateAgreement", 200, "");
        click(expected.findViewById(R.id.action_next));
        waitUntil("the lost save", () -> String.valueOf(snackbarText(main)).startsWith("Error: "));
        click(expected.findViewById(R.id.action_next));
        answerCheckOutOffer(DialogInterface.BUTTON_NEGATIVE);
        // The retried save still stores 3 rent units.
        assertEquals(3f, savedAgreement().getCharges().get(0).getUnits(), 0.001);
    }

    // ---- the screens ----

    private static FragmentMainActivity openWith(boolean userDiscount, boolean advanceRequired, boolean signatures) throws Exception {
        FragmentMainActivity main = openMain();
        AppSettings settings = AppUtils.getSettings(main);
        settings.setUserWiseDiscountEnable(userDiscount);
        settings.setAdvancePaymentRequired(advanceRequired);
        settings.setTakeSignatureOnAgreementOpening(signatures);
        // The settings are saved before settle, so the screens opened afterwards read them.
        AppUtils.saveSettings(main, settings);
        settle();
        return main;
    }

    /** Opens the form from the home tile and fills vehicle, customer and today as the date out. */
    private static View openForm(FragmentMainActivity main, String plate, String customer) throws Exception {
        // Callers settle first through openWith, since home drops taps right after it starts.
        click(main.findViewById(R.id.open_agreement));
        assertTrue(top(main) instanceof OpenAgreementFragment);
        View form = top(main).getView();
        pick(form.findViewById(R.id.vehicle), plate);
        pick(form.findViewById(R.id.customer), customer);
        click(form.findViewById(R.id.date));
        // Today as the date out.
        answerDate(0);
        return form;
    }

    private static View next(FragmentMainActivity main, View form) {
        click(form.findViewById(R.id.action_next));
        waitUntil("the charges", () -> top(main) instanceof OpenAgreementChargesFragment);
        // Settling lets the charges screen finish loading before its view is returned.
        settle();
        return top(main).getView();
    }

    /** The row of the screen's charge with this type. */
    private static View row(OpenAgreementChargesFragment screen, int chargesTypeId) {
        // Relies on chargesViews being in the same order as the agreement's charges, so index i of
        // one is the row of the other.
        for (int i = 0; i < screen.agreement.getCharges().size(); i++)
            if (screen.agreement.getCharges().get(i).getChargesTypeId() == chargesTypeId) return screen.chargesViews[i];
        throw new AssertionError("no charge of type " + chargesTypeId);
    }

    private static Dialog openDiscount(View charges) {
        click(charges.findViewById(R.id.disc_apply_title));
        // Tapping the discount title opens the discount dialog, returned for the caller to fill.
        return shownDialog();
    }

    private static void payAdvanceInCash(Dialog pay) throws Exception {
        // No progress dialog showing means the billing methods have loaded and the payment method
        // can be picked.
        waitUntil("the billing methods", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        click(pay.findViewById(R.id.paymentMethod));
        tap("Cash");
        text(pay, R.id.detailsContainer, "Receipt 17");
    }

    private static void answerDate(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls month and year over, and DatePicker months count from 0 like
        // Calendar's, so the values pass straight through.
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) shownDialog();
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void answerCheckOutOffer(int button) {
        // Waits for an alert whose positive button reads Check-out, then taps the given button,
        // positive to check out or negative to go home.
        waitUntil("the check-out offer", () -> shownDialog() instanceof AlertDialog
                && "Check-out".equals(String.valueOf(((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText())));
        click(((AlertDialog) shownDialog()).getButton(button));
    }

    private static void text(Dialog dialog, int container, String value) {
        ((TextInputLayout) dialog.findViewById(container)).getEditText().setText(value);
    }

    // ---- the server, through the app's WebService ----

    private static String token() {
        // The token the app stored at sign-in, sent with every direct call below.
        return AppUtils.getAuthToken(RuntimeEnvironment.getApplication());
    }

    private static Agreement savedAgreement() throws Exception {
        AgreementRequest search = new AgreementRequest();
        search.setAgreementNo("");
        AgreementRequest request = new AgreementRequest();
        // Takes the first agreement the search lists and fetches its full record by id.
        request.setId(WebServiceFactory.getInstance().searchAgreement(search, token()).execute().body().getResult().getItems().get(0).getId());
        return WebServiceFactory.getInstance().getAgreementById(request, token()).execute().body().getResult();
    }

    private static String utc(int daysFromNow) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formats in UTC without a zone suffix, with time cut to whole seconds; the L suffix keeps
        // days × 86400000 ms in long, which in int would overflow beyond 24 days.
        return format.format(System.currentTimeMillis() / 1000 * 1000 + daysFromNow * 86400000L);
    }

    /** The charge lines the opening screen loads for a vehicle group over the given days. */
    private static Agreement tariff(int tariffGroup, int days) throws Exception {
        AgreementTarrifRequest request = new AgreementTarrifRequest();
        request.setTariffGroupId(tariffGroup);
        request.setStartDateTime(utc(0));
        request.setReturnDateTime(utc(days));
        // The culture name makes the server answer in English.
        return WebServiceFactory.getInstance().getAgreementWithTariff(request, token(), "Abp.Localization.CultureName=en").execute().body().getResult();
    }

    private static Agreement recalculate(Agreement agreement, int days, int rentRateType, double rentRate) throws Exception {
        agreement.setStartDate(utc(0));
        agreement.setEndDate(utc(days));
        // A rate type of 0 keeps the tariff's own rate type and rate on the rent line.
        if (rentRateType > 0) {
            agreement.getCharges().get(0).setRateTypeId(rentRateType);
            agreement.getCharges().get(0).setRate(rentRate);
        }
        // Returns the server's recalculated agreement, not the one passed in.
        return WebServiceFactory.getInstance().calculateAgreementCharges(agreement, token()).execute().body().getResult();
    }

    private static AgreementCharges charge(Agreement agreement, int chargesTypeId) {
        // Returns the first charge of that type, and fails the test when there is none.
        for (AgreementCharges charge : agreement.getCharges()) if (charge.getChargesTypeId() == chargesTypeId) return charge;
        throw new AssertionError("no charge of type " + chargesTypeId);
    }

    private static double rent(Agreement agreement) {
        AgreementCharges rent = agreement.getCharges().get(0);
        // The rent must be the first line, or the assertion fails before its amount is read.
        assertEquals(AgreementChargesType.Rent.getValue(), rent.getChargesTypeId());
        return rent.getCharges();
    }
}
