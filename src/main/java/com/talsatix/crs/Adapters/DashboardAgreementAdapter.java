/*
 * Feeds a RecyclerView with agreement rows and an optional progress row shown while more pages
 * load. addLoadingFooter appends a blank DashboardAgreement and sets isLoadingMoreAdded.
 * getItemViewType then reports the last position as LOADING, onCreateViewHolder inflates
 * progress_item for it, and onBindViewHolder leaves it unbound. The footer only renders as
 * progress while it is the last element, so it should be removed before the next page is appended.
 * bindItem writes each row's texts first and then restyles them with spans, tagging the customer
 * view with its position for the shared click listener.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Models.VehicleModel;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.Models.DashboardAgreement;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardAgreementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<DashboardAgreement> agreementList;
    /**
     * Each label's length minus one sets where its bold span ends. "Customer: " has 10 characters,
     * so indices 0 to 8 are bolded, which is "Customer:" without the trailing space.
     */
    private String labelCustomer = "Customer: ";
    private String labelFromDate = "From Date: ";
    private String labelToDate = "To Date: ";

    private static final int ITEM = 0;
    private static final int LOADING = 1;
    /**
     * True between addLoadingFooter and removeLoadingFooter or clear. While it is true, the last
     * element is treated as the placeholder, not as data.
     */
    private boolean isLoadingMoreAdded = false;

    /**
     * One listener serves every row; the customer view's tag carries the adapter position, so the
     * listener can find the agreement it belongs to.
     */
    View.OnClickListener clickListener;

    public DashboardAgreementAdapter(Context context) {
        this.context = context;
        agreementList = new ArrayList<>();
    }

    public void setOnclickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public List<DashboardAgreement> getItems() {
        return agreementList;
    }

    public void setItems(List<DashboardAgreement> items) {
        // Keeps the caller's list object itself and sends no notification, so nothing is redrawn
        // until a notify call is made; later add and remove calls change that same list.
        agreementList = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any viewType other than ITEM and LOADING, which are the only two values
        // getItemViewType returns.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_agreement, parent, false);
                viewHolder = new AgreementViewHolder(view);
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
        // The footer placeholder has no data, so only ITEM positions are bound. The cast holds
        // because onCreateViewHolder built an AgreementViewHolder for that type.
        if (getItemViewType(position) == ITEM) {
            bindItem((AgreementViewHolder) holder, agreementList.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 elements and the flag set, position 4 is LOADING and positions 0 to 3
        // are ITEM; with the flag clear, all five are ITEM.
        return (position == agreementList.size() - 1 && isLoadingMoreAdded) ? LOADING : ITEM;
    }

    @Override
    public int getItemCount() {
        return agreementList == null ? 0 : agreementList.size();
    }

    public void add(DashboardAgreement agreement) {
        agreementList.add(agreement);
        // The new element is always last, so its index is size minus one; notifying only that
        // index lets RecyclerView animate a single insertion.
        notifyItemInserted(agreementList.size() - 1);
    }

    public void addAll(List<DashboardAgreement> agreements) {
        // Goes through add so each element gets its own insertion notice.
        for (DashboardAgreement agreement : agreements) {
            add(agreement);
        }
    }

    public void remove(DashboardAgreement agreement) {
        // indexOf matches by equals. An item that is not in the list gives -1 and is ignored.
        int position = agreementList.indexOf(agreement);
        if (position > -1) {
            agreementList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Clearing the flag first means no remaining row is treated as the footer. Each pass
        // removes the head element and sends one removal notice, until getItemCount reaches 0.
        isLoadingMoreAdded = false;
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        isLoadingMoreAdded = true;
        // The flag is set before inserting, so once the insertion is processed the new last
        // position already reports LOADING.
        add(new DashboardAgreement());
    }

    public void removeLoadingFooter() {
        isLoadingMoreAdded = false;

        // Removes whatever sits at the end, so the footer must still be the last element when this
        // runs.
        int position = agreementList.size() - 1;
        DashboardAgreement item = getItem(position);

        if (item != null) {
            agreementList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public DashboardAgreement getItem(int position) {
        return agreementList.get(position);
    }

    /**
     * Main list's content ViewHolder
     */
    protected class AgreementViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView plateNo;
        TextView customer;
        TextView fromDate;
        TextView toDate;
        TextView makeModel;

        public AgreementViewHolder(View itemView) {
            super(itemView);
            plateNo = itemView.findViewById(R.id.plateNo);
            customer = itemView.findViewById(R.id.customer);
            fromDate = itemView.findViewById(R.id.from_date);
            toDate = itemView.findViewById(R.id.to_date);
            makeModel = itemView.findViewById(R.id.make_and_model);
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
     * Fills one row from one agreement. Missing values become empty text, so a recycled view
     * doesn't keep the previous row's values. The spans are added only after all texts are set,
     * because they restyle the text already in each view.
     */
    private void bindItem(AgreementViewHolder holder, DashboardAgreement item, int position) {
        if (item.getPlateNo() != null) {
            holder.plateNo.setText("" + item.getPlateNo().toUpperCase());
        } else {
            holder.plateNo.setText("");
        }

        VehicleModel model = item.getModel();
        VehicleModel make = item.getMake();
        String mkStr = "";
        // Builds "make model year", skipping a missing make or model. If both are missing, the
        // text is a space followed by the year.
        if (make != null) {
            mkStr += make.getName();
        }

        if (model != null) {
            mkStr += " " + model.getName();
        }
        mkStr += " " + item.getModelYear();
        holder.makeModel.setText(mkStr);

        String customerName_phone = "";
        if (item.getCustomer() != null) {
            customerName_phone += item.getCustomer().getName();
        }
        // The phone number is shown in parentheses only when it is non-empty. The same test below
        // decides whether the phone is coloured.
        if (item.getMobileNo() != null && item.getMobileNo().length() > 0) {
            customerName_phone += " (" + item.getMobileNo() + ")";
        }
        holder.customer.setText(labelCustomer + customerName_phone);

        String date = "";
        if (item.getStartDate() != null) {
            String startDate = item.getStartDate();
            // Start and end dates are both passed to Util.getDatetime with the "dd-MM-yyyy"
            // pattern. A null date leaves only the label.
            date = Util.getDatetime(startDate, "dd-MM-yyyy");
        }
        holder.fromDate.setText(labelFromDate + "" + date);

        date = "";
        if (item.getEndDate() != null) {
            String endDate = item.getEndDate();
            date = Util.getDatetime(endDate, "dd-MM-yyyy");
        }
        holder.toDate.setText(labelToDate + "" + date);

        // Must run after setText, since setTextSpaneAble copies the TextView's current text. The
        // blue length is the phone length plus one, to cover the closing parenthesis.
        if (item.getMobileNo() != null && item.getMobileNo().length() > 0) {
            setTextSpaneAble(holder.customer, labelCustomer.length() - 1,
                    item.getMobileNo().length() + 1);
        } else {
            setTextSpaneAble(holder.customer, labelCustomer.length() - 1);
        }
        setTextSpaneAble(holder.fromDate, labelFromDate.length() - 1);
        setTextSpaneAble(holder.toDate, labelToDate.length() - 1);

        // Tags the view with this row's position so the shared listener knows which agreement was
        // tapped.
        holder.customer.setTag(position);
        if (clickListener != null) {
            holder.customer.setOnClickListener(clickListener);
        }
    }

    /**
     * Wraps the current text in a SpannableString and bolds the range from 0 up to, but not
     * including, boldLength.
     */
    private void setTextSpaneAble(TextView tv, int boldLength) {
        Spannable WordtoSpan = new SpannableString(tv.getText());
        WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, boldLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(WordtoSpan);
    }

    /**
     * Bolds the label, then colours the tail with colorAccent. Example: a 10-digit phone gives
     * blueLength 11, so the span starts 11 characters from the end and stops 1 before it. That
     * covers the digits but not the closing parenthesis.
     */
    private void setTextSpaneAble(TextView tv, int boldLength, int blueLength) {
        Spannable WordtoSpan = new SpannableString(tv.getText());
        WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, boldLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                tv.getText().length() - blueLength, tv.getText().length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(WordtoSpan);
    }
}
