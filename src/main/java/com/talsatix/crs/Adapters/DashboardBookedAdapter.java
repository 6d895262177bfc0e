/*
 * Feeds a RecyclerView with booked-vehicle rows plus an optional progress footer. addLoadingFooter
 * appends a blank DashboardBooked; getItemViewType marks it through isLoadingMoreAdded, and
 * onBindViewHolder leaves it unbound. bindItem fills plate, make and model, status, distance,
 * notes, branch and vehicle type. A missing value is written as empty text, so a recycled row
 * doesn't keep the old values. Rows have no click handling.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Models.VehicleModel;
import com.talsatix.crs.Models.DashboardBooked;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardBookedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<DashboardBooked> bookedList;

    private static final int ITEM = 0;
    private static final int LOADING = 1;
    /**
     * True only between addLoadingFooter and removeLoadingFooter or clear; while set, the last
     * element is the placeholder.
     */
    private boolean isLoadingMoreAdded = false;

    public DashboardBookedAdapter(Context context) {
        this.context = context;
        bookedList = new ArrayList<>();
    }

    public List<DashboardBooked> getItems() {
        return bookedList;
    }

    public void setItems(List<DashboardBooked> items) {
        // Holds the caller's list object directly and sends no notification, so the caller must
        // refresh the view.
        bookedList = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remains null for any viewType other than ITEM or LOADING, the only values
        // getItemViewType produces.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_booked, parent, false);
                viewHolder = new BookedViewHolder(view);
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
        // Only data rows are bound. The cast holds because onCreateViewHolder built a
        // BookedViewHolder for the ITEM type.
        if (getItemViewType(position) == ITEM) {
            bindItem((BookedViewHolder) holder, bookedList.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 elements with the flag set makes position 2 LOADING and positions 0 and 1
        // ITEM.
        return (position == bookedList.size() - 1 && isLoadingMoreAdded) ? LOADING : ITEM;
    }

    @Override
    public int getItemCount() {
        // Returns 0 rather than failing when setItems was given null.
        return bookedList == null ? 0 : bookedList.size();
    }

    public void add(DashboardBooked booked) {
        bookedList.add(booked);
        notifyItemInserted(bookedList.size() - 1);
    }

    /**
     * The parameter has the same name as the field, but add still appends to the field; each
     * element gets its own insertion notice.
     */
    public void addAll(List<DashboardBooked> bookedList) {
        for (DashboardBooked booked : bookedList) {
            add(booked);
        }
    }

    public void remove(DashboardBooked booked) {
        // indexOf matches by equals; an absent item is ignored.
        int position = bookedList.indexOf(booked);
        if (position > -1) {
            bookedList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // The flag is reset first, then the head element is removed repeatedly, one removal notice
        // each, until the list is empty.
        isLoadingMoreAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        // The flag is set before the blank item is inserted, so the new last position is already
        // reported as LOADING when the insertion is processed.
        isLoadingMoreAdded = true;
        add(new DashboardBooked());
    }

    public void removeLoadingFooter() {
        isLoadingMoreAdded = false;

        // Removes the current last element, so the footer must still be at the end.
        int position = bookedList.size() - 1;
        DashboardBooked item = getItem(position);

        if (item != null) {
            bookedList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public DashboardBooked getItem(int position) {
        return bookedList.get(position);
    }

    /**
     * Main list's content ViewHolder
     */
    protected class BookedViewHolder extends RecyclerView.ViewHolder {
        TextView plateNo;
        TextView makeModel;
        TextView bookingnote;
        TextView branch;
        TextView status;
        TextView distance;
        TextView vehicleType;

        public BookedViewHolder(View itemView) {
            super(itemView);
            plateNo = itemView.findViewById(R.id.plateNo);
            makeModel = itemView.findViewById(R.id.make_and_model);
            bookingnote = itemView.findViewById(R.id.bookingNumber);
            branch = itemView.findViewById(R.id.company_branch);
            status = itemView.findViewById(R.id.status);
            distance = itemView.findViewById(R.id.distance);
            vehicleType = itemView.findViewById(R.id.vehicle_type);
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
     * Writes each field of one booking into its row. A missing value becomes empty text, and
     * distance is always written.
     */
    private void bindItem(BookedViewHolder holder, DashboardBooked booked, int position) {
        if (booked.getPlateNo() != null) {
            holder.plateNo.setText("" + booked.getPlateNo().toUpperCase());
        } else {
            holder.plateNo.setText("");
        }

        VehicleModel model = booked.getModel();
        String mkStr = "";
        // Both make and model name come from the same model object. With no model, the text is a
        // space followed by the year.
        if (model != null) {
            mkStr += model.getMake();
        }

        if (model != null) {
            mkStr += " " + model.getName();
        }
        mkStr += " " + booked.getModelYear();
        holder.makeModel.setText(mkStr);

        if (booked.getStatus() != null) {
            holder.status.setText(booked.getStatus());
        } else {
            holder.status.setText("");
        }

        // Concatenating with an empty string turns the getkMs value into text, whatever its type.
        holder.distance.setText("" + booked.getkMs());

        if (booked.getNotes() != null) {
            holder.bookingnote.setText(booked.getNotes());
        } else {
            holder.bookingnote.setText("");
        }
        // Branch and vehicle type show the name of the nested location and the title of the tariff
        // group, or empty text when those objects are null.
        if (booked.getLocation() != null) {
            holder.branch.setText(booked.getLocation().getName());
        } else {
            holder.branch.setText("");
        }
        if (booked.getTariffGroup() != null) {
            holder.vehicleType.setText(booked.getTariffGroup().getTitle());
        } else {
            holder.vehicleType.setText("");
        }
    }
}
