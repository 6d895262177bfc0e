/*
 * Lets the user place interior damage markers on a vehicle diagram, then records them on the
 * current movement and moves to the next screen chosen by mode. The arguments carry the mode, and
 * the operation and movement as JSON. onCreate restores the marker map and fixed IDs from saved
 * state, onCreateView parses the arguments, and onActivityCreated redraws restored markers, loads
 * checkout marks and loads the tariff group's diagram. The marker view reports each added or
 * removed marker through the SymbolStateListener callbacks, which keep symbolsHashMap and the
 * application's symbol store in step. On Next, fillData turns the map and fixedMarksIds into
 * MarkDetail entries before navigation.
 */
package com.callalix.mcc.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.callalix.mcc.Activities.SymbolDetailActivity;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Interfaces.SymbolStateListener;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.SymbolDetails;
import com.callalix.mcc.Models.SymbolImageDetail;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.SymbolDeserializer;
import com.callalix.mcc.Utils.Util;
import com.callalix.mcc.extended.MarkerViewInterior;
import com.callalix.mcc.extended.SymbolMarker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.TariffGroup;
import com.talsatix.crs.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Serves as the click handler for the tool icons and the Next button, and as the marker view's
 * SymbolStateListener.
 */
public class VehicleMarkInteriorFragment extends BaseFragment implements View.OnClickListener, SymbolStateListener {

    MarkerViewInterior markerView;

    ImageView imgLdent, imgInfo, imgDel, imgBrk, imgStain;

    Button mNext;
    /**
     * Markers placed on this screen, keyed by symbol id; onSymbolAdded fills it, onRemoved empties
     * it, and it is saved as JSON under "IMARKS" across recreation.
     */
    HashMap<String, SymbolMarker> symbolsHashMap;
    /**
     * Passed to AppUtils.loadCheckoutInteriorMrks and saved under "fixedIDs"; fillData parses each
     * entry with Integer.parseInt, so every entry must be a decimal integer string or
     * NumberFormatException is thrown.
     */
    ArrayList<String> fixedMarksIds;

    /**
     * The operation and movement are written only when currentOperation is non-null; if it is
     * null, the movement is dropped as well and both fields stay null after onCreateView.
     */
    public static VehicleMarkInteriorFragment newInstance(int current_mode, ValidateOperationResponse currentOperation, MovementInfo currentMovementInfo) {
        VehicleMarkInteriorFragment myFragment = new VehicleMarkInteriorFragment();
        Bundle args = new Bundle();
        args.putInt("current_mode", current_mode);
        if (currentOperation != null) {
            Gson parser = new GsonBuilder().create();
            args.putString("CurrentOperation", parser.toJson(currentOperation, ValidateOperationResponse.class));
            args.putString("CurrentMovementInfo", parser.toJson(currentMovementInfo, MovementInfo.class));
        }
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GsonBuilder builder = new GsonBuilder();
        // Restoring goes through SymbolDeserializer for SymbolMarker values, while
        // onSaveInstanceState writes them with a plain Gson.
        builder.registerTypeAdapter(SymbolMarker.class, new SymbolDeserializer());
        Gson gson = builder.create();

        if (savedInstanceState != null) {
            // The "" default means nothing was saved, and the length check below then skips
            // parsing.
            String symbols = savedInstanceState.getString("IMARKS", "");

            try {

                Type type = new TypeToken<HashMap<String, SymbolMarker>>() {
                }.getType();
                if (symbols.length() > 0)
                    symbolsHashMap = gson.fromJson(symbols, type);
            } catch (Exception ex) {
                // A parse failure is only logged; the map stays null and is replaced with an empty
                // one below.
                ex.printStackTrace();
            }

            fixedMarksIds = savedInstanceState.getStringArrayList("fixedIDs");

        }

        // Guarantees both collections are non-null before onActivityCreated, fillData and the
        // listener callbacks use them, on first creation and on a restore with no data.
        if (symbolsHashMap == null)
            symbolsHashMap = new HashMap<String, SymbolMarker>();
        if (fixedMarksIds == null)
            fixedMarksIds = new ArrayList<String>();

        appSettings = AppUtils.getSettings(getActivity());
    }

    ValidateOperationResponse currentOperation;
    MovementInfo currentMovement;
    AppSettings appSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.activity_vehicle_marks_interior, container, false);

        mView.findViewById(R.id.appbar).setVisibility(View.GONE);

        // Defaults to mode 1. That mode is not in fillData's list, so its marks go to the
        // out-marks, and Next opens RANotesFragment.
        current_mode = getArguments().getInt("current_mode", 1);

        imgLdent = mView.findViewById(R.id.img_large_dent);
        imgInfo = mView.findViewById(R.id.img_info);
        imgDel = mView.findViewById(R.id.img_del);
        imgBrk = mView.findViewById(R.id.img_broken);
        imgStain = mView.findViewById(R.id.img_large_stain);

        markerView = mView.findViewById(R.id.marker_view);

        mNext = mView.findViewById(R.id.vm_action_next);

        String operationJson = getArguments().getString("CurrentOperation", "");
        String movementJson = getArguments().getString("CurrentMovementInfo", "");

        Gson parser = new GsonBuilder().create();
        Util.LogE("Json", "" + movementJson);
        // An empty string means no operation was supplied, which leaves currentOperation (and
        // below, currentMovement) null.
        if (operationJson.length() > 0)
            currentOperation = parser.fromJson(operationJson, ValidateOperationResponse.class);


        if (movementJson.length() > 0)
            currentMovement = parser.fromJson(movementJson, MovementInfo.class);


        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle();

        AppUtils.setText(mNext, getlocalizeString("Next", "Next"));

        imgLdent.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        imgDel.setOnClickListener(this);
        imgBrk.setOnClickListener(this);
        imgStain.setOnClickListener(this);

        mNext.setOnClickListener(this);

        markerView.setSymbolStateListener(this);

        // Seeds the click timestamp, so a Next tap within 500 ms of the view appearing is ignored
        // as well.
        mLastClickTime= SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Markers restored from saved state are redrawn before the checkout marks are loaded.
        if(symbolsHashMap.size()>0)
        {
            ArrayList<SymbolMarker>markers=new ArrayList<>(symbolsHashMap.values());
            markerView.addSymbols(markers);
        }

        // Gets the same fixedMarksIds list that fillData later turns into status-2 entries.
        AppUtils.loadCheckoutInteriorMrks(currentOperation, markerView, getActivity(),fixedMarksIds);

        loadCustomImage();
    }

    /**
     * Loads the tariff group's interior diagram as the marker view background. Returns with no
     * change when there is no operation, no vehicle, no tariff group or an empty diagram name.
     * Load failure and cancellation are ignored, so the current background stays.
     */
    private void loadCustomImage() {
        if (currentOperation == null || currentOperation.getVehicle() == null)
            return;

        final TariffGroup tariffGroup = currentOperation.getVehicle().getTariffGroup();

        if (tariffGroup == null || tariffGroup.getInteriorDiagramName() == null || tariffGroup.getInteriorDiagramName().length() <= 0)
            return;

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
        imageLoader.loadImage(AppUtils.getImageUrlFromName(tariffGroup.getInteriorDiagramName()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Util.LogE("Image Loded", imageUri);
                try {
                    // A failure while swapping the background is only logged, so the diagram keeps
                    // its previous image.
                    markerView.updateBackgroundBitmap(loadedImage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If serialization throws, "IMARKS" is not written and onCreate treats that as no saved
        // markers. The fixed IDs are written outside the try, so they are saved either way.
        try {
            String symbols = "";
            Type type = new TypeToken<HashMap<String, SymbolMarker>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();

            if (symbolsHashMap != null) {
                symbols = gson.toJson(symbolsHashMap, type);
                Util.LogE("Fragment I", "" + symbols);
                outState.putString("IMARKS", symbols);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        outState.putStringArrayList("fixedIDs",fixedMarksIds);

    }
    /**
     * Builds one MarkDetail per placed marker and one per fixed ID, then appends them to the
     * movement's in-marks or out-marks depending on current_mode. Each call appends rather than
     * replaces.
     */
    private void fillData() {
        ArrayList<MarkDetail> markDetails = new ArrayList<>();

        if (symbolsHashMap.size() > 0) {
            // The vehicle id is read once and applied to every marker entry. Fixed-ID entries get
            // only an id and a status.
            int vehicleId = currentMovement.getVehicleId();

            // Entries follow HashMap value order, not the order in which the marks were placed.
            ArrayList<SymbolMarker> symbolMarkers = new ArrayList<>(symbolsHashMap.values());

            for (int i = 0; i < symbolMarkers.size(); i++) {
                SymbolMarker s = symbolMarkers.get(i);

                // For example, a large dent (type 2) becomes mark type 5, a crack (type 6) becomes
                // 7, and a stain (type 7) or any other type becomes 8.
                MarkDetail mDetail = new MarkDetail();
                mDetail.setVehicleId(vehicleId);
                // Map the marker symbol type to the server mark type
                if (s.markerType == 2)
                    mDetail.setMarkTypeId(5);
                else if (s.markerType == 6)
                    mDetail.setMarkTypeId(7);
                else
                    mDetail.setMarkTypeId(8);

                MCCApplication app = (MCCApplication) getActivity().getApplication();
                // Looked up in the application by symbol id. When nothing is found, the
                // description and images stay unset.
                SymbolDetails symbolDetail = app.getSymbolById(s.getId());
                if (symbolDetail != null) {
                    // The empty-string prefix turns a null info into the text "null" rather than a
                    // null description.
                    mDetail.setDescription("" + symbolDetail.getInfo());
                }
                ArrayList<SymbolImageDetail> images = symbolDetail == null ? null : symbolDetail.getImages();
                if (images != null && images.size() > 0) {
                    ArrayList<MarkImage> mImages = new ArrayList<>();
                    for (int j = 0; j < images.size(); j++) {
                        SymbolImageDetail img = images.get(j);
                        // Images with a null or empty URL are skipped, so mImages can end up empty
                        // while still being set.
                        if (img != null && img.getImgUrl() != null && img.getImgUrl().length() > 0) {
                            MarkImage mImg = new MarkImage();
                            mImg.setImagePath(img.getImgUrl().replace("file://", ""));
                            // Each image gets a fresh random GUID with '_' instead of '-', and a
                            // fixed 512 by 512 size that is not measured from the file.
                            mImg.setGuid(UUID.randomUUID().toString().replace('-', '_'));
                            mImg.setWidth(512);
                            mImg.setHeight(512);
                            mImages.add(mImg);
                        }
                    }
                    mDetail.setImages(mImages);
                }
                // For types 2, 6 and 7 the vector becomes {"X":…,"Y":…} in markerView's scaled
                // coordinates; other types get "{}". A put failure is logged and leaves the object
                // partly filled.
                JSONObject point = new JSONObject();
                try {
                    if (s.markerType == 2 || s.markerType == 6 || s.markerType == 7) {
                        point.put("X", markerView.getScaledX(s.startX));
                        point.put("Y", markerView.getScaledY(s.startY));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                mDetail.setVector(point.toString());

                markDetails.add(mDetail);
            }


        }

        // Each fixed ID becomes a bare entry with that id and status 2, with no vehicle, type or
        // vector.
        for (int i=0;i<fixedMarksIds.size();i++){
            MarkDetail mDetail = new MarkDetail();
            mDetail.setId(Integer.parseInt(fixedMarksIds.get(i)));
            mDetail.setStatus(2);
            markDetails.add(mDetail);
        }

        // Modes 2, 3, 6, 8, 10, 12 and 14 fill the in-marks; any other mode, e.g. 5 or 7, fills
        // the out-marks.
        if (current_mode == 2 || current_mode == 3 || current_mode == 14 || current_mode == 6 || current_mode == 8
                || current_mode == 10 || current_mode == 12) {
            // Appends to an existing list, so marks already on the movement are kept.
            if (currentMovement.getInMarks() != null) {
                currentMovement.getInMarks().addAll(markDetails);
            } else {
                currentMovement.setInMarks(markDetails);
            }
        } else {
            if (currentMovement.getOutMarks() != null) {
                currentMovement.getOutMarks().addAll(markDetails);
            } else
                currentMovement.setOutMarks(markDetails);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_large_dent:
                // Arms the marker view to place a type-2 symbol; each tool button highlights only
                // its own icon and shows the matching snackbar.
                markerView.addSymbolOntouch(2);
                imgLdent.setSelected(true);
                imgBrk.setSelected(false);
                imgStain.setSelected(false);

                getSnackbar(2).show();
                break;
            case R.id.img_broken:
                markerView.addSymbolOntouch(6);
                imgLdent.setSelected(false);
                imgBrk.setSelected(true);
                imgStain.setSelected(false);

                getSnackbar(6).show();
                break;
            case R.id.img_large_stain:
                markerView.addSymbolOntouch(7);
                imgLdent.setSelected(false);
                imgBrk.setSelected(false);
                imgStain.setSelected(true);

                getSnackbar(7).show();
                break;
            case R.id.img_info:
                // Opens the details only for a selected marker, passing its id and whether it is
                // editable; with no selection, an alert is shown instead.
                SymbolMarker symbolMarker = markerView.getSelectedMarker();

                if (symbolMarker != null) {
                    Intent intent=new Intent(getActivity(), SymbolDetailActivity.class);
                    intent.putExtra("ID",symbolMarker.getId());
                    intent.putExtra("IS_EDITABLE",symbolMarker.isEditable());
                    intent.putExtra("ACCESS_TOKEN","");
                    startActivity(intent);
                } else {

                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("MarkDetail", "Mark detail"), getlocalizeString("MarkDetailSelectioMsg", "Please select at least one mark to view it's detail "), getlocalizeString("Ok", "Ok"), false);
                    alertDialog.show(getFragmentManager(), "detailAlert");
                }
                break;
            case R.id.img_del:
                SymbolMarker selectedMarker=markerView.getSelectedMarker();
                // With no selected marker, the delete button does nothing and shows no message.
                if (selectedMarker==null)
                    return;

                // Only editable markers can be removed, and only after the user confirms with the
                // positive button; others get an error alert.
                if(selectedMarker.isEditable) {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("RemoveMark", "Remove Mark"), getlocalizeString("RemoveMarkMsg", "Are you sure you want to remove this mark?"), getlocalizeString("Remove", "Remove"), true);
                    alertDialog.setButtonsClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                markerView.removeSelectedMarker();
                        }
                    });
                    alertDialog.show(getFragmentManager(), "confirmationAlert");
                }
                else
                {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("RemoveMark", "Remove Mark"), getlocalizeString("RemoveMarkError", "This mark can not be removed"), getlocalizeString("Ok", "Ok"), false);
                    alertDialog.show(getFragmentManager(), "confirmationAlert");
                }

                break;
            case R.id.vm_action_next:
                // Ignore repeated taps within half a second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
                    return;
                }
                // The timestamp is updated before fillData runs, so a second tap within 500 ms is
                // dropped.
                mLastClickTime = SystemClock.elapsedRealtime();
                // The movement is filled before it is saved or handed to the next fragment, so
                // both carry the new marks.
                fillData();
                // Modes 3 and 14 save the movement and open a replacement screen with a fixed next
                // mode. Modes 5 to 8 go to NotesFragment, and every other mode goes to
                // RANotesFragment; both receive the current operation and movement.
                if (current_mode == 3){
                    AppUtils.saveMovementInfo(getActivity(), currentMovement);
                    addFragment(ReplacementFragment.newInstance(4),"");
                }
                else if(current_mode==14) {
                    AppUtils.saveMovementInfo(getActivity(), currentMovement);
                    addFragment(ReplacementDeliveryCloseFragment.newInstance(15),"");
                }
                else if(current_mode==6 || current_mode==5 || current_mode==8 || current_mode==7){
                    NotesFragment fragment = NotesFragment.newInstance(current_mode, currentOperation, currentMovement);
                    addFragment(fragment, fragment.getClass().getName());
                }else {
                    RANotesFragment fragment = RANotesFragment.newInstance(current_mode, currentOperation, currentMovement);
                    addFragment(fragment, fragment.getClass().getName());
                }

                break;
            default:
                break;
        }
    }

    /**
     * Maps a symbol type to a localized message shown with yellow text; a type with no branch,
     * e.g. 5, gives an empty message. Only types 2, 6 and 7 are passed from onClick.
     */
    private Snackbar getSnackbar(int type) {
        String message = "";

        if (type == 1)
            message = getlocalizeString("SmallDentMsg", "Small Dent Selected");

        else if (type == 2)
            message = getlocalizeString("LargeDentMsg", "Large Dent Selected");

        else if (type == 4)
            message = getlocalizeString("LargeScratch", "Large Scratch Selected");

        else if (type == 3)
            message = getlocalizeString("SmallScratch", "Small Scratch Selected");

        else if (type == 6)
            message = getlocalizeString("CrackSelected", "Crack Selected");

        else if (type == 7)
            message = getlocalizeString("StainSelected", "Stain Selected");

        Snackbar mySnackbar = Snackbar.make(markerView,
                message, Snackbar.LENGTH_SHORT);
        View view = mySnackbar.getView();
        TextView txtv = view.findViewById(R.id.snackbar_text);
        txtv.setTextColor(Color.YELLOW);
        return mySnackbar;
    }

    /**
     * Clears the tool highlights; called whenever a marker on the view is selected.
     */
    public void resetSelection() {
        imgLdent.setSelected(false);
        imgBrk.setSelected(false);
        imgStain.setSelected(false);
    }

    @Override
    public void onSymbolAdded(SymbolMarker newSymbol) {

        // Records the new symbol's type and id in the application, where fillData later looks up
        // its details.
        MCCApplication app = (MCCApplication) getActivity().getApplication();

        app.addSymbol(newSymbol.markerType,newSymbol.getId());

        // A symbol id that is already present replaces the earlier entry, so each id is listed
        // once.
        symbolsHashMap.put(newSymbol.getId(), newSymbol);
    }

    @Override
    public void onRemoved(SymbolMarker removedSymbol) {
        ((MCCApplication) getActivity().getApplication()).removeSymbol(removedSymbol.getId());

        symbolsHashMap.remove(removedSymbol.getId());
    }

    @Override
    public void onSymbolSelected(SymbolMarker s) {
        resetSelection();
    }
}
