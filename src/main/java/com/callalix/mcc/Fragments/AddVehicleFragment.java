/*
 * Collects a plate number, a make/model picked from server suggestions and a model year, then
 * posts the vehicle to the server. ModelSearchAdapter feeds the autocomplete field, and its filter
 * makes a blocking search call off the main thread. Picking a row stores that VehicleModel in
 * selectedModel, and a text watcher clears it once the field no longer matches the row's label.
 * Save checks the fields in a fixed order, builds a VehicleForObjectTypeOfModel and enqueues the
 * save call. Success shows the returned fleet code and pops the screen, while a 401 signs the user
 * out.
 */
package com.callalix.mcc.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.callalix.mcc.Dialogs.AlertDialogFragment;
import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;
import com.callalix.mcc.Models.VehicleModel;
import com.callalix.mcc.Network.Entities.Request.ModelSearchRequest;
import com.callalix.mcc.Network.Entities.Response.SaveVehicleReponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Models.LocaleObject;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds a vehicle to the fleet: plate number, a make/model picked from the server's models and the
 * model year. The server assigns the fleet code.
 */
public class AddVehicleFragment extends BaseFragment implements View.OnClickListener {
    TextInputLayout plateNo, makeModel, modelYear;
    AutoCompleteTextView makeModelText;
    Button save;
    // English defaults of the add-vehicle texts; translations replace them by key.
    LocaleObject texts = new LocaleObject();
    /**
     * Saving is refused while this is null, even when the make/model field holds text.
     */
    VehicleModel selectedModel;

    public AddVehicleFragment() {}

    public static AddVehicleFragment newInstance() {
        return new AddVehicleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_vehicle, container, false);
        plateNo = view.findViewById(R.id.plate_number_container);
        makeModel = view.findViewById(R.id.make_model_container);
        modelYear = view.findViewById(R.id.model_year_container);
        makeModelText = view.findViewById(R.id.make_model);
        save = view.findViewById(R.id.save);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getlocalizeString("AddVehicle", texts.key_add_vehicle));
        AppUtils.setTextHint(plateNo, getlocalizeString("PlateNumber", texts.key_plate_number));
        AppUtils.setTextHint(makeModel, getlocalizeString("SearchMakeModel", texts.key_search_make_model));
        AppUtils.setTextHint(modelYear, getlocalizeString("ModelYear", "Model Year"));
        save.setText(getlocalizeString("Save", "Save"));
        save.setOnClickListener(this);

        // The item click listener below casts parent.getAdapter(), so the field's adapter must
        // stay a ModelSearchAdapter.
        makeModelText.setAdapter(new ModelSearchAdapter());
        makeModelText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The field already shows the picked row's label when this runs.
                selectedModel = ((ModelSearchAdapter) parent.getAdapter()).getModelAt(position);
            }
        });
        // Typing after a pick drops the pick, so only a model chosen from the list is saved.
        makeModelText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // The comparison uses the same label the adapter shows. If the picked model's
                // label is "Ford Focus", typing "Ford Focus X" clears the pick, while text that
                // still reads exactly "Ford Focus" keeps it.
                if (selectedModel != null && !label(selectedModel).equals(s.toString()))
                    selectedModel = null;
            }
        });
    }

    /**
     * The make name and a space come first only when a make is present: make "Ford" with model
     * "Focus" gives "Ford Focus", and no make gives "Focus".
     */
    static String label(VehicleModel model) {
        return (model.getMake() != null ? model.getMake().getName() + " " : "") + model.getName();
    }

    @Override
    public void onClick(View v) {
        // Only the save button is handled here.
        if (v.getId() != R.id.save)
            return;
        String plate = plateNo.getEditText().getText().toString().trim();
        String year = modelYear.getEditText().getText().toString().trim();
        String message = null;
        // Checks run in this order and only the first failure is shown. Empty make/model text and
        // typed text with no pick get different messages. The year is only checked for being
        // non-empty and is sent as typed.
        if (plate.isEmpty())
            message = getlocalizeString("PlateNoValidateMsg", texts.key_plate_no_validate_msg);
        else if (makeModelText.getText().toString().trim().isEmpty())
            message = getlocalizeString("ModalValidateMsg", texts.key_modal_validate_msg);
        else if (selectedModel == null)
            message = getlocalizeString("MakeModalValidateMsg", texts.key_make_modal_validate_msg);
        else if (year.isEmpty())
            message = getlocalizeString("YearValidateMsg", texts.key_year_validate_msg);
        if (message != null) {
            // The message is anchored on the save button and nothing is sent.
            AppUtils.showMessage(message, save, Snackbar.LENGTH_SHORT);
            return;
        }
        AppUtils.hideKeyboardFrom(getActivity(), save);

        VehicleForObjectTypeOfModel vehicle = new VehicleForObjectTypeOfModel();
        // The plate was trimmed above and is upper-cased here, so " ab123 " is saved as "AB123".
        vehicle.setPlateNo(plate.toUpperCase());
        vehicle.setModel(selectedModel);
        vehicle.setModelYear(year);
        saveVehicle(vehicle);
    }

    private void saveVehicle(VehicleForObjectTypeOfModel vehicle) {
        // Both callbacks below hide the progress dialog before anything else.
        showProgress();
        WebServiceFactory.getInstance().saveVehicle(vehicle, AppUtils.getAuthToken(getActivity())).enqueue(new Callback<WebResponse<SaveVehicleReponse>>() {
            @Override
            public void onResponse(Call<WebResponse<SaveVehicleReponse>> call, Response<WebResponse<SaveVehicleReponse>> response) {
                hideProgress();
                // There are three outcomes: an HTTP success with a body, then decided by its
                // isSuccess flag; a 401 sign-out; and a generic server-error snackbar for
                // everything else, including a success with no body.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        SaveVehicleReponse result = response.body().getResult();
                        // The success message gets a second line of the fleet label, ": " and the
                        // fleet code only when the server returned a result.
                        AppUtils.showToastMessage(getlocalizeString("OperationSuccessMsg", texts.key_operation_success_msg)
                                + (result != null ? "\n" + getlocalizeString("VehicleFleetNo", texts.key_vehicle_fleet_no) + ": " + result.getFleetCode() : ""), getActivity());
                        popFragment();
                    } else {
                        // The server's own error text goes into the dialog body, and the title
                        // text is used again as the body when there is none.
                        String error = response.body().getError() != null ? response.body().getError().getMessage() : null;
                        AlertDialogFragment.newInstance(getlocalizeString("VehicleSavingError", texts.key_vehicle_saving_error),
                                error != null ? error : getlocalizeString("VehicleSavingError", texts.key_vehicle_saving_error),
                                getlocalizeString("Ok", texts.key_ok), false).show(getFragmentManager(), "detailAlert");
                    }
                } else if (response.code() == 401) {
                    reLogin();
                } else {
                    AppUtils.showMessage(getlocalizeString("InternalServerError", texts.key_internal_server_error), save, Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<WebResponse<SaveVehicleReponse>> call, Throwable t) {
                hideProgress();
                // Every transport failure gets the same connection message, whatever the cause.
                AppUtils.showMessage(getlocalizeString("ConnectionTimeOut", texts.key_connection_time_out), save, Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Make/model suggestions; the filter asks the server for models whose make or model name
     * contains the typed text.
     */
    class ModelSearchAdapter extends BaseAdapter implements Filterable {
        /**
         * publishResults replaces this list as a whole with the items from the latest search.
         */
        List<VehicleModel> resultList = new ArrayList<>();

        VehicleModel getModelAt(int index) {
            return resultList.get(index);
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public String getItem(int index) {
            // The view puts this string into the field on a pick, so the field text equals
            // label(), which the text watcher compares against.
            return label(resultList.get(index));
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its text is rewritten.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_search_item, parent, false);
            ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the filter's worker thread, so the search may block on the network.
                    FilterResults results = new FilterResults();
                    Context context = getActivity();
                    // No request is sent for empty text, a detached fragment or a field without
                    // focus, and the empty results then reach publishResults.
                    if (constraint == null || constraint.length() == 0 || context == null || !makeModelText.hasFocus())
                        return results;
                    ModelSearchRequest request = new ModelSearchRequest();
                    request.setName(constraint.toString());
                    try {
                        // execute() runs synchronously on the filter thread and returns the
                        // response directly.
                        Response<WebResponse<WebResponseList<VehicleModel>>> response = WebServiceFactory.getInstance()
                                .searchModels(request, AppUtils.getAuthToken(context)).execute();
                        if (response.code() == 401) {
                            // reLogin starts an activity and finishes this one, so it is posted to
                            // the field's UI thread.
                            makeModelText.post(new Runnable() {
                                public void run() {
                                    reLogin();
                                }
                            });
                        } else if (response.body() != null && response.body().getResult() != null && response.body().getResult().getItems() != null) {
                            results.values = response.body().getResult().getItems();
                            results.count = response.body().getResult().getItems().size();
                        }
                    } catch (Exception e) {
                        // Any exception leaves the results empty, so the user sees no suggestions.
                        e.printStackTrace();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // values is only ever set to the server's item list, so the cast matches. With
                    // no results, resultList keeps its old contents and the view is told the data
                    // is invalid.
                    if (results != null && results.count > 0) {
                        resultList = (List<VehicleModel>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}
