/*
 * Shows a form for creating a contact person as either staff (DRIVER) or a customer (CUSTOMER),
 * validates it, and sends it to the web service. On save, fillData builds a ContactPerson with its
 * address and any identity documents, and createStaff or createContact posts it. After the server
 * reports success, syncImages stores the queued document images in the local database, starts
 * ImageSyncService and pops the fragments. The three identity documents live in mDocuments, are
 * edited in DocumentTabsActivity through a JSON round trip, and survive recreation as JSON in the
 * saved state. The country and nationality fields suggest entries through CountrySearchAdapter,
 * and the country list is refreshed into the database each time the view is created.
 */
package com.talsatix.crs.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Enums.IdentityDocument;
import com.callalix.mcc.Fragments.BaseFragment;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Network.APIError;
import com.callalix.mcc.Network.Entities.Request.AddContactRequest;
import com.callalix.mcc.Network.ErrorUtils;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Services.ImageSyncService;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Activities.DocumentTabsActivity;
import com.talsatix.crs.Adapters.CountrySearchAdapter;
import com.talsatix.crs.Dialogs.DatePicker;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.Models.Address;
import com.talsatix.crs.Models.ContactDocument;
import com.talsatix.crs.Models.ContactPerson;
import com.talsatix.crs.Models.Country;
import com.talsatix.crs.Models.IdentitiesDocuments;
import com.talsatix.crs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener, so a single onClick dispatches by view id to the gender, save,
 * documents and date-of-birth handlers.
 */
public class CreateContactsFragment  extends BaseFragment implements View.OnClickListener {

     EditText edt_fname,edt_mname,edt_lname,edt_gender,
            edt_wphone, edt_mphone, edt_hphone, edt_email, edt_date_of_birth, edt_address, edt_city, edt_zip, edt_state,
            edt,edt_age,edt_drv_exp, edt_tax_id, edt_notes;

    TextView tv_attachDocs;

    TextInputLayout fnameContainer,mnameContainer, lnameContainer,nationalityContainer,
            mphoneContainer, hphoneContainer, wphoneContainer, genderContainer, emailContainer, dobContainer, addressContainer,
            cityContainer, zipContainer, stateContainer, countryContainer, ageContainer, dexpContainer, taxIdContainer, notesContainer;

    AutoCompleteTextView edt_nationality,edt_country;

    Button btn_save;

    ContactType contactType;
    Handler mHandler;
    /**
     * Read from the settings in onCreate; a value above zero makes the tax section visible in
     * onViewCreated.
     */
    float taxPecentage;

    /**
     * Matched in onActivityResult to recognise the result coming back from DocumentTabsActivity.
     */
    public final int DOCUMENT_REQUEST_CODE = 101;
    /**
     * Shared by every date-picker opening: it starts at the current time and then keeps the last
     * picked date, so reopening the picker starts from the previous choice.
     */
    Calendar calendar;


    //Documents;
    IdentitiesDocuments mDocuments;
    /**
     * Filled by addSyncImage while fillData runs, and written to the database by syncImages only
     * after the server accepts the contact.
     */
    ArrayList<MarkImage> imagesToSync;
    CheckBox checkBox_taxApl;

    /**
     * Stores the contact type as a Serializable under "ContactType"; onCreateView reads it back
     * with the same key.
     */
    public static CreateContactsFragment newInstance(ContactType contactType){
        CreateContactsFragment fragment = new CreateContactsFragment();
        Bundle args = new Bundle();
        args.putSerializable("ContactType",contactType);
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        calendar = Calendar.getInstance();

        // Restores the documents JSON saved in onSaveInstanceState; the empty default means a
        // missing key leaves mDocuments unset.
        if (savedInstanceState != null){
            Gson gson = new GsonBuilder().create();
            String docuJson = savedInstanceState.getString("IDENTITY_DOCUMENTS","");
            if (docuJson.length()>0){
                mDocuments = gson.fromJson(docuJson,IdentitiesDocuments.class);
            }
        }

        // Creates fresh placeholder documents only when nothing was restored, so document edits
        // survive recreation.
        if (mDocuments == null){
            loadDocuments();
        }
        taxPecentage = AppUtils.getSettings(getActivity()).getTaxPercent();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_contacts,container,false);

        fnameContainer = v.findViewById(R.id.fname_container);
        mnameContainer = v.findViewById(R.id.mname_container);
        lnameContainer = v.findViewById(R.id.lname_container);
        genderContainer = v.findViewById(R.id.gender_container);
        emailContainer = v.findViewById(R.id.emailContainer);

        nationalityContainer = v.findViewById(R.id.nationality_container);
        mphoneContainer = v.findViewById(R.id.mobileNo_container);
        hphoneContainer = v.findViewById(R.id.phone_home_container);
        wphoneContainer = v.findViewById(R.id.phone_work_container);
        dobContainer = v.findViewById(R.id.dob_container);
        addressContainer = v.findViewById(R.id.address_container);
        cityContainer = v.findViewById(R.id.city_container);
        zipContainer = v.findViewById(R.id.zip_code_container);
        stateContainer = v.findViewById(R.id.state_container);
        countryContainer = v.findViewById(R.id.country_container);
        notesContainer = v.findViewById(R.id.notes_container);
        ageContainer = v.findViewById(R.id.age_container);
        dexpContainer = v.findViewById(R.id.driving_exp_container);
        taxIdContainer = v.findViewById(R.id.tax_id_container);

        // Read here, before onViewCreated and any click, because both of those branch on
        // contactType.
        contactType = (ContactType) getArguments().getSerializable("ContactType");
        edt_fname = v.findViewById(R.id.first_name);
        edt_mname = v.findViewById(R.id.middle_name);
        edt_lname = v.findViewById(R.id.last_name);
        edt_gender = v.findViewById(R.id.gender);
        edt_email = v.findViewById(R.id.email);
        edt_mphone = v.findViewById(R.id.mobile_no);
        edt_hphone = v.findViewById(R.id.phone_home);
        edt_wphone = v.findViewById(R.id.phone_work);
        edt_date_of_birth = v.findViewById(R.id.date_of_birth);
        edt_address = v.findViewById(R.id.address);
        edt_city = v.findViewById(R.id.city);
        edt_zip = v.findViewById(R.id.zip_code);
        edt_state = v.findViewById(R.id.state);
        edt_age = v.findViewById(R.id.age);
        edt_drv_exp = v.findViewById(R.id.driving_exp);
        edt_tax_id = v.findViewById(R.id.tax_id);
        edt_notes = v.findViewById(R.id.notes);

        edt_nationality = v.findViewById(R.id.nationality);
        edt_country = v.findViewById(R.id.country);
        tv_attachDocs = v.findViewById(R.id.document);


        btn_save = v.findViewById(R.id.vs_action_next);
        checkBox_taxApl = v.findViewById(R.id.tax_applicable);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A DRIVER form is titled as staff; every other type gets the contact title.
        if (contactType == ContactType.DRIVER){
            getActivity().setTitle(getlocalizeString("CreateNewStaff","Create New Staff"));
        }else{
            getActivity().setTitle(getlocalizeString("CreateNewContact","Create New Contact"));
        }

        loadLanguageStrings();

        // The tax section is shown only for a positive percentage; otherwise it keeps whatever
        // visibility the layout gives it.
        if (taxPecentage > 0){
            view.findViewById(R.id.taxinfo_container).setVisibility(View.VISIBLE);
        }

        edt_gender.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        tv_attachDocs.setOnClickListener(this);
        edt_date_of_birth.setOnClickListener(this);

        // Each field gets its own adapter instance, because showCountrySuggestion casts and
        // filters the adapter of the field that gained focus.
        edt_country.setAdapter(new CountrySearchAdapter(getActivity()));
        edt_nationality.setAdapter(new CountrySearchAdapter(getActivity()));

        edt_country.setOnFocusChangeListener(onFocusChangeListener);
        edt_nationality.setOnFocusChangeListener(onFocusChangeListener);

        // Bound to the main looper so that filter callbacks and the background thread in
        // syncImages can post UI work back to it.
        mHandler = new Handler(Looper.getMainLooper());
        imagesToSync = new ArrayList<>();

        // Called on every view creation, so each visit to the form refreshes the cached country
        // list.
        getCountries();


    }

    /**
     * Each lookup passes a localization key plus the English text used as its fallback.
     */
    private void loadLanguageStrings(){
        AppUtils.setTextHint(fnameContainer,getlocalizeString("FirstName","First Name"));
        AppUtils.setTextHint(mnameContainer,getlocalizeString("MiddleName","Middle Name"));
        AppUtils.setTextHint(lnameContainer,getlocalizeString("LastName","Last Name"));
        AppUtils.setTextHint(genderContainer,getlocalizeString("Gender","Gender"));
        AppUtils.setTextHint(emailContainer,getlocalizeString("Email","Email"));
        AppUtils.setTextHint(nationalityContainer,getlocalizeString("Nationality","Nationality"));
        AppUtils.setTextHint(mphoneContainer,getlocalizeString("MobileNo","Mobile No"));
        AppUtils.setTextHint(hphoneContainer,getlocalizeString("TelephoneHome","Phone Home"));
        AppUtils.setTextHint(wphoneContainer,getlocalizeString("TelephoneWork","Phone Work"));
        AppUtils.setTextHint(dobContainer,getlocalizeString("DateOfBirth","Date Of Birth"));
        AppUtils.setTextHint(addressContainer,getlocalizeString("Address","Address"));
        AppUtils.setTextHint(cityContainer,getlocalizeString("City","City"));
        AppUtils.setTextHint(zipContainer,getlocalizeString("ZipCode","Zip Code"));
        AppUtils.setTextHint(stateContainer,getlocalizeString("State","State"));
        AppUtils.setTextHint(countryContainer,getlocalizeString("Country","Country"));
        AppUtils.setTextHint(notesContainer,getlocalizeString("Notes","Notes"));
        AppUtils.setTextHint(ageContainer,getlocalizeString("Age","Age"));
        AppUtils.setTextHint(dexpContainer,getlocalizeString("DrivingExperience","Driving Experience"));
        AppUtils.setTextHint(taxIdContainer,getlocalizeString("TaxId","Tax Id"));

        AppUtils.setText(tv_attachDocs,getlocalizeString("Documents","Documents"));
        AppUtils.setText(btn_save,getlocalizeString("Save","Save"));
        AppUtils.setText(checkBox_taxApl,getlocalizeString("TaxApplicable","Tax Applicable"));

    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);

        // Written under the same "IDENTITY_DOCUMENTS" key that onCreate reads back.
        Gson gson = new GsonBuilder().create();
        String docuJson = gson.toJson(mDocuments,IdentitiesDocuments.class);

        bundle.putString("IDENTITY_DOCUMENTS", docuJson);
    }

    /**
     * Builds the three documents with only localized titles; addDocuments later includes only
     * those that have a document number.
     */
    public void loadDocuments(){
        mDocuments = new IdentitiesDocuments();

        mDocuments.setPassport(new ContactDocument(getlocalizeString("Passport","Passport")));
        mDocuments.setNationId(new ContactDocument(getlocalizeString("NationalId","National ID")));
        mDocuments.setDrivingLicense(new ContactDocument(getlocalizeString("DrivingLicense","Driving License")));

    }

    private void getCountries() {
        // Fetches countries with the stored auth token; the callback runs only when the body is
        // present and reports success.
        WebServiceFactory.getInstance().getCountries(AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<WebResponseList<Country>>>() {
            @Override
            public void onResponse(Call<WebResponse<WebResponseList<Country>>> call, Response<WebResponse<WebResponseList<Country>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    final ArrayList<Country> countries = response.body().getResult().getItems();
                    // An empty or null list leaves the cached countries untouched. The delete and
                    // the add run on their own thread, away from the main thread, and any
                    // exception is swallowed, so a failed refresh stays silent.
                    if (countries != null && countries.size() > 0) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DatabaseManager.getInstance(getActivity().getApplicationContext()).deleteAllCountries();
                                    DatabaseManager.getInstance(getActivity().getApplicationContext()).addCountries(countries);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        thread.start();
                    }
                }
            }

            @Override
            public void onFailure(Call<WebResponse<WebResponseList<Country>>> call, Throwable t) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Debounce: a click within 500 ms of the last accepted click is dropped. For example, an
        // accepted click at 1000 followed by one at 1300 gives a gap of 300, so the second is
        // ignored; one at 1600 passes. Only accepted clicks update the timestamp.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.gender:
                AppUtils.showOptionsList(edt_gender, getResources().getStringArray(R.array.gender), getActivity());
                break;
            case R.id.vs_action_next:
                if (!validateFields()){
                    return;
                }
                // Cleared on every save, so only the images collected by this save's fillData() are
                // queued.
                imagesToSync.clear();
                // Contact types other than DRIVER and CUSTOMER pass validation but build and send
                // nothing.
                if (contactType == ContactType.DRIVER) {
                    ContactPerson contactPerson = fillData();
                    createStaff(contactPerson);
                } else if (contactType == ContactType.CUSTOMER) {
                    ContactPerson contactPerson = fillData();
                    createContact(contactPerson);
                }
                break;
            case R.id.date_of_birth:
                showDatePicker(edt_date_of_birth);
                break;
            case R.id.document:
                // The current documents go to DocumentTabsActivity as JSON under
                // "CONTACT_DOCUMENTS", the same key onActivityResult reads back.
                Intent docIntent = new Intent(getActivity(), DocumentTabsActivity.class);
                Gson gson = new GsonBuilder().create();
                docIntent.putExtra("CONTACT_DOCUMENTS",gson.toJson(mDocuments,IdentitiesDocuments.class));
                startActivityForResult(docIntent,DOCUMENT_REQUEST_CODE);
                break;
        }
    }

    /**
     * Checks run in order (first name, last name, email), and the first failure shows a snackbar
     * anchored on the save button. Email is optional: an empty field passes, and a non-empty one
     * must pass Util.isValidEmail.
     */
    private boolean validateFields(){
            if (edt_fname.getText().toString().length() < 1) {
                AppUtils.showMessage(getlocalizeString("FnameValidateMsg","Please enter First Name"), btn_save, Snackbar.LENGTH_SHORT);
                return false;
            } else if (edt_lname.getText().toString().length() < 1) {
                AppUtils.showMessage(getlocalizeString("LnameValidateMsg","Please enter Last Name"), btn_save, Snackbar.LENGTH_SHORT);
                return false;
            } else if (edt_email.getText().toString().length() > 0 && !Util.isValidEmail(edt_email.getText().toString())) {
                AppUtils.showMessage(getlocalizeString("EmailValidateMsg","Please enter a valid Email ID"), btn_save, Snackbar.LENGTH_SHORT);
                return false;
            }

        return true;
    }

    /**
     * Seeds the dialog from the shared calendar, then writes the picked values back into it, so
     * the next opening starts at that date. Calendar months are zero-based while the pattern MM is
     * one-based, so month 0 is formatted as "01".
     */
    private void showDatePicker(final EditText editText) {
        DatePicker datePicker = new DatePicker();
        Bundle args = new Bundle();
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));
        datePicker.setArguments(args);
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);

                Date date = calendar.getTime();
                String dateText = new SimpleDateFormat("yyyy-MM-dd").format(date);

                editText.setText("" + dateText);
            }
        });
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Fires only when a country field gains focus while it is empty; the dropdown then opens 400
     * ms after filtering finishes.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final AutoCompleteTextView tv = (AutoCompleteTextView) v;
            if (hasFocus && tv.getText().length() < 1) {
                showCountrySuggestion(tv, 400);
            }
        }
    };

    /**
     * Runs the adapter's filter with the constant "suggest". Because filtering completes
     * asynchronously, the dropdown is posted through mHandler from the completion callback, after
     * afterMilis milliseconds.
     */
    public void showCountrySuggestion(final AutoCompleteTextView tv, final int afterMilis) {
        CountrySearchAdapter searchAdapter = (CountrySearchAdapter) tv.getAdapter();
        searchAdapter.getFilter().filter("suggest", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv.showDropDown();
                    }
                }, afterMilis);
            }
        });
    }

    /**
     * First and last name are read as raw text because validation guarantees them. Optional fields
     * go through getFieldText, so empty ones become null; numeric fields go through
     * getFieldTextAsInt, so empty ones become 0.
     */
    private ContactPerson fillData() {
        ContactPerson contactPerson = new ContactPerson();

        contactPerson.setFirstName(edt_fname.getText().toString());
        contactPerson.setMiddleName(getFieldText(edt_mname));
        contactPerson.setLastName(edt_lname.getText().toString());
        // Gender is stored as its index in the gender array plus one, so the first entry becomes
        // 1; an empty field leaves gender unset.
        if (edt_gender.getText().toString().length() > 0) {
            String[] genderList = getResources().getStringArray(R.array.gender);
            int selectedGender = AppUtils.getIndexOf(genderList, edt_gender.getText().toString());
            contactPerson.setGender(selectedGender + 1);
        }
        contactPerson.setEmail(getFieldText(edt_email));
        contactPerson.setNationality(getFieldText(edt_nationality));
        contactPerson.setMobileNo(getFieldText(edt_mphone));
        contactPerson.setContactNo(getFieldText(edt_hphone));
        contactPerson.setContactNo2(getFieldText(edt_wphone));
        contactPerson.setDateOfBirth(getFieldText(edt_date_of_birth));
        contactPerson.setAge(getFieldTextAsInt(edt_age));
        contactPerson.setDrivingExperience(getFieldTextAsInt(edt_drv_exp));
        contactPerson.setTaxId(getFieldText(edt_tax_id));
        contactPerson.setTaxApplicable(checkBox_taxApl.isChecked());
        contactPerson.setNotes(getFieldText(edt_notes));

        Address address = new Address();
        address.setAddressLine1(getFieldText(edt_address));
        address.setCity(getFieldText(edt_city));
        address.setZipCode(getFieldText(edt_zip));
        address.setState(getFieldText(edt_state));
        address.setCountry(getFieldText(edt_country));



        contactPerson.setAddress(address);

        // Besides attaching documents, this fills imagesToSync, which is why onClick clears that
        // list before calling fillData.
        addDocuments(contactPerson);

        return contactPerson;
    }

    /**
     * The list is attached to the person first and filled afterwards. Each of the three documents
     * is included only when it exists and has a non-empty document number; it then gets its type
     * code, and its images, if any, are queued.
     */
    private void addDocuments(ContactPerson contactPerson) {
        ArrayList<ContactDocument> contactDocuments = new ArrayList<>();
        contactPerson.setIdentityDocuments(contactDocuments);

        ContactDocument passport = mDocuments.getPassport();
        if (passport != null && passport.getDocumentNo().length() > 0) {
            contactDocuments.add(passport);
            passport.setIdentityDocumentType(IdentityDocument.PASSPORT.getValue());
            if (passport.getImages() != null && passport.getImages().size() > 0) {
                addSyncImage(passport, IdentityDocument.PASSPORT);
            }
        }

        ContactDocument nationalId = mDocuments.getNationId();
        if (nationalId != null && nationalId.getDocumentNo().length() > 0) {
            contactDocuments.add(nationalId);
            nationalId.setIdentityDocumentType(IdentityDocument.NATIONAL_ID.getValue());
            if (nationalId.getImages() != null && nationalId.getImages().size() > 0) {
                addSyncImage(nationalId, IdentityDocument.NATIONAL_ID);
            }
        }



        ContactDocument drivingLicense = mDocuments.getDrivingLicense();
        if (drivingLicense != null && drivingLicense.getDocumentNo().length() > 0) {
            contactDocuments.add(drivingLicense);
            drivingLicense.setIdentityDocumentType(IdentityDocument.DRIVING_LICENSE.getValue());
            if (drivingLicense.getImages() != null && drivingLicense.getImages().size() > 0) {
                addSyncImage(drivingLicense, IdentityDocument.DRIVING_LICENSE);
            }
        }

    }

    /**
     * Each image gets a fresh UUID with hyphens turned into underscores. The same guid goes on the
     * queued MarkImage and on the DocumentImage sent to the server, which links the local file to
     * the uploaded record, and the name becomes guid + ".jpg". The images are the objects held in
     * mDocuments, so a repeated save overwrites their guids.
     */
    private void addSyncImage(ContactDocument document, IdentityDocument identityDocument) {
        ArrayList<DocumentImage> images = document.getImages();
        for (int i = 0; i < images.size(); i++) {
            DocumentImage image = images.get(i);

            String guid = UUID.randomUUID().toString().replace('-', '_');
            MarkImage markImage = new MarkImage();
            markImage.setImagePath(image.getUrl().replace("file://", ""));
            markImage.setGuid(guid);
            imagesToSync.add(markImage);

            image.setDocumentType(identityDocument.getValue());
            image.setGuid(guid);
            image.setName(guid + ".jpg");
        }
    }

    /**
     * Returns null for an empty field, so optional values are sent as null rather than as empty
     * strings.
     */
    private String getFieldText(EditText editText) {
        return editText.length() > 0 ? editText.getText().toString() : null;
    }

    /**
     * Returns 0 for an empty field, so age and driving experience default to zero.
     */
    private int getFieldTextAsInt(EditText editText) {
        return editText.length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0;
    }


    /**
     * Sends the person through setStaff to the staff endpoint. Progress is shown before the call
     * is queued and hidden on every callback path.
     */
    private void createStaff(ContactPerson contactPerson) {
        AddContactRequest addContactRequest = new AddContactRequest();
        addContactRequest.setStaff(contactPerson);
        Call<WebResponse<Object>> call = WebServiceFactory.getInstance().createUpdateStaff(addContactRequest, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                hideProgress();
                // If the HTTP call succeeded and the body reports success, images are synced; if
                // the body reports failure, its error message is shown; if the HTTP call failed,
                // the localized default is shown unless the parsed APIError carries a message.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        syncImages();
                    } else {
                        AppUtils.showToastMessage("" + response.body().getError().getMessage(), getActivity());
                    }
                } else {
                    String err = getlocalizeString("ContatSavingError","Error in saving contact");
                    APIError errorObj = ErrorUtils.parseError(response);
                    if (errorObj != null && errorObj.message() != null) {
                        err = errorObj.message();
                    }
                    AppUtils.showToastMessage(err, getActivity());
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                hideProgress();
                // A transport failure is shown as a long snackbar with the throwable's message.
                AppUtils.showMessage("Error: " + t.getMessage(), btn_save, Snackbar.LENGTH_LONG);
            }
        });
    }


    /**
     * Follows the same flow as createStaff, but wraps the person with setPerson and calls the
     * contact endpoint.
     */
    private void createContact(ContactPerson contactPerson) {
        AddContactRequest addContactRequest = new AddContactRequest();
        addContactRequest.setPerson(contactPerson);
        Call<WebResponse<Object>> call = WebServiceFactory.getInstance().createUpdateContact(addContactRequest, AppUtils.getAuthToken(getActivity()));
        showProgress();
        call.enqueue(new Callback<WebResponse<Object>>() {
            @Override
            public void onResponse(Call<WebResponse<Object>> call, Response<WebResponse<Object>> response) {
                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        syncImages();
                    } else {
                        AppUtils.showToastMessage("" + response.body().getError().getMessage(), getActivity());
                    }
                } else {
                    String err =  getlocalizeString("ContatSavingError","Error in saving contact");
                    APIError errorObj = ErrorUtils.parseError(response);
                    if (errorObj != null && errorObj.message() != null) {
                        err = "" + errorObj.message();
                    }
                    AppUtils.showToastMessage(err, getActivity());
                }
            }

            @Override
            public void onFailure(Call<WebResponse<Object>> call, Throwable t) {
                hideProgress();
                AppUtils.showMessage("Error: " + t.getMessage(), btn_save, Snackbar.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to an OK result carrying the document request code, and replaces mDocuments
        // whole with the returned JSON.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DOCUMENT_REQUEST_CODE) {
                String docJson = data.getStringExtra("CONTACT_DOCUMENTS");
                Util.LogE("Json",""+docJson);
                Gson gson = new GsonBuilder().create();
                // Empty JSON keeps the previous documents.
                if (docJson.length() > 0) {
                    mDocuments = gson.fromJson(docJson, IdentitiesDocuments.class);
                }
            }
        }
    }


    /**
     * The database write runs off the main thread. Only after it finishes does mHandler switch
     * back to the main thread, start ImageSyncService as a foreground service and pop the
     * fragments, so the image rows exist before the service starts.
     */
    private void syncImages() {
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(getActivity().getApplicationContext()).addMarkImage(imagesToSync);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), ImageSyncService.class);
                        ContextCompat.startForegroundService(getActivity(), intent);
                        popAllFragment();
                    }
                });
            }
        });
        saveThread.start();
    }
}
