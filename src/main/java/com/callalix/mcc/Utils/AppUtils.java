/*
 * Static helpers shared across the app, with no instance state. Scanned QR text becomes a Vehicle,
 * and damage marks stored as JSON or sent by the server are rebuilt onto the exterior and interior
 * marker views. Each mark placed that way is also registered with its images in the MCCApplication
 * object under the same id string. Most of the remaining methods keep session, settings, language
 * and accident data in the private preference file "mCC_pref", storing objects as Gson JSON
 * strings; each getter reads back what its matching save method wrote. getLocalizeString reads the
 * map saved by saveLanguageStrings and falls back to the caller's default until that map exists.
 */
package com.callalix.mcc.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.callalix.mcc.MCCApplication;
import com.callalix.mcc.Models.AccessoryItem;
import com.callalix.mcc.Models.AccidentImage;
import com.callalix.mcc.Models.DeliveryVehicleResponse;
import com.callalix.mcc.Models.Document;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.SymbolDetails;
import com.callalix.mcc.Models.SymbolImageDetail;
import com.callalix.mcc.Models.UserProfile;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleLocation;
import com.callalix.mcc.Models.VehicleStatus;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.callalix.mcc.extended.CircleMarker;
import com.callalix.mcc.extended.LineMarker;
import com.callalix.mcc.extended.MarkerView;
import com.callalix.mcc.extended.MarkerViewInterior;
import com.callalix.mcc.extended.SymbolMarker;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.Models.LanguageItem;
import com.talsatix.crs.Models.LanguagesResult;
import com.talsatix.crs.Models.LocalizeText;
import com.talsatix.crs.Models.RatesType;
import com.talsatix.crs.Models.Tariff;
import com.talsatix.crs.Models.TariffCard;
import com.talsatix.crs.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Every member is static and none keeps state between calls; anything that must survive goes
 * through the "mCC_pref" preference file.
 */
public class AppUtils {
    public static void forceRTLIfSupported(Activity activity)
    {
        // setLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), so older devices keep their
        // default layout direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
    /**
     * Each line's first two characters select the field, and substring(3) drops those two plus one
     * separator character: "RG:ABC123" gives plate "ABC123". Lines with any other prefix are
     * ignored, and a repeated prefix overwrites the earlier value. A matching line shorter than
     * three characters makes substring throw, which getVehicleFromQRCode catches. A Vehicle is
     * always returned, possibly with no fields set.
     */
    public static Vehicle parseQRCode(String qrCodeData){

        String[] data = qrCodeData.split("\n");
        Vehicle vehicle = new Vehicle();
        for(int i=0;i<data.length;i++){
            String line = data[i];

            if(line.startsWith("FT")){
                // Splitting on "\n" leaves a trailing "\r" on CRLF input, so it is stripped from
                // every value.
                vehicle.setFleetCode(line.substring(3).replaceAll("[\n\r]",""));
            }else if(line.startsWith("RG")){
                vehicle.setPlateNo(line.substring(3).replaceAll("[\n\r]",""));
            }else if(line.startsWith("MK")){
                vehicle.setMake(line.substring(3).replaceAll("[\n\r]",""));
            }else if(line.startsWith("MD")){
                vehicle.setModel(line.substring(3).replaceAll("[\n\r]",""));
            }else if(line.startsWith("YR")){
                vehicle.setModelYear(line.substring(3).replaceAll("[\n\r]",""));
            }
        }
        return vehicle;
    }
    /**
     * Each top-level key maps to one marker object, keyed the same in the result. Malformed JSON
     * is only logged, so the map holds whatever was parsed before the failure, possibly nothing. A
     * key whose object fails in getSymbol gets a null value.
     */
    public static HashMap<String,SymbolMarker> parseSymbol(String symbolJson){
        HashMap<String,SymbolMarker> list = new HashMap<String, SymbolMarker>();
        try {
            JSONObject jsonSymbol = new JSONObject(symbolJson);
            Iterator<String> iterator = jsonSymbol.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                list.put(key,getSymbol(jsonSymbol.getJSONObject(key)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * markerType 1 or 2 builds a CircleMarker that also reads "anchor"; any other type builds a
     * LineMarker that also reads the end point and "selectedPoint".
     */
    public static SymbolMarker getSymbol(JSONObject json)
    {
        SymbolMarker marker=null;
        try{
            if(json.getInt("markerType")==2 || json.getInt("markerType")==1){
                // scaleFactor is read with get() and turned into text before parsing, so a JSON
                // int or double both work: 1 becomes "1" and then 1.0f.
                marker=new CircleMarker(json.getInt("startX"),json.getInt("startY"),json.getInt("markerType"),json.getInt("color"),Float.valueOf(""+json.get("scaleFactor")),json.getBoolean("isLarge"));
                ((CircleMarker) marker).anchor = Float.valueOf(""+json.getDouble("anchor"));
            }
            else {

                marker=new LineMarker(json.getInt("startX"),json.getInt("startY"),json.getInt("endX"),json.getInt("endY"),json.getInt("markerType"),json.getInt("color"),Float.valueOf(""+json.get("scaleFactor")));
                ((LineMarker) marker).selectedPoint = json.getInt("selectedPoint");
            }
            // The shared fields are filled only after construction. If a key is missing, the
            // exception is logged and the method returns null (failure before construction) or a
            // marker with only some fields set.
            marker.radious = json.getInt("radious");
            marker.isEditable = json.getBoolean("isEditable");
            marker.isSelected = json.getBoolean("isSelected");
            marker.id = json.getString("id");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return marker;

    }
    /**
     * All three flags move together. A non-editable field keeps its text but cannot take focus,
     * touch focus or clicks.
     */
    public static void setEditable(EditText editText,boolean isEditable){
        if(isEditable){
            editText.setFocusableInTouchMode(true);
            editText.setFocusable(true);
            editText.setClickable(true);
        }else{
            editText.setFocusableInTouchMode(false);
            editText.setFocusable(false);
            editText.setClickable(false);
        }
    }
    public static void setText(TextView textView, String text) {
        textView.setText(text);
    }
    public static void setEditTextHint(TextInputEditText textView, String text) {
        textView.setHint(text);
    }
    public static void setTextHint(TextInputLayout textView, String text) {
        textView.setHint(text);
    }
    /**
     * The label source is chosen once from the request and not per vehicle. A non-empty plate
     * number search lists plate numbers; otherwise fleet codes are listed. Position i in the
     * result matches position i in vehicles, and a null value appears as the text "null".
     */
    public static ArrayList<String> getVehicesName(ArrayList<Vehicle> vehicles,VehicleSearchRequest request){
        ArrayList<String> lst = new ArrayList<>();

        for(int i=0;i<vehicles.size();i++){
            Vehicle v = vehicles.get(i);
            if(request.getPlateNo() != null && request.getPlateNo().length()>0){
                lst.add(v.getPlateNo()+"");
            }else {
                lst.add(v.getFleetCode()+"");
            }

        }
        return lst;
    }
    /**
     * Every item's id is included, whatever its state. A null list gives an empty list. Ids are
     * turned into text the same way loadCheckoutMrks builds the keys it checks, so the two compare
     * equal.
     */
    public static ArrayList<String> getCheckedListIds(ArrayList<AccessoryItem> accessoryItems){
        ArrayList<String> lst = new ArrayList<>();
        if(accessoryItems != null ){
            for(int i=0;i<accessoryItems.size();i++){
                AccessoryItem ac = accessoryItems.get(i);
                lst.add(ac.getId()+"");
            }
        }
        return lst;
    }
    /**
     * Each mark image URL becomes one SymbolImageDetail with an empty first argument. The mark's
     * description is passed as text, so null becomes "null". If the mark has no image list, the
     * exception is logged and null is returned.
     */
    public static SymbolDetails getSymbolDetailFromMark(MarkDetail markDetail,int markType)
    {
        SymbolDetails symbolDetail = null;
        try {
            ArrayList<SymbolImageDetail> symbolImageDetails = new ArrayList<SymbolImageDetail>();
            for(int i =0;i< markDetail.getImages().size();i++)
            {
                MarkImage markImage =markDetail.getImages().get(i);
                SymbolImageDetail symbolImageDetail = new SymbolImageDetail("",markImage.getImageURL()+"");
                symbolImageDetails.add(symbolImageDetail);

            }
            symbolDetail = new SymbolDetails(markType,markDetail.getDescription()+"",symbolImageDetails);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return symbolDetail;

    }
    /**
     * Each server mark not listed in checkedIds is parsed from its vector JSON and drawn on the
     * exterior view as non-editable. Types 1, 2 and 6 need one point {"X":..,"Y":..}. Types 3 and
     * 4 need a line such as {"From":{"X":10,"Y":20},"To":{"X":40,"Y":20}}. Any other type id is
     * skipped here. A bad vector is logged and skips only that mark.
     */
    public static void loadCheckoutMrks(ValidateOperationResponse validateOperationResponse,MarkerView markerView,Activity activity, ArrayList<String> checkedIds){
        if(validateOperationResponse!=null && validateOperationResponse.getVehicle()!=null ) {
            ArrayList<MarkDetail> lstMarks = validateOperationResponse.getVehicle().getMarks();
            if(lstMarks!=null)
            {
                for(int i=0;i<lstMarks.size();i++)
                {
                    MarkDetail markDetail = lstMarks.get(i);
                    // checkedIds is used without a null check, so callers pass an empty list when
                    // nothing is excluded.
                    if(!checkedIds.contains(markDetail.getId()+""))
                    {
                        try {
                            JSONObject markVector = new JSONObject(markDetail.getVector()+"");
                            switch (markDetail.getMarkTypeId()) {
                                case 1:
                                case 2:
                                case 6:
                                    markerView.addmark(markVector.getInt("X"), markVector.getInt("Y"), 0, 0, markDetail.getMarkTypeId(), markDetail.getId() + "", false);
                                    ((MCCApplication)activity.getApplication()).addSymbol(markDetail.getId()+"",getSymbolDetailFromMark(markDetail,markDetail.getMarkTypeId()));
                                    break;
                                case 3:
                                case 4:
                                    markerView.addmark(markVector.getJSONObject("From").getInt("X"), markVector.getJSONObject("From").getInt("Y"), markVector.getJSONObject("To").getInt("X"), markVector.getJSONObject("To").getInt("Y"), markDetail.getMarkTypeId(), markDetail.getId() + "", false);
                                    ((MCCApplication)activity.getApplication()).addSymbol(markDetail.getId()+"",getSymbolDetailFromMark(markDetail,markDetail.getMarkTypeId()));
                                    break;
                            }

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }
    /**
     * Sign-out runs asynchronously with default sign-in options, and this method returns before it
     * finishes. Success is only logged; a failed task is ignored.
     */
    public static void googleSignOut(final Context context){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        if(task.isSuccessful())
                        {
                            Log.d("AppUtils", "onComplete: googleSignOut");
                        }
                    }
                });
    }
    /**
     * Follows the same steps as loadCheckoutMrks but draws only mark types 5, 7 and 8, on the
     * interior view. Marks of any other type, or those already in checkedIds, are skipped. A
     * vector that fails to parse skips just that mark.
     */
    public static void loadCheckoutInteriorMrks(ValidateOperationResponse validateOperationResponse,MarkerViewInterior markerViewInterior,Activity activity, ArrayList<String> checkedIds){
        if(validateOperationResponse!=null && validateOperationResponse.getVehicle()!=null ) {
            ArrayList<MarkDetail> lstMarks = validateOperationResponse.getVehicle().getMarks();
            if(lstMarks!=null)
            {
                for(int i=0;i<lstMarks.size();i++)
                {
                    MarkDetail markDetail = lstMarks.get(i);
                    if(!checkedIds.contains(markDetail.getId()+"")) {
                        try {
                            JSONObject markVector = new JSONObject(markDetail.getVector() + "");
                            // Interior mark types are mapped to the interior view's own symbol types
                            switch (markDetail.getMarkTypeId()) {
                                case 5:
                                    markerViewInterior.addmark(markVector.getInt("X"), markVector.getInt("Y"), 0, 0, 2, markDetail.getId() + "");
                                    ((MCCApplication)activity.getApplication()).addSymbol(markDetail.getId()+"",getSymbolDetailFromMark(markDetail,2));
                                    break;
                                case 7:
                                    markerViewInterior.addmark(markVector.getInt("X"), markVector.getInt("Y"), 0, 0, 6, markDetail.getId() + "");
                                    ((MCCApplication)activity.getApplication()).addSymbol(markDetail.getId()+"",getSymbolDetailFromMark(markDetail,6));
                                    break;
                                case 8:
                                    markerViewInterior.addmark(markVector.getInt("X"), markVector.getInt("Y"), 0, 0, 7, markDetail.getId() + "");
                                    ((MCCApplication)activity.getApplication()).addSymbol(markDetail.getId()+"",getSymbolDetailFromMark(markDetail,7));
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

    }
    /**
     * Image URLs are grouped by document type 2, 3 and 4; any other type is dropped. Each
     * non-empty group becomes a Document titled with a localized name, in the fixed order
     * passport, national ID, driving licence, whatever the input order. For example, types [4, 2,
     * 4] give a passport list with the second URL and a licence list with the first and third.
     * Null or empty input serializes an empty list.
     */
    public static String convertToSerializeDocs(Context context,ArrayList<DocumentImage> images){

        ArrayList<Document> result = new ArrayList<Document>();
        if(images!=null && images.size()>0) {
            ArrayList<String> passport = new ArrayList<String>();
            ArrayList<String> nationalId = new ArrayList<String>();
            ArrayList<String> drivingLicence = new ArrayList<String>();
            for (int i = 0; i < images.size(); i++) {
                DocumentImage documentImage = images.get(i);
                switch (documentImage.getDocumentType()) {
                    case 2:
                        passport.add(documentImage.getUrl() + "");
                        break;
                    case 3:
                        nationalId.add(documentImage.getUrl() + "");
                        break;
                    case 4:
                        drivingLicence.add(documentImage.getUrl() + "");
                        break;

                }
            }
            if(passport.size()>0){
                // Every call to getLocalizeString reloads and re-parses the stored language map,
                // so building up to three titles parses it up to three times.
                Document document = new Document(getLocalizeString(context,"Passport","Passport"),passport);
                result.add(document);
            }
            if(nationalId.size()>0){
                Document document = new Document(getLocalizeString(context,"NationalId","National ID"),nationalId);
                result.add(document);
            }
            if(drivingLicence.size()>0){
                Document document = new Document(getLocalizeString(context,"DrivingLicense","Driving License"),drivingLicence);
                result.add(document);
            }
        }
        return serializeDoc(result);

    }
    /**
     * The explicit List<Document> type lets Gson serialize the generic list elements fully. If
     * serialization throws, the empty string is returned. The result is also logged.
     */
    public static String serializeDoc(List<Document> images){
        String json = "";
        try {
            Type type = new TypeToken<List<Document>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            json = gson.toJson(images, type);
            Util.LogE("Json", "" + json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
    /**
     * An empty string returns an empty list without parsing. Null or malformed input throws inside
     * the try block, so it is logged and the empty list is returned.
     */
    public static ArrayList<Document> deSerializeDoc(String json){
        ArrayList<Document> images = new ArrayList<Document>();
        try {
            Type type = new TypeToken<ArrayList<Document>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            if(json.length()>0){
                images = gson.fromJson(json, type);
            }

            Util.LogE("Restored Json", "" + json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return images;
    }
    /**
     * The time is formatted in UTC with no zone suffix and no milliseconds. For example, 14:30:00
     * on a calendar set to UTC+3 gives "…T11:30:00".
     */
    public static String getSelectedDateAndTime(Calendar cal){
        Date date = cal.getTime();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(tz);
        String nowAsISO = df.format(date);
        return  nowAsISO;
    }
    /**
     * Returns the first status whose name matches, ignoring case, or null when none does. An empty
     * list also gives null.
     */
    public static VehicleStatus searchStatus(ArrayList<VehicleStatus> vehicleStatus,String name)
    {
        for(int i=0;i< vehicleStatus.size();i++)
        {
            VehicleStatus status = vehicleStatus.get(i);
            if(status.getName().equalsIgnoreCase(name))
            {
                return status;
            }
        }
        return null;
    }
    public static VehicleLocation searchLocation(ArrayList<VehicleLocation> vehicleLocations,String name)
    {
        for(int i=0;i< vehicleLocations.size();i++)
        {
            VehicleLocation location = vehicleLocations.get(i);
            if(location.getName().equalsIgnoreCase(name))
            {
                return location;
            }
        }
        return null;
    }
    /**
     * Ids are compared as text, ignoring case. The first match is returned, or null.
     */
    public static VehicleLocation searchLocationById(ArrayList<VehicleLocation> vehicleLocations,String id)
    {
        for(int i=0;i< vehicleLocations.size();i++)
        {
            VehicleLocation location = vehicleLocations.get(i);
            if(location.getId().equalsIgnoreCase(id))
            {
                return location;
            }
        }
        return null;
    }
    /**
     * Returns the first index whose entry matches name ignoring case, or -1 when none does,
     * including for an empty array.
     */
    public static int getIndexOf(String[] lst,String name)
    {
        for(int i=0;i<lst.length;i++)
        {
            if(lst[i].equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Items are added by title only, so they all share the default item id. The listener must
     * identify the choice from item.getTitle(). If the listener is null, picking an item just
     * closes the menu.
     */
    public static void showOptionsList(TextView anchor, ArrayList<RatesType> ratesTypes, Activity activity, PopupMenu.OnMenuItemClickListener onMenuItemClickListener){
        PopupMenu popup = new PopupMenu(activity, anchor);
        for(int i=0;i<ratesTypes.size();i++)
        {
            popup.getMenu().add(ratesTypes.get(i).getName());
        }
        if(onMenuItemClickListener!=null)
        {
            popup.setOnMenuItemClickListener(onMenuItemClickListener);
        }
        popup.show();
    }

    public static void showVehicleStatusList(final EditText anchor, ArrayList<VehicleStatus> statuses, Activity activity){
        // An empty list returns before any popup is built, so nothing is shown.
        if(statuses.size()<1)
        {
           return;
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        for(int i=0;i<statuses.size();i++)
        {
            popup.getMenu().add(statuses.get(i).getName());
        }
        // The chosen title is written into the anchor field. Returning true marks the click as
        // handled.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                anchor.setText(""+item.getTitle());
                return true;
            }
        });
        popup.show();
    }
    public static void showVehicleLocationList(final EditText anchor, ArrayList<VehicleLocation> locations, Activity activity){
        if(locations.size()<1)
        {
            return;
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        for(int i=0;i<locations.size();i++)
        {
            popup.getMenu().add(locations.get(i).getName());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                anchor.setText(""+item.getTitle());
                return true;
            }
        });
        popup.show();
    }
    /**
     * An empty list shows nothing. Otherwise the listener is attached as given and alone decides
     * what a choice does.
     */
    public static void showTariffCardList(final EditText anchor, ArrayList<TariffCard> tariffCards, Activity activity, PopupMenu.OnMenuItemClickListener listener){
        if(tariffCards.size()<1)
        {
            return;
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        for(int i=0;i<tariffCards.size();i++)
        {
            popup.getMenu().add(tariffCards.get(i).getName());
        }
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }
    /**
     * This overload has no empty check. The chosen title is copied into the anchor field.
     */
    public static void showOptionsList(final EditText anchor, String[] options, Activity activity){
        PopupMenu popup = new PopupMenu(activity, anchor);
        for(int i=0;i<options.length;i++)
        {
            popup.getMenu().add(options[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                anchor.setText(""+item.getTitle());
                return true;
            }
        });
        popup.show();
    }
    /**
     * Each item's id and order are set to its array index, so the listener can map
     * item.getItemId() back to options[i]: picking "B" from {"A","B"} gives id 1.
     */
    public static void showOptionsList(View anchor, String[] options, Activity activity, PopupMenu.OnMenuItemClickListener listener){
        PopupMenu popup = new PopupMenu(activity, anchor);
        for(int i=0;i<options.length;i++)
        {
            popup.getMenu().add(0, i, i, options[i]);
        }
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }
    /**
     * The map is stored as one JSON string under "app_language_strings". If serialization throws,
     * an empty string is stored instead. commit() writes synchronously, before the method returns.
     */
    public static void saveLanguageStrings(Context context, HashMap<String,String> language){
        String json ="";
        try {
            Type type = new TypeToken<HashMap<String,String>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            json = gson.toJson(language,type);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("app_language_strings",json);
        editor.commit(); // commit changes
    }
    /**
     * Returns null when nothing usable is stored. The length > 1 check also skips empty and
     * one-character values, and unparsable JSON is logged with null returned. Callers must handle
     * null, as getLocalizeString does.
     */
    public static HashMap<String,String> getLanguageStrings(Context context){
        HashMap<String,String> list = null;
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String gsonStr =pref.getString("app_language_strings", "");
        try {
            Type type = new TypeToken<HashMap<String,String>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            if(gsonStr.length()>1)
                list = gson.fromJson(gsonStr, type);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    /**
     * The default is returned when no map is stored, the key is absent, or the key maps to null.
     * Otherwise the stored translation is used.
     */
    public static String getLocalizeString(Context context,String key,String devaultValue){
        String result =devaultValue;
        HashMap<String,String> stringHashMap = getLanguageStrings(context);
        if(stringHashMap!=null && stringHashMap.get(key)!=null){
            result = stringHashMap.get(key);
        }
        return result;
    }
    /**
     * Unlike most getters here, this returns null rather than a new empty object when no profile
     * is saved or it was cleared with saveUserProfileData(null).
     */
    public static UserProfile getUserProfileData(Context context){
        UserProfile userProfile = null;
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String gsonStr =pref.getString("user_profile", "");

        if(gsonStr.length()>0) {
            Gson gson = new GsonBuilder().create();
            userProfile = gson.fromJson(gsonStr, UserProfile.class);
        }
        return userProfile;
    }
    /**
     * Written by saveAuth. Because the value was stored with +"", a login without an email reads
     * back as "null".
     */
    public static String getUserEmail(Context context){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getString("user_email", "");
    }
    /**
     * Stores one boolean under a key chosen by the caller. getDocType reads it back with the
     * caller's default.
     */
    public static void saveDocType(Context context,String key, boolean docType) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, docType);
        editor.commit(); // commit changes
    }
    public static boolean getDocType(Context context,String key,boolean value) {

        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getBoolean(key,value);
    }
    /**
     * The token is stored with a "bearer " prefix, so getAuthToken returns the prefixed form.
     * Staff id, name, email, tenant and the profile-screen flag are committed first. Then the
     * whole response is mirrored into "login_info".
     */
    public static void saveAuth(Context context, LoginResponse loginResponse) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(loginResponse !=null){
            editor.putString("auth", "bearer " +loginResponse.getToken());
            editor.putInt("login_user",loginResponse.getStaffId());
            editor.putString("user_name",loginResponse.getUserName()+"");
            editor.putString("user_email",loginResponse.getUserEmail()+"");
            editor.putString("tenant_name",loginResponse.getTenant()+"");
            editor.putBoolean("show_profile_screen",loginResponse.isModified());
            editor.commit(); // commit changes
            saveLoginInfo(context,loginResponse);
        }else{
            // A null response only resets "auth" to empty and "login_user" to -1, the default
            // getLoginStaffId uses. The name, email, tenant and profile flag keys are left as they
            // were. "login_info" is then cleared through saveLoginInfo(null).
            editor.putString("auth", "");
            editor.putInt("login_user",-1);
            editor.commit(); // commit changes
            saveLoginInfo(context,null);
        }
    }
    /**
     * Null stores an empty string, which getAgreement treats as absent.
     */
    public static void saveAgreement(Context context, Agreement agreement) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(agreement !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(agreement, Agreement.class); // serializes target to Json
            editor.putString("agreement", json);
            editor.commit(); // commit changes
        }else{
            editor.putString("agreement", "");
            editor.commit(); // commit changes

        }

    }
    /**
     * Never returns null: an empty stored value yields a new Agreement.
     */
    public static Agreement getAgreement(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strContetn=pref.getString("agreement", "");
        if(strContetn.length()>0) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(strContetn, Agreement.class);
        }else{
            return new Agreement();
        }

    }
    /**
     * Stores the open delivery as JSON, or an empty string for null. The getter below then returns
     * a new empty response instead of null.
     */
    public static void saveOpenedDeliveryResponse(Context context, DeliveryVehicleResponse deliveryVehicleResponse) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(deliveryVehicleResponse !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(deliveryVehicleResponse, DeliveryVehicleResponse.class); // serializes target to Json
            editor.putString("open_delivery", json);
            editor.commit(); // commit changes
        }else{
            editor.putString("open_delivery", "");
            editor.commit(); // commit changes

        }

    }
    public static DeliveryVehicleResponse getOpenedDeliveryResponse(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strContetn=pref.getString("open_delivery", "");
        if(strContetn.length()>0) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(strContetn, DeliveryVehicleResponse.class);
        }else{
            return new DeliveryVehicleResponse();
        }

    }
    /**
     * Null is stored as 0.
     */
    public static void saveDeliveryId(Context context,Integer id) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(id !=null){
            editor.putInt("delivery_id",id);
            editor.commit(); // commit changes
        }else{
            editor.putInt("delivery_id", 0);
            editor.commit(); // commit changes

        }

    }
    /**
     * Any stored value of 0 or below reads as no delivery. For example, both saveDeliveryId(null)
     * and saveDeliveryId(-5) make this return null.
     */
    public static Integer getDeliveryId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        int id=pref.getInt("delivery_id", 0);
        if(id>0) {
            return id;
        }
        return  null;

    }
    /**
     * Holds the full login response as JSON. saveAuth calls this after committing the individual
     * fields, and null clears it to an empty string.
     */
    public static void saveLoginInfo(Context context,LoginResponse loginResponse) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(loginResponse !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(loginResponse, LoginResponse.class); // serializes target to Json
            editor.putString("login_info", json);
            editor.commit(); // commit changes
        }else{
            editor.putString("login_info", "");
            editor.commit(); // commit changes

        }

    }
    /**
     * Returns a new empty LoginResponse when nothing is stored, never null.
     */
    public static LoginResponse getLoginInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strContetn=pref.getString("login_info", "");
        if(strContetn.length()>0) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(strContetn, LoginResponse.class);
        }else{
            return new LoginResponse();
        }

    }
    /**
     * A null context gives an empty token instead of throwing. Otherwise the result is "" or the
     * "bearer "-prefixed token saved by saveAuth.
     */
    public static String getAuthToken(Context context){
        if(context==null)
            return "";
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getString("auth", "");
    }
    public static String getUserName(Context context){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getString("user_name", "");
    }
    public static String getTenantName(Context context){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getString("tenant_name", "");
    }
    /**
     * -1 means no staff id is stored, matching the value saveAuth writes on logout.
     */
    public static int getLoginStaffId(Context context){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getInt("login_user", -1);
    }
    /**
     * A null argument is ignored, so the earlier movement info stays in place. getMovementInfo
     * returns a new MovementInfo when none was ever saved.
     */
    public static void saveMovementInfo(Context context,MovementInfo movementInfo){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(movementInfo !=null){
            editor.putString("movementinfo",new GsonBuilder().create().toJson(movementInfo, MovementInfo.class));
            editor.commit(); // commit changes

        }
    }
    public static MovementInfo getMovementInfo(Context context){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strMovementInfo = pref.getString("movementinfo", "");
        if(strMovementInfo.length()>0) {
            return new GsonBuilder().create().fromJson(strMovementInfo, MovementInfo.class);
        }
        return new MovementInfo();
    }

    /**
     * Stored as a plain int. clearAccidentInfo resets it to 0, the same default getWhosFault
     * returns for a missing key or null context.
     */
    public static void saveWhosFault(Context context,int whosFault) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("WhosFault",whosFault);
        editor.commit(); // commit changes
    }
    public static int getWhosFault(Context context){
        if(context == null)
            return 0;
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getInt("WhosFault", 0);
    }
    public static void savePoliceReportNo(Context context,String reporno) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("policeReportno",reporno);
        editor.commit(); // commit changes
    }
    /**
     * A null context returns an empty string instead of throwing.
     */
    public static String getPoliceReportNo(Context context){
        if(context == null)
            return "";
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getString("policeReportno", "");
    }
    /**
     * The string is stored as given and later read by getDocumentsImages as a Document list. It
     * must therefore be JSON of that shape, such as the output of convertToSerializeDocs. Null
     * leaves the old value in place.
     */
    public static void saveDocumetImages(Context context,String documentImageJson){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(documentImageJson !=null){
            editor.putString("document_images",documentImageJson);
            editor.commit(); // commit changes

        }
    }
    /**
     * The four accident keys are reset in a single commit to the same defaults their getters use,
     * so the getters afterward return empty lists, 0 and "". Document images and movement info are
     * not touched.
     */
    public static void clearAccidentInfo(Context context){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


            editor.putString("policeReport_images","");
            editor.putString("Accident_images","");
            editor.putInt("WhosFault",0);
            editor.putString("policeReportno","");
            editor.commit(); // commit changes


    }
    /**
     * Null leaves the previous images in place. Other strings are stored exactly as passed.
     */
    public static void savePoliceReportImages(Context context,String imageJson){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(imageJson !=null){
            editor.putString("policeReport_images",imageJson);
            editor.commit(); // commit changes
        }
    }
    /**
     * Returns an empty list when nothing is stored. Stored JSON that does not parse as an
     * AccidentImage list is logged and also yields the empty list.
     */
    public static ArrayList<AccidentImage> getPoliceReportImages(Context context){
        ArrayList<AccidentImage> list = new ArrayList<AccidentImage>();
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strImage = pref.getString("policeReport_images", "");
        if(strImage.length()>0) {
            try {
                Type type = new TypeToken<ArrayList<AccidentImage>>() {
                }.getType();
                Gson gson = new GsonBuilder().create();
                list = gson.fromJson(strImage, type);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Same rules as savePoliceReportImages, stored under its own key, which clearAccidentInfo also
     * resets.
     */
    public static void saveAccidentImages(Context context,String imageJson){
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(imageJson !=null){
            editor.putString("Accident_images",imageJson);
            editor.commit(); // commit changes
        }
    }
    /**
     * Same reading rules as getPoliceReportImages: a missing value or JSON that fails to parse
     * gives an empty list.
     */
    public static ArrayList<AccidentImage> getAccidentImages(Context context){
        ArrayList<AccidentImage> list = new ArrayList<AccidentImage>();
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strImage = pref.getString("Accident_images", "");
        if(strImage.length()>0) {
            try {
                Type type = new TypeToken<ArrayList<AccidentImage>>() {
                }.getType();
                Gson gson = new GsonBuilder().create();
                list = gson.fromJson(strImage, type);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Reads the string saved by saveDocumetImages. A missing value or JSON that fails to parse
     * yields an empty list.
     */
    public static ArrayList<Document> getDocumentsImages(Context context){
        ArrayList<Document> list = new ArrayList<Document>();

        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strImage = pref.getString("document_images", "");
        if(strImage.length()>0) {
            try {
                Type type = new TypeToken<ArrayList<Document>>() {
                }.getType();
                Gson gson = new GsonBuilder().create();
                list = gson.fromJson(strImage, type);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * A null argument is ignored, so the earlier settings remain. getSettings returns a new
     * AppSettings when none was ever saved.
     */
    public static void saveSettings(Context context, AppSettings appSettings) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(appSettings !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(appSettings, AppSettings.class); // serializes target to Json
            editor.putString("app_settings", json);
            editor.commit(); // commit changes
        }
    }
    public static AppSettings getSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strContetn=pref.getString("app_settings", "");
        if(strContetn.length()>0) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(strContetn, AppSettings.class);
        }else{
            return new AppSettings();
        }

    }
    /**
     * Null stores an empty string, which makes getUserProfileData return null.
     */
    public static void saveUserProfileData(Context context, UserProfile userProfile) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(userProfile !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(userProfile, UserProfile.class); // serializes target to Json
            editor.putString("user_profile", json);
            editor.commit(); // commit changes
        }else{
            editor.putString("user_profile","");
            editor.commit(); // commit changes
        }

    }

    /**
     * A null language is ignored, so the previous choice stays stored.
     */
    public static void setCurrentLanguage(Context context, LanguageItem languageItem) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(languageItem !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(languageItem, LanguageItem.class); // serializes target to Json
            editor.putString("app_Current_language", json);
            editor.commit(); // commit changes
        }
    }
    /**
     * Returns null when no language was ever chosen. isRTLLanguageSelected depends on this null to
     * report false.
     */
    public static LanguageItem getCurrentLanguage(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strContetn=pref.getString("app_Current_language", "");
        if(strContetn.length()>0) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(strContetn, LanguageItem.class);
        }else{
            return null;
        }

    }
    /**
     * A null result is ignored. The getter below returns null until a list has been saved.
     */
    public static void saveLanguages_list(Context context, LanguagesResult languagesResult) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(languagesResult !=null){
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(languagesResult, LanguagesResult.class); // serializes target to Json
            editor.putString("app_language_list", json);
            editor.commit(); // commit changes
        }
    }
    public static LanguagesResult getLanguagesList(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        String strContetn=pref.getString("app_language_list", "");
        if(strContetn.length()>0) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(strContetn, LanguagesResult.class);
        }else{
            return null;
        }

    }
    /**
     * Starts from movement type 1 and -1 for operation type, check type and category. Operation
     * types 3 and 14 set check type 2, and 4 and 15 set check type 1. Type 5 instead sets movement
     * type -1 and category 2. Any other value keeps the defaults. For example, 15 gives movement
     * 1, operation -1, check 1, category -1.
     */
    public static ValidateOperationRequest getOperationRequest(String fleetCode,int curOpType){
        ValidateOperationRequest request = new ValidateOperationRequest();
        request.setFleetCode(fleetCode);
        request.setMovementTypeId(1);
        request.setOperationType(-1);
        request.setCheckType(-1);
        request.setMovementCategory(-1);
        if(curOpType == 3){
            request.setCheckType(2);
        } else if(curOpType == 4){
            request.setCheckType(1);
        } else if(curOpType == 14){
            request.setCheckType(2);
        } else if(curOpType == 15){
            request.setCheckType(1);
        } else if(curOpType == 5){
            request.setMovementTypeId(-1);
            request.setMovementCategory(2);
        }
        return  request;
    }
    /**
     * True only when an active network exists and reports itself connected. Reading it needs the
     * ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public static void showMessage(String message,View view,int duration){
        Snackbar snackbar = Snackbar.make(view, message, duration);
        // The Snackbar's own text view is found through the snackbar_text id so its text can be
        // centered.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);

        // setTextAlignment exists only from API 17, so older devices center the text with gravity
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }else{
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }
    public static void showToastMessage(String message,Context context) {

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();

    }
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Each provider is checked in its own try block, so a failure reading one counts as disabled
     * without skipping the other. The prompt appears only when both are off. The context must be
     * able to show a dialog, such as an Activity.
     */
    public static void checkLocationNetwork(final Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Use Location");
            builder.setMessage("Location services are disabled in your device.Would you like to enable it? ");
            builder.setPositiveButton("Yes", new
                    DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // "Yes" opens the system location settings. The dialog cannot be
                            // cancelled, so the user must pick one of the two buttons.
                            context.startActivity(myIntent);
                        }
                    });
            builder.setNegativeButton("No", null);
            builder.setCancelable(false);
            builder.show();
        }

    }
    /**
     * Returns the index of the first tariff whose excess rate, and also its limit when checkLimit
     * is true, equals the arguments exactly. Otherwise returns -1. With checkLimit false, a tariff
     * matches on excess rate whatever its limit.
     */
    public static int serachTariffByRate(ArrayList<Tariff> lst,float excessRate,float limit,boolean checkLimit){
        for(int i=0;i<lst.size();i++){
            Tariff tariff = lst.get(i);
            if(checkLimit){
                if(tariff.getExcessRate()==excessRate && tariff.getLimit()==limit)
                {
                    return i;
                }
            }else {
                if(tariff.getExcessRate()==excessRate)
                {
                    return i;
                }
            }

        }
        return -1;
    }
    /**
     * The map is presized to the list length. A repeated key keeps the value that comes later in
     * the list. The result has the shape saveLanguageStrings stores.
     */
    public static HashMap<String,String> convertToMap(ArrayList<LocalizeText> localizeTexts){
        HashMap<String,String> hashMap = new HashMap<String,String>(localizeTexts.size());
        for(int i=0;i<localizeTexts.size();i++){
            LocalizeText localizeText = localizeTexts.get(i);
            hashMap.put(localizeText.getKey(),localizeText.getTargetValue());
        }
        return hashMap;
    }
    public static boolean isRTLLanguageSelected(Context context){
        boolean result = false;
        LanguageItem languageItem = getCurrentLanguage(context);
        // The stored language name is compared, ignoring case, with "he" and "ar". No stored
        // language gives false.
        if(languageItem!=null && (
                (languageItem.getName().equalsIgnoreCase("he")
                        || (languageItem.getName().equalsIgnoreCase("ar")))
        )){
            result = true;
        }
        return result;
    }
    public static BigDecimal round(float d, int decimalPlace) {
        // Building from Float.toString rounds the float's short decimal text, not its exact binary
        // value. round(2.675f, 2) reads "2.675" and rounds half-up to 2.68, while the raw binary
        // value is slightly below 2.675.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd;
    }
    public static String getImageUrlFromName(String name){
       // The name is appended without encoding: "car.png" gives Constant.BASE_URL +
       // "app/images/car.png".
       return Constant.BASE_URL+"app/images/"+name+"";
    }

    /**
     * Returns null when the result is not for the scanner's request, the scan was cancelled (no
     * contents), no format name was reported, or parsing throws. parseQRCode itself never returns
     * null, so a successful scan always yields a Vehicle.
     */
    public static Vehicle getVehicleFromQRCode(int requestCode, int resultCode, Intent data) {
        try {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String qrCode = "";
                if (result.getContents() != null) {
                    qrCode = result.getContents();
                    if (result.getFormatName() != null) {
                        Vehicle vehicle = null;
                        if (qrCode != null) {
                            vehicle = AppUtils.parseQRCode(qrCode);
                            if (vehicle != null) {
                                return vehicle;
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    public static double roundDouble(double number){
        // Rounds to two decimals by scaling by 100: 3.14159 becomes 314.159, then 314, then 3.14.
        // Rounding acts on the binary product, so 1.005 gives 100.49999… and then 1.0.
        return ((double) Math.round(number * 100)) / 100;
    }
    public static float roundFloat(float number){
        // Same two-decimal scaling in float: 2.456f becomes 245.6, then 246, then 2.46.
        // Math.round(float) returns an int, so products beyond the int range are clamped.
        return ((float) Math.round(number * 100)) / 100;
    }
    public static void setProfileStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
             // Forces the flag to true. saveAuth otherwise sets it from the login response's
             // isModified value.
             editor.putBoolean("show_profile_screen",true);
         editor.commit(); // commit changes

    }
    /**
     * A null context, or a flag that was never stored, gives false.
     */
    public static boolean getProfileStatus(Context context) {
        if(context ==null){
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences("mCC_pref", Context.MODE_PRIVATE);
        return pref.getBoolean("show_profile_screen",false);

    }
}
