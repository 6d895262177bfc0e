/*
 * Shows the vehicle's exterior diagram in a MarkerView, with the operation's existing marks plus
 * marks drawn on this screen. Below it sits a multiple-choice list of the vehicle's accessories.
 * The operation and movement arrive as JSON in the arguments. New marks and ticked ids survive
 * view destruction and saved state through symbolsHashMap and checkedIds. The tool buttons put the
 * MarkerView into adding a marker type. The view reports additions, removals and selections
 * through the SymbolStateListener callbacks, which keep symbolsHashMap and the application's
 * symbol registry in step. Next turns the new marks and ticks into one side of the movement and
 * opens the interior screen with the same operation and movement.
 */
package com.callalix.mcc.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.callalix.mcc.Activities.SymbolDetailActivity;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Interfaces.SymbolStateListener;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Models.AccessoryItem;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.SymbolDetails;
import com.callalix.mcc.Models.SymbolImageDetail;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.SymbolDeserializer;
import com.callalix.mcc.extended.LineMarker;
import com.callalix.mcc.extended.MarkerView;
import com.callalix.mcc.extended.SymbolMarker;
import com.talsatix.crs.R;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The vehicle's accessory checklist and its exterior damage marks. Next stores the ticked
 * accessories and the new marks on the in- or out-side of the movement (the same modes as
 * VehicleMarkInteriorFragment) and goes on to the interior marks.
 */
public class VehicleAccessoriesFragment extends BaseFragment implements View.OnClickListener, SymbolStateListener {

    // The exterior diagram is drawn at this size, so mark positions do not depend on the screen.
    private static final int DIAGRAM_WIDTH = 600, DIAGRAM_HEIGHT = 300;

    /**
     * Draws the diagram and the markers, and calls this fragment back through SymbolStateListener.
     */
    MarkerView markerView;
    /**
     * Tool buttons in the order small dent, large dent, small scratch, large scratch, broken. Here
     * they only receive clicks and show which tool is selected.
     */
    ImageView[] tools;
    ImageView imgInfo, imgDel;
    ListView mListView;
    TextView mTitle;
    Button mNext;

    /**
     * Parsed from the arguments in onCreateView; stays null when newInstance got a null operation.
     */
    ValidateOperationResponse currentOperation;
    /**
     * fillData writes the checklist and marks into this object, which is then handed to the next
     * screen.
     */
    MovementInfo currentMovement;
    ArrayList<AccessoryItem> accessories = new ArrayList<>();
    /**
     * Ids of the ticked accessories while the list is not shown (back stack, saved state).
     */
    ArrayList<String> checkedIds;
    /**
     * Marks added on this screen, by marker id.
     */
    HashMap<String, SymbolMarker> symbolsHashMap;

    /**
     * Both objects are serialized to JSON strings with Gson. The movement is written only when an
     * operation is given, so a null operation leaves both out.
     */
    public static VehicleAccessoriesFragment newInstance(int current_mode, ValidateOperationResponse currentOperation, MovementInfo currentMovementInfo) {
        VehicleAccessoriesFragment myFragment = new VehicleAccessoriesFragment();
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
        if (savedInstanceState != null) {
            // The empty default means no saved marks; the length check below then skips parsing.
            String symbols = savedInstanceState.getString("EMARKS", "");
            try {
                Type type = new TypeToken<HashMap<String, SymbolMarker>>() {
                }.getType();
                if (symbols.length() > 0)
                    symbolsHashMap = new GsonBuilder().registerTypeAdapter(SymbolMarker.class, new SymbolDeserializer()).create().fromJson(symbols, type);
            } catch (Exception ex) {
                // A parse failure is only logged, and the map is then created empty below.
                ex.printStackTrace();
            }
            // May be null, for example when no ids were saved; onViewCreated then chooses the
            // default ticks.
            checkedIds = savedInstanceState.getStringArrayList("checkedIds");
        }
        // Ensures a non-null map for the listener callbacks, onSaveInstanceState and fillData.
        if (symbolsHashMap == null)
            symbolsHashMap = new HashMap<String, SymbolMarker>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.activity_vehicle_accessories, container, false);

        // Mode falls back to 1 if the argument is missing.
        current_mode = getArguments().getInt("current_mode", 1);

        markerView = mView.findViewById(R.id.marker_view);
        tools = new ImageView[]{mView.findViewById(R.id.img_small_dent), mView.findViewById(R.id.img_large_dent),
                mView.findViewById(R.id.img_small_scratch), mView.findViewById(R.id.img_large_scratch),
                mView.findViewById(R.id.img_broken)};
        imgInfo = mView.findViewById(R.id.img_info);
        imgDel = mView.findViewById(R.id.img_del);
        mListView = mView.findViewById(R.id.listviewcheckboxes);
        mTitle = mView.findViewById(R.id.accessories_title);
        mNext = mView.findViewById(R.id.va_action_next);

        // Empty defaults mean the objects were not given; the matching fields then stay null.
        String operationJson = getArguments().getString("CurrentOperation", "");
        String movementJson = getArguments().getString("CurrentMovementInfo", "");
        Gson parser = new GsonBuilder().create();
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
        AppUtils.setText(mTitle, getlocalizeString("Accessories", "Accessories"));

        for (ImageView tool : tools)
            tool.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        imgDel.setOnClickListener(this);
        mNext.setOnClickListener(this);

        markerView.setSymbolStateListener(this);
        // The diagram bitmap is set before any marks are placed on it.
        markerView.updateBackgroundBitmap(getDiagram());
        // Marks already on the operation come from AppUtils. Only marks drawn on this screen are
        // in symbolsHashMap, so restored ones are added on top.
        AppUtils.loadCheckoutMrks(currentOperation, markerView, getActivity(), new ArrayList<String>());
        if (symbolsHashMap.size() > 0)
            markerView.addSymbols(new ArrayList<SymbolMarker>(symbolsHashMap.values()));

        // Cleared because onViewCreated runs again each time the view is rebuilt, for example on
        // return from the back stack, while the field keeps its old contents.
        accessories.clear();
        if (currentOperation != null && currentOperation.getVehicle() != null && currentOperation.getVehicle().getAccessories() != null)
            accessories.addAll(currentOperation.getVehicle().getAccessories());
        // The first time, the accessories the vehicle last went out (check-in) or came back
        // (check-out) with are ticked.
        if (checkedIds == null) {
            // With no operation or no last movement, nothing is ticked.
            MovementInfo last = currentOperation == null ? null : currentOperation.getLastMovement();
            checkedIds = last == null ? new ArrayList<String>() : AppUtils.getCheckedListIds(isInMode() ? last.getOutCheckList() : last.getInCheckList());
        }
        // item.getName() + "" shows a null name as the text "null" instead of failing.
        ArrayList<String> names = new ArrayList<>();
        for (AccessoryItem item : accessories)
            names.add(item.getName() + "");
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        // List position i matches accessories index i, since names was built in the same order.
        // Ids are compared as strings, so id 7 matches "7".
        for (int i = 0; i < accessories.size(); i++)
            mListView.setItemChecked(i, checkedIds.contains(accessories.get(i).getId() + ""));

        // Starts the debounce clock, so a Next tap within 500 ms of the view appearing is ignored.
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDestroyView() {
        // Ticks are read before the view goes, because the ListView's checked state is lost with
        // it; onViewCreated puts them back from checkedIds.
        checkedIds = AppUtils.getCheckedListIds(getCheckedItems());
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a view, for example while on the back stack, the ids kept by onDestroyView are
        // saved as they are.
        if (getView() != null)
            checkedIds = AppUtils.getCheckedListIds(getCheckedItems());
        outState.putStringArrayList("checkedIds", checkedIds);
        try {
            Type type = new TypeToken<HashMap<String, SymbolMarker>>() {
            }.getType();
            // Saved as JSON under EMARKS; onCreate reads it back.
            outState.putString("EMARKS", new GsonBuilder().create().toJson(symbolsHashMap, type));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same modes as VehicleMarkInteriorFragment fill the in-side of the movement.
     */
    private boolean isInMode() {
        // Modes 2, 3, 6, 8, 10, 12 and 14 write the in-side; every other mode writes the out-side.
        return current_mode == 2 || current_mode == 3 || current_mode == 14 || current_mode == 6 || current_mode == 8
                || current_mode == 10 || current_mode == 12;
    }

    /**
     * Relies on list positions following the accessories order set in onViewCreated.
     */
    private ArrayList<AccessoryItem> getCheckedItems() {
        ArrayList<AccessoryItem> items = new ArrayList<>();
        for (int i = 0; i < accessories.size(); i++) {
            if (mListView.isItemChecked(i))
                items.add(accessories.get(i));
        }
        return items;
    }

    private Bitmap getDiagram() {
        // A fixed 600x300 ARGB_8888 bitmap, with the drawable stretched to fill all of it.
        Bitmap bitmap = Bitmap.createBitmap(DIAGRAM_WIDTH, DIAGRAM_HEIGHT, Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vehicle_exterior);
        drawable.setBounds(0, 0, DIAGRAM_WIDTH, DIAGRAM_HEIGHT);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * One MarkDetail per new mark: its type is the marker type, a point vector {"X","Y"} or for
     * types 3 and 4 {"From":{X,Y},"To":{X,Y}}, as AppUtils.loadCheckoutMrks reads them back.
     */
    private void fillData() {
        // Only marks drawn on this screen; marks loaded from the operation are not in
        // symbolsHashMap.
        ArrayList<MarkDetail> markDetails = new ArrayList<>();
        MCCApplication app = (MCCApplication) getActivity().getApplication();
        for (SymbolMarker s : symbolsHashMap.values()) {
            MarkDetail mDetail = new MarkDetail();
            mDetail.setVehicleId(currentMovement.getVehicleId());
            mDetail.setMarkTypeId(s.markerType);
            // Looked up in the application's registry, where onSymbolAdded registers each new
            // mark. Null leaves the description and images unset.
            SymbolDetails symbolDetail = app.getSymbolById(s.getId());
            if (symbolDetail != null) {
                // "" + turns a null info into the text "null".
                mDetail.setDescription("" + symbolDetail.getInfo());
                ArrayList<MarkImage> mImages = new ArrayList<>();
                if (symbolDetail.getImages() != null) {
                    for (SymbolImageDetail img : symbolDetail.getImages()) {
                        if (img != null && img.getImgUrl() != null && img.getImgUrl().length() > 0) {
                            MarkImage mImg = new MarkImage();
                            mImg.setImagePath(img.getImgUrl().replace("file://", ""));
                            // A random UUID with dashes turned into underscores, e.g. 1a2b-3c
                            // becomes 1a2b_3c.
                            mImg.setGuid(UUID.randomUUID().toString().replace('-', '_'));
                            mImg.setWidth(512);
                            mImg.setHeight(512);
                            mImages.add(mImg);
                        }
                    }
                }
                if (mImages.size() > 0)
                    mDetail.setImages(mImages);
            }
            JSONObject vector = new JSONObject();
            try {
                if (LineMarker.isLineType(s.markerType)) {
                    LineMarker line = (LineMarker) s;
                    // Line ends pass through MarkerView.getScaledX and getScaledY before storing,
                    // the same as the single point below.
                    vector.put("From", new JSONObject().put("X", markerView.getScaledX(line.startX)).put("Y", markerView.getScaledY(line.startY)));
                    vector.put("To", new JSONObject().put("X", markerView.getScaledX(line.endX)).put("Y", markerView.getScaledY(line.endY)));
                } else {
                    vector.put("X", markerView.getScaledX(s.startX));
                    vector.put("Y", markerView.getScaledY(s.startY));
                }
            } catch (Exception ex) {
                // A JSON error is only logged; the vector keeps whatever was put before it,
                // possibly just {}.
                ex.printStackTrace();
            }
            mDetail.setVector(vector.toString());
            markDetails.add(mDetail);
        }

        // Replaces the checklist and marks on the chosen side; the other side of the movement is
        // left untouched.
        if (isInMode()) {
            currentMovement.setInCheckList(getCheckedItems());
            currentMovement.setInMarks(markDetails);
        } else {
            currentMovement.setOutCheckList(getCheckedItems());
            currentMovement.setOutMarks(markDetails);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_small_dent:
                selectTool(v, 1);
                break;
            case R.id.img_large_dent:
                selectTool(v, 2);
                break;
            case R.id.img_small_scratch:
                selectTool(v, 3);
                break;
            case R.id.img_large_scratch:
                selectTool(v, 4);
                break;
            case R.id.img_broken:
                selectTool(v, 6);
                break;
            case R.id.img_info:
                // The detail screen gets the marker's id and editable flag; without a selection, a
                // notice dialog is shown instead.
                SymbolMarker symbolMarker = markerView.getSelectedMarker();
                if (symbolMarker != null) {
                    Intent intent = new Intent(getActivity(), SymbolDetailActivity.class);
                    intent.putExtra("ID", symbolMarker.getId());
                    intent.putExtra("IS_EDITABLE", symbolMarker.isEditable());
                    intent.putExtra("ACCESS_TOKEN", "");
                    startActivity(intent);
                } else {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("MarkDetail", "Mark detail"), getlocalizeString("MarkDetailSelectioMsg", "Please select at least one mark to view it's detail "), getlocalizeString("Ok", "Ok"), false);
                    alertDialog.show(getFragmentManager(), "detailAlert");
                }
                break;
            case R.id.img_del:
                SymbolMarker selectedMarker = markerView.getSelectedMarker();
                if (selectedMarker == null)
                    return;
                // Only editable marks can be removed, and only after the user confirms; other
                // marks get an error dialog.
                if (selectedMarker.isEditable) {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("RemoveMark", "Remove Mark"), getlocalizeString("RemoveMarkMsg", "Are you sure you want to remove this mark?"), getlocalizeString("Remove", "Remove"), true);
                    alertDialog.setButtonsClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                markerView.removeSelectedMarker();
                        }
                    });
                    alertDialog.show(getFragmentManager(), "confirmationAlert");
                } else {
                    AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getlocalizeString("RemoveMark", "Remove Mark"), getlocalizeString("RemoveMarkError", "This mark can not be removed"), getlocalizeString("Ok", "Ok"), false);
                    alertDialog.show(getFragmentManager(), "confirmationAlert");
                }
                break;
            case R.id.va_action_next:
                // Taps within 500 ms of the last accepted one are ignored. For example, a second
                // tap 300 ms later does nothing, so the interior screen is added only once.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                // fillData runs before newInstance, so the movement handed on already holds this
                // screen's checklist and marks.
                fillData();
                VehicleMarkInteriorFragment fragment = VehicleMarkInteriorFragment.newInstance(current_mode, currentOperation, currentMovement);
                addFragment(fragment, fragment.getClass().getName());
                break;
            default:
                break;
        }
    }

    private void selectTool(View tool, int markerType) {
        // The MarkerView is set to add this marker type on touch, and only the tapped tool is
        // shown as selected.
        markerView.addSymbolOntouch(markerType);
        for (ImageView t : tools)
            t.setSelected(t == tool);
    }

    @Override
    public void onSymbolAdded(SymbolMarker newSymbol) {
        ((MCCApplication) getActivity().getApplication()).addSymbol(newSymbol.markerType, newSymbol.getId());
        symbolsHashMap.put(newSymbol.getId(), newSymbol);
    }

    @Override
    public void onRemoved(SymbolMarker removedSymbol) {
        ((MCCApplication) getActivity().getApplication()).removeSymbol(removedSymbol.getId());
        symbolsHashMap.remove(removedSymbol.getId());
    }

    @Override
    public void onSymbolSelected(SymbolMarker s) {
        // Selecting an existing mark clears the highlight on all tools.
        for (ImageView t : tools)
            t.setSelected(false);
    }
}
