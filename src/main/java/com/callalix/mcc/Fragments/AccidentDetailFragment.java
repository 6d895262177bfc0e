/*
 * Collects the accident part of a movement flow: a fault choice from a spinner whose first entry
 * is a disabled hint, a police report number, and two image grids filled from the Pix picker.
 * Picked images are scaled, written to new files and appended to whichever grid's button started
 * the pick, as recorded in buttonClicked. Pressing next rejects the hint entry, then stores both
 * image lists as JSON, the fault index and the report number through AppUtils. It then pushes
 * VehicleAccessoriesFragment with the same mode, operation and movement info it received as JSON
 * arguments from newInstance.
 */
package com.callalix.mcc.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.callalix.mcc.Activities.GalleryViewActivity;
import com.callalix.mcc.Models.AccidentImage;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Adapters.AccidentImageAdapter;
import com.talsatix.crs.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class AccidentDetailFragment extends BaseFragment implements View.OnClickListener {
    RecyclerView recyclerviewpolicereport, recyclerviewaccidentimages;
    GridLayoutManager policeReportLayoutManager, accidentImagesLayoutManager;
    Button policereportImagesbutton, accidentImagesbutton;
    /**
     * Backing lists for the two grids; setupAdapter replaces them, so they exist only after
     * onViewCreated and start empty each time the view is created.
     */
    ArrayList<AccidentImage> policereportImages, accidentImages;
    AccidentImageAdapter policereportImagesAdapter, accidentImagesAdapter;
    Button mNext;
    Spinner FaultType;
    String SelectedFault;
    EditText policeReportNo;
    Handler mHandler;
    ProgressDialog mProgress;
    Handler mUiHandler;
    HashMap<String, String> languageTexts;
    /**
     * Spinner position of the chosen fault; e.g. picking "Driver not at Fault" stores 2, and
     * position 0 is never persisted because the next button stops on it.
     */
    int SelectedFaultNo;
    String operationTitle = "";
    int currentOperation;
    ValidateOperationResponse movementOperation;
    MovementInfo movementInfo;
    Gson gson;
    boolean isReadOnly;

    /**
     * Paths handed back by the picker in the last successful result.
     */
    private ArrayList<String> returnValue = new ArrayList<>();
    public final int REQUEST_CODE = 100;
    /**
     * 0 means no pick started yet, 1 the police report grid and 2 the accident grid;
     * addImageInGrid reads it to route each result.
     */
    int buttonClicked = 0;


    private static final String KEY_BUNDLE_MODE = "current_mode";
    private static final String KEY_MOVEMENT_OPERATION = "movementOperation";
    private static final String KEY_MOVEMENT_INFO = "CurrentMovementInfo";


    /**
     * The mode is always stored; the operation and info are stored as JSON only when operation is
     * non-null, otherwise onCreateView finds the empty default and leaves both fields unset.
     */
    public static AccidentDetailFragment newInstance(int mode, ValidateOperationResponse operation, MovementInfo info) {
        AccidentDetailFragment fragment = new AccidentDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_BUNDLE_MODE, mode);

        if(operation != null) {
            Gson gson = new GsonBuilder()
                    .create();
            bundle.putString(KEY_MOVEMENT_OPERATION, gson.toJson(operation, ValidateOperationResponse.class));
            bundle.putString(KEY_MOVEMENT_INFO, gson.toJson(info, MovementInfo.class));

        }

        fragment.setArguments(bundle);
        return fragment;
    }

    public AccidentDetailFragment() {


    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        gson = new GsonBuilder().create();
        // Loaded before the dialog message below, because getLocalizeString falls back to the
        // default text while this map is null.
        languageTexts = AppUtils.getLanguageStrings(getActivity());

        mUiHandler = new Handler();
        mProgress = new ProgressDialog(getActivity());
        // make sure the dialog is indeterminate style:
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getLocalizeString("Processing", "Processing..."));


        // Reads back the keys written by onSaveInstanceState; onCreateView runs later and replaces
        // movementOperation and currentOperation with the argument values whenever those are
        // present.
        if (savedInstanceState != null) {
            String operationString = savedInstanceState.getString("OperationResponse", "");
            if (operationString.length() > 0) {
                movementOperation = gson.fromJson(operationString, ValidateOperationResponse.class);
            }

            savedInstanceState.getString("Contact", "");
            savedInstanceState.getString("Location", "");
            operationTitle = savedInstanceState.getString("Title", "");
            currentOperation = savedInstanceState.getInt("CurrentOperation", 0);
            Util.LogE("Restore", operationString);
        }
        setHasOptionsMenu(true);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The try keeps a serialization failure from interrupting the rest of the state save.
        try {
            if (movementOperation != null) {
                savedInstanceState.putString("OperationResponse", gson.toJson(movementOperation, ValidateOperationResponse.class));
            }
            savedInstanceState.putString("Title", operationTitle);
            savedInstanceState.putInt("CurrentOperation", currentOperation);
            Util.LogE("Saved", gson.toJson(movementOperation, ValidateOperationResponse.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accident_detail, container, false);

        FaultType = v.findViewById(R.id.vehicletype);
        policeReportNo = v.findViewById(R.id.police_report_no);
        accidentImagesbutton = v.findViewById(R.id.accidentImagesbutton);
        policereportImagesbutton = v.findViewById(R.id.policereportImagesbutton);
        recyclerviewpolicereport = v.findViewById(R.id.recycler_view_police_report);
        recyclerviewaccidentimages = v.findViewById(R.id.recycler_view_accident_images);

        mNext = v.findViewById(R.id.vs_action_next);

        //event Listeners
        accidentImagesbutton.setOnClickListener(this);
        policereportImagesbutton.setOnClickListener(this);
        mNext.setOnClickListener(this);

        // Falls back to 1 only when the arguments lack the mode key, which newInstance always
        // writes.
        currentOperation = getArguments().getInt(KEY_BUNDLE_MODE, 1);
        String operationJson = getArguments().getString(KEY_MOVEMENT_OPERATION, "");
        String movementJson = getArguments().getString(KEY_MOVEMENT_INFO, "");
        Util.LogD("Json", movementJson + "");
        Gson parser = new GsonBuilder().create();
        if (operationJson.length() > 0) {
            movementOperation = parser.fromJson(operationJson, ValidateOperationResponse.class);
        }
        if (movementJson.length() > 0) {
            movementInfo = parser.fromJson(movementJson, MovementInfo.class);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        setTitle();
        // A title restored from saved state also becomes the next button's label; the activity
        // title is then set to "Accident" regardless.
        if (operationTitle.length() > 0) {
            getActionBar().setTitle(operationTitle);
            mNext.setText(operationTitle);            
        }
        getActivity().setTitle("Accident");

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showMessage(getlocalizeString("NetworkError", "Can't connect to network!"), mNext, Snackbar.LENGTH_SHORT);

        }
        FaultType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position is kept alongside the text because the position is what gets saved on
                // next.
                SelectedFault = (String) adapterView.getSelectedItem();
                SelectedFaultNo = i;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        GetFaultTypes();
        setupAdapter();

    }


    /**
     * Index 0 is a hint: isEnabled makes it unselectable in the dropdown and it is drawn gray,
     * while positions 1 to 3 are the real choices stored as SelectedFaultNo.
     */
    public void GetFaultTypes() {
        String[] faultTypes = {"Who's Fault", "Driver at Fault", "Driver not at Fault", "Unknown"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, faultTypes) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        FaultType.setAdapter(typeAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Builds both three-column grids with their own lists and adapters; it must run before any
     * picker result arrives, since addImageInGrid writes into these lists.
     */
    private void setupAdapter() {
        policereportImages = new ArrayList<>();
        accidentImages = new ArrayList<>();
        policeReportLayoutManager = new GridLayoutManager(getActivity(), 3);
        accidentImagesLayoutManager = new GridLayoutManager(getActivity(), 3);


        policereportImagesAdapter = new AccidentImageAdapter(getActivity(), this, policereportImages);
        policereportImagesAdapter.setOnItemClickListener(new AccidentImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Opens the gallery read-only on the full URL list, starting at the tapped item;
                // the Index comes from the view tag, so it must match the item's position in
                // getPoliceReportImages.
                Intent intent = new Intent(getActivity(), GalleryViewActivity.class);
                intent.putExtra("Title", "Police Report Images");
                intent.putStringArrayListExtra("Images", getPoliceReportImages());
                intent.putExtra("Index", (Integer) view.getTag());
                intent.putExtra("documentIndex", -1);
                intent.putExtra("isReadOnly", true);
                getActivity().startActivity(intent);
            }

            @Override
            public void onRemoveClick(final int position) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getlocalizeString("DeleteImage", "Delete Image"));
                builder.setMessage(getlocalizeString("RemoveImgMsg", "Are you sure you want to delete this image?"));
                builder.setPositiveButton(getlocalizeString("Delete", "Delete"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        policereportImages.remove(position);
                        policereportImagesAdapter.notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(getlocalizeString("No", "No"), null);

                builder.show();
            }
        });

        accidentImagesAdapter = new AccidentImageAdapter(getActivity(), this, accidentImages);
        accidentImagesAdapter.setOnItemClickListener(new AccidentImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Same gallery launch as the police report grid, but with the accident image URLs
                // and title.
                Intent intent = new Intent(getActivity(), GalleryViewActivity.class);
                intent.putExtra("Title", "Accident Images");
                intent.putStringArrayListExtra("Images", getAccidentImages());
                intent.putExtra("Index", (Integer) view.getTag());
                intent.putExtra("documentIndex", -1);
                intent.putExtra("isReadOnly", true);
                getActivity().startActivity(intent);
            }

            @Override
            public void onRemoveClick(final int position) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getlocalizeString("DeleteImage", "Delete Image"));
                builder.setMessage(getlocalizeString("RemoveImgMsg", "Are you sure you want to delete this image?"));
                builder.setPositiveButton(getlocalizeString("Delete", "Delete"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        accidentImages.remove(position);
                        accidentImagesAdapter.notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(getlocalizeString("No", "No"), null);

                builder.show();
            }
        });

        recyclerviewpolicereport.setHasFixedSize(true);
        recyclerviewpolicereport.setLayoutManager(policeReportLayoutManager);
        recyclerviewpolicereport.setAdapter(policereportImagesAdapter);

        recyclerviewaccidentimages.setHasFixedSize(true);
        recyclerviewaccidentimages.setLayoutManager(accidentImagesLayoutManager);
        recyclerviewaccidentimages.setAdapter(accidentImagesAdapter);

    }

    /**
     * Both image buttons record their target grid before opening the picker; the next button
     * validates the fault choice, saves everything to AppUtils, then moves on.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.policereportImagesbutton:
                buttonClicked = 1;
                // Both image buttons share REQUEST_CODE. buttonClicked is the only record of which
                // list receives the results. Each pick allows up to 3 pictures.
                Pix.start(this, Options.init().setRequestCode(REQUEST_CODE).setCount(3).setFrontfacing(false).setSpanCount(4).setMode(Options.Mode.Picture).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
                break;
            case R.id.accidentImagesbutton:
                buttonClicked = 2;
                Pix.start(this, Options.init().setRequestCode(REQUEST_CODE).setCount(3).setFrontfacing(false).setSpanCount(4).setMode(Options.Mode.Picture).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
                break;
            case R.id.vs_action_next:
                Util.hideKeyboard(getActivity());
                // Position 0 is the hint entry, so the form cannot advance until a real fault is
                // chosen.
                if (FaultType.getSelectedItemPosition()==0){
                    Toast.makeText(getActivity(), "Select Fault Type", Toast.LENGTH_LONG).show();
                    return;
                }
                // Each list is saved as a JSON array, e.g. an empty grid is saved as "[]".
                AppUtils.savePoliceReportImages(getActivity(), getSerializedDoc(policereportImages));
                AppUtils.saveAccidentImages(getActivity(), getSerializedDoc(accidentImages));
                AppUtils.saveWhosFault(getActivity(), SelectedFaultNo);
                AppUtils.savePoliceReportNo(getActivity(), policeReportNo.getText().toString());

                // The same mode, operation and movement info are passed on so the next step works
                // on the same movement.
                VehicleAccessoriesFragment fragment = VehicleAccessoriesFragment.newInstance(currentOperation,movementOperation, movementInfo);
                addFragment(fragment, fragment.getClass().getName());
                break;
        }
    }

    /**
     * Wraps the path in an AccidentImage, tagged with document type 9 for the police report grid
     * or 10 for the accident grid; with buttonClicked at 0 the image is not added anywhere.
     */
    public void addImageInGrid(String link) {
            AccidentImage mediaModel = new AccidentImage();
            mediaModel.setUrl(link);
            if (buttonClicked == 1) {
                mediaModel.setDocumentType(9);
                policereportImages.add(mediaModel);
                policereportImagesAdapter.notifyDataSetChanged();
            } else if (buttonClicked == 2) {
                mediaModel.setDocumentType(10);
                accidentImages.add(mediaModel);
                accidentImagesAdapter.notifyDataSetChanged();
            }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other request codes or cancelled picks are ignored; a pick of three photos
        // sends each path through beginCrop in order, appending three grid entries.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
            for (String item : returnValue) {
                beginCrop(item);
            }
        }
    }
    private void beginCrop(String item) {
        try {
            Log.d("image_path", item);
            File photoFile = null;
            try {
                photoFile = Util.createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            Bitmap bmp = Util.getScaledBitmap(800, 800, item);
            Uri temp = Util.saveScaledBitmap(bmp, photoFile.getAbsolutePath());
            // The bitmap is no longer needed once written to disk, so its memory is released
            // before the next image in the batch is decoded.
            bmp.recycle();
            System.gc();
            addImageInGrid("file://" + temp.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "error in image", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Returns the URLs in grid order so gallery indexes line up with grid positions.
     */
    private ArrayList<String> getPoliceReportImages() {
        ArrayList<String> policeReportImagesUrl = new ArrayList<>();

        for (int imageIndex = 0; imageIndex < policereportImages.size(); imageIndex++) {
            policeReportImagesUrl.add(policereportImages.get(imageIndex).getUrl());
        }

        return policeReportImagesUrl;
    }
    private ArrayList<String> getAccidentImages() {
        ArrayList<String> accidentImagesUrl = new ArrayList<>();

        for (int imageIndex = 0; imageIndex < accidentImages.size(); imageIndex++) {
            accidentImagesUrl.add(accidentImages.get(imageIndex).getUrl());
        }

        return accidentImagesUrl;
    }

    /**
     * Serializes with an explicit list type so Gson writes every AccidentImage field; a null list
     * gives "" and a serialization error also leaves "" as the result.
     */
    public String getSerializedDoc(ArrayList<AccidentImage> images) {
        String imagesJson = "";
        try {

            Type listType = new TypeToken<ArrayList<AccidentImage>>() {
            }.getType();
            Gson gson = new GsonBuilder()
                    .create();

            if (images != null) {
                imagesJson = gson.toJson(images, listType);//Get JSON
            } else {
                imagesJson = "";
            }
            Util.LogE("Json", imagesJson + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imagesJson;
    }

    /**
     * Uses the loaded translation when both the map and the key exist, e.g. a missing "Processing"
     * entry yields "Processing...".
     */
    public String getLocalizeString(String key, String defaultValue) {
        return (languageTexts != null && languageTexts.get(key) != null) ? languageTexts.get(key) : defaultValue;
    }
}
