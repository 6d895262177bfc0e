/*
 * Feeds a RecyclerView with fleet-vehicle rows plus an optional progress footer, marked through
 * isLoadingMoreAdded in the same way as the agreement and booked lists. One status code, set with
 * setStatus, applies to every row. bindItem uses it to choose what the branch and status lines
 * show: the workshop contact for "wrk", out days for "nrm" and "wrk", idle days plus a
 * last-movement date for "idl", "sale" and "loss", and the vehicle's own status otherwise. Each
 * labelled line is written first, then its label is bolded. setStatus sends no notification, so it
 * takes effect only for rows bound afterwards.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Models.VehicleModel;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Models.DashboardVehicle;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardVehicleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<DashboardVehicle> vehicleList;
    private String labelStatus = "Status: ";
    private String labelBranch = "Branch: ";
    private String labelOutDays = "Out Days: ";
    private String labelWorkshop = "Workshop: ";
    private String labelIdleDays = "Idle Days: ";
    /**
     * The label lengths minus one set the bold spans. For example, "Branch: " has 8 characters, so
     * indices 0 to 6 are bolded, which is "Branch:".
     */
    private String labelDate = "Last Date In: ";

    private static final int ITEM = 0;
    private static final int LOADING = 1;
    private boolean isLoadingMoreAdded = false;
    /**
     * Starts empty, and an empty value matches none of the codes, so each row shows "Status: "
     * plus the vehicle's own status.
     */
    private String status = "";

    public DashboardVehicleAdapter(Context context) {
        this.context = context;
        vehicleList = new ArrayList<>();
    }

    public void setStatus(String statusStr) {
        // Matched without regard to case in bindItem. No redraw is triggered, so call it before
        // the rows are bound.
        status = statusStr;
    }

    public List<DashboardVehicle> getItems() {
        return vehicleList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_vehicle, parent, false);
                viewHolder = new VehicleViewHolder(view);
                break;
            case LOADING:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progress_item, parent, false);
                viewHolder = new LoadingViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM) {
            bindItem((VehicleViewHolder) holder, vehicleList.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 4 elements and the flag set, position 3 is the progress row.
        return (position == vehicleList.size() - 1 && isLoadingMoreAdded) ? LOADING : ITEM;
    }

    @Override
    public int getItemCount() {
        return vehicleList.size();
    }

    /**
     * Main list's content ViewHolder
     */
    protected class VehicleViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView plateNo;
        TextView makeModel;
        TextView branch;
        TextView status;
        TextView date;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            plateNo = itemView.findViewById(R.id.plateNo);
            makeModel = itemView.findViewById(R.id.make_and_model);
            branch = itemView.findViewById(R.id.branch);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Progress ViewHolder
     */
    protected class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Fills one row, choosing the branch and status lines from the adapter-wide status code rather
     * than from the item.
     */
    private void bindItem(VehicleViewHolder holder, DashboardVehicle item) {
        holder.plateNo.setText("" + item.getPlateNo().toUpperCase());

        VehicleModel model = item.getModel();
        // Hidden on every bind because holders are recycled; only the idle, sale and loss branch
        // makes the date line visible again.
        holder.date.setVisibility(View.INVISIBLE);
        if (model != null) {
            // Make, model name and year all depend on the model; with no model the line is left
            // empty.
            holder.makeModel.setText(model.getMake() + " " + model.getName() + " " + item.getModelYear());
        } else {
            holder.makeModel.setText("");
        }


        // Workshop vehicles show the contact name instead of the branch, as "Workshop: " plus the
        // name.
        if (status.equalsIgnoreCase("wrk")) {
            holder.branch.setText(labelWorkshop + (item.getContactName() != null ? item.getContactName() : ""));
            setTextSpaneAble(holder.branch, labelWorkshop.length() - 1);
        } else {
            if (item.getLocation() != null) {
                holder.branch.setText(labelBranch + item.getLocation().getName());
                setTextSpaneAble(holder.branch, labelBranch.length() - 1);
            } else {
                holder.branch.setText("");
            }
        }


        // "wrk" reaches this branch too, so workshop rows show both the contact and the out days.
        if (status.equalsIgnoreCase("nrm") || status.equalsIgnoreCase("wrk")) {
            holder.status.setText(labelOutDays + (item.getOutDays() != null ? item.getOutDays() : ""));
            setTextSpaneAble(holder.status, labelOutDays.length() - 1);
        } else if (status.equalsIgnoreCase("idl") ||
                status.equalsIgnoreCase("sale") ||
                status.equalsIgnoreCase("loss")) {
            holder.date.setVisibility(View.VISIBLE);
            holder.status.setText(labelIdleDays + (item.getIdlDays() != null ? item.getIdlDays() : ""));
            String lastMovement = item.getLastMovement();
            // Converted with Util.getDatetime using the "dd-MM-yyyy h:mm" pattern. A null value
            // leaves only the label.
            lastMovement = lastMovement != null ? Util.getDatetime(lastMovement, "dd-MM-yyyy h:mm") : "";
            holder.date.setText(labelDate + lastMovement);
            setTextSpaneAble(holder.status, labelIdleDays.length() - 1);
            setTextSpaneAble(holder.date, labelDate.length() - 1);
        } else {
            // The fallback for any other code, including the empty default.
            holder.status.setText(labelStatus +  item.getStatus());
            setTextSpaneAble(holder.status, labelStatus.length() - 1);
        }
    }

    public void add(DashboardVehicle vehicle) {
        vehicleList.add(vehicle);
        // The new element is last, so its index is size minus one.
        notifyItemInserted(vehicleList.size() - 1);
    }

    public void addAll(List<DashboardVehicle> vehicles) {
        for (DashboardVehicle vehicle : vehicles) {
            add(vehicle);
        }
    }

    public void remove(DashboardVehicle vehicle) {
        int position = vehicleList.indexOf(vehicle);
        if (position > -1) {
            vehicleList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Resets the footer flag, then removes the head element one at a time, sending one removal
        // notice each.
        isLoadingMoreAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        // The flag is set before the insertion, so the blank vehicle is already treated as LOADING
        // when it is laid out.
        isLoadingMoreAdded = true;
        add(new DashboardVehicle());
    }

    public void removeLoadingFooter() {
        isLoadingMoreAdded = false;

        // Removes the current last element, so the footer must still be at the end.
        int position = vehicleList.size() - 1;
        DashboardVehicle item = getItem(position);

        if (item != null) {
            vehicleList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public DashboardVehicle getItem(int position) {
        return vehicleList.get(position);
    }

    /**
     * Copies the TextView's current text, so it must run after setText; it bolds from 0 up to, but
     * not including, boldLength.
     */
    private void setTextSpaneAble(TextView tv, int boldLength) {
        Spannable WordtoSpan = new SpannableString(tv.getText());
        WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, boldLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(WordtoSpan);
    }
}
