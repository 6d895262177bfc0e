/*
 * Edits one contact document: its number, issuer, issue and expiry dates, and a three-column grid
 * of its images. The document comes in as JSON, from the arguments or else from saved state, and
 * is parsed in onCreateView. onViewCreated then gives it defaults and binds it to the views. After
 * that, every text edit copies all four fields back into the document. The grid shows the
 * document's own image list, so adding or removing an image changes the document directly. Date
 * fields open a picker whose chosen date is written into the field, and the same watcher then
 * stores it.
 */
package com.talsatix.crs.Fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Activities.GalleryViewActivity;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Activities.DocumentTabsActivity;
import com.talsatix.crs.Adapters.DocumentImageAdapter;
import com.talsatix.crs.Dialogs.DatePicker;
import com.talsatix.crs.Models.ContactDocument;
import com.talsatix.crs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DocumentDetailsFragment extends Fragment implements View.OnClickListener
{
    RecyclerView recyclerView;
    EditText editText_docNo, editText_issuedBy, editText_issueDate, editText_expiryDate;
    /**
     * Holds the same list object as the document's images from onViewCreated on, and stays null
     * before then.
     */
    ArrayList<DocumentImage> items;
    GridLayoutManager gridLayoutManager;
    DocumentImageAdapter documentImageAdapter;
    ImageView imageCam;

    ContactDocument contactDocument;
    TextInputLayout docNoContainer, issuedByContainer, issueDateContainer, expiryDateContainer;
    /**
     * One calendar serves both date fields, so each picker opens on the last date picked in either
     * field, or on today's date before any pick.
     */
    Calendar calendar;

    /**
     * The document travels as JSON under "Document". A null document writes no key, so the
     * fragment then edits a blank, unnamed document unless a saved state supplies one.
     */
    public static DocumentDetailsFragment newInstance(ContactDocument document)
    {
        DocumentDetailsFragment fragment = new DocumentDetailsFragment();
        Bundle bundle = new Bundle();
        if (document != null)
        {
            Gson gson = new GsonBuilder().create();
            bundle.putString("Document", gson.toJson(document, ContactDocument.class));
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.document_detail,
                container, false);
        docNoContainer = rootView.findViewById(R.id.doc_no_container);
        issuedByContainer = rootView.findViewById(R.id.issued_by_container);
        issueDateContainer = rootView.findViewById(R.id.issue_date_container);
        expiryDateContainer = rootView.findViewById(R.id.expiry_date_container);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        imageCam = rootView.findViewById(R.id.camera_img);
        editText_docNo = rootView.findViewById(R.id.doc_no);
        editText_issuedBy = rootView.findViewById(R.id.issued_by);
        editText_issueDate = rootView.findViewById(R.id.issue_date);
        editText_expiryDate = rootView.findViewById(R.id.expiry_date);

        Gson gson = new GsonBuilder().create();

        // Reads the key written by newInstance, and falls back to an empty string when no document
        // was given.
        String documentJson = getArguments().getString("Document", "");
        Util.LogE("Json", ": "+documentJson);

        // When saved state exists, only its key is used: the argument JSON is dropped even if that
        // key is missing, and contactDocument then keeps whatever value it already had.
        if (savedInstanceState != null)
        {
            documentJson = savedInstanceState.getString("DOCUMENTS_IMAGES", "");
        }
        Util.LogE("Json", ": "+documentJson);

        // An empty string leaves contactDocument unchanged, so onViewCreated falls back to a blank
        // document.
        if (documentJson.length() > 0)
        {
            contactDocument = gson.fromJson(documentJson, ContactDocument.class);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ensures a non-null document and list so that items is the document's own list; adding or
        // removing grid images changes the document directly.
        if (contactDocument == null) contactDocument = new ContactDocument(null);
        if (contactDocument.getImages() == null) contactDocument.setImages(new ArrayList<DocumentImage>());
        items = contactDocument.getImages();

        // The fields are filled before the watchers are attached below, so this first fill does
        // not call updateDocumentsValues.
        setupAdapter();
        editText_docNo.setText(contactDocument.getDocumentNo());
        editText_issuedBy.setText(contactDocument.getIssuedBy());
        editText_issueDate.setText(contactDocument.getIssueDate());
        editText_expiryDate.setText(contactDocument.getExpiryDate());
        imageCam.setOnClickListener(this);

        editText_docNo.addTextChangedListener(textWatcher);
        editText_issuedBy.addTextChangedListener(textWatcher);
        editText_issueDate.addTextChangedListener(textWatcher);
        editText_expiryDate.addTextChangedListener(textWatcher);

        editText_issueDate.setOnClickListener(this);
        editText_expiryDate.setOnClickListener(this);

        AppUtils.setTextHint(docNoContainer, getlocalizeString("DocumentNo", "Document No"));
        AppUtils.setTextHint(issuedByContainer, getlocalizeString("IssuedBy", "Issued By"));
        AppUtils.setTextHint(issueDateContainer, getlocalizeString("IssuedDate", "Issue Date"));
        AppUtils.setTextHint(expiryDateContainer, getlocalizeString("ExpiryDate", "Expiry Date"));
    }

    public String getlocalizeString(String key, String defaultString)
    {
        // Any exception inside the try, for example a host that is not DocumentTabsActivity, is
        // swallowed, so callers get an empty string rather than the default.
        String value = "";
        try
        {
            value = ((DocumentTabsActivity)getActivity()).getLocalizeString(key, defaultString);
        } catch (Exception e) { }

        return value;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new GsonBuilder().create();
        // Saves the whole document, including field text and images, under the key that
        // onCreateView checks first.
        outState.putString("DOCUMENTS_IMAGES", gson.toJson(contactDocument, ContactDocument.class));
        Util.LogE("Fragment onSaveInstance", "*******************************************");
    }

    private void setupAdapter()
    {
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // The adapter is given the list from onViewCreated, so it must be built after items is
        // assigned.
        documentImageAdapter = new DocumentImageAdapter(getActivity(), this, items);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(documentImageAdapter);
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            // Camera taps are handed to the host activity, which must be a DocumentTabsActivity or
            // the cast throws.
            case R.id.camera_img:
                ((DocumentTabsActivity) getActivity()).onClick(v);
                break;
            case R.id.image:
                Intent intent = new Intent(getActivity(), GalleryViewActivity.class);
                intent.putExtra("Title", contactDocument.getName() + "");
                intent.putStringArrayListExtra("Images", getImages());
                // This branch expects the clicked view's tag to be an Integer index into the URL
                // list from getImages; a tag of another type makes this cast throw.
                intent.putExtra("Index", (Integer) v.getTag());
                intent.putExtra("documentIndex", -1);
                intent.putExtra("isReadOnly", true);
                getActivity().startActivity(intent);
                break;
            case R.id.remove:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getlocalizeString("DeleteImage", "Delete Image"));
                builder.setMessage(getlocalizeString("RemoveImgMsg", "Are you sure you want to delete this image?"));
                builder.setPositiveButton(getlocalizeString("Delete", "Delete"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Here the tag must be the DocumentImage itself, and remove drops the
                        // first list entry equal to it, so the document's images shrink at once.
                        DocumentImage documentImage = (DocumentImage) v.getTag();
                        items.remove(documentImage);
                        documentImageAdapter.notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(getlocalizeString("No", "No"), null);
                builder.show();
                break;
            case R.id.issue_date:
                showDatePicker(editText_issueDate);
                break;
            case R.id.expiry_date:
                showDatePicker(editText_expiryDate);
                break;
        }
    }

    /**
     * Needs onViewCreated to have run first, since items and the adapter are null before then.
     */
    public void addImageInGrid(String url)
    {
        DocumentImage documentImage = new DocumentImage();
        documentImage.setUrl(url);
        items.add(documentImage);
        documentImageAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live object this screen edits, not a copy, and it is null before the view is
     * created if no document was supplied.
     */
    public ContactDocument getContactDocument()
    {
        return contactDocument;
    }

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            updateDocumentsValues();
        }
    };

    /**
     * Copies all four fields on every keystroke, whichever field changed, so the document always
     * matches the screen.
     */
    private void updateDocumentsValues()
    {
        contactDocument.setDocumentNo(editText_docNo.getText().toString());
        contactDocument.setIssuedBy(editText_issuedBy.getText().toString());
        contactDocument.setIssueDate(editText_issueDate.getText().toString());
        contactDocument.setExpiryDate(editText_expiryDate.getText().toString());
    }

    /**
     * Builds the list in grid order, so a tapped cell's index points to the matching URL.
     */
    private ArrayList<String> getImages()
    {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            images.add(items.get(i).getUrl());
        }
        return images;
    }

    private void showDatePicker(final EditText editText)
    {
        DatePicker datePicker = new DatePicker();
        Bundle args = new Bundle();
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));
        datePicker.setArguments(args);
        // The picker is seeded with the shared calendar's current day, month and year.
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Calendar months start at zero, so monthOfYear 2 becomes month 03 in the text
                // below.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.YEAR, year);
                Date date = calendar.getTime();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = formatter.format(date);
                // Setting the text fires the field's watcher, which is how the picked date reaches
                // the document.
                editText.setText(dateString + "");
            }
        });

        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
    }
}
