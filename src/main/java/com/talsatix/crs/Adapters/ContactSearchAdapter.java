package com.talsatix.crs.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Network.Entities.Request.ContactSearchRequest;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebResponseList;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Enums.ContactType;
import com.talsatix.crs.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Autocomplete adapter whose filter searches contacts of one ContactType on the server by name.
 * Subclasses add their own filters to the request in fillRequest.
 */
public class ContactSearchAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private ContactType contactType;
    private View adapterView;

    private List<Contact> resultList = new ArrayList<>();

    public ContactSearchAdapter(Context context, ContactType type, View view) {
        this.mContext = context;
        this.contactType = type;
        this.adapterView = view;
    }

    public Contact getContactAt(int index) {
        return resultList.get(index);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index).getName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.vehicle_search_item, parent, false);
        }

        TextView name = (TextView) v.findViewById(R.id.text1);
        name.setText(getItem(position));
        return v;
    }

    /**
     * Puts the typed text and the adapter's filters on the request.
     */
    protected void fillRequest(ContactSearchRequest request, String text) {
        if (text.length() > 0)
            request.setName(text);
        if (contactType != null)
            request.setContactType(contactType.name());
    }

    //returns a filter that can be used to constrain data with a filtering
    @Override
    public Filter getFilter() {
        Filter custFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so searchContacts may block on the network.
                FilterResults filterResults = new FilterResults();
                if(adapterView != null && !adapterView.hasFocus()){
                    //skip the search while the bound view has no focus
                    return  filterResults;
                }
                if (constraint == null || constraint.length() <= 0)
                    return filterResults;

                // "suggest" becomes an empty search.
                if (constraint.equals("suggest")){
                    constraint = "";
                }
                List<Contact> items = searchContacts(constraint.toString());

                // A null list, which only follows a 401, is published as an empty result.
                if (items != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                else {
                    filterResults.values = new ArrayList<Contact>();
                    filterResults.count = 0;
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result keeps the old rows.
                if (results != null && results.count > 0) {
                    resultList = (List<Contact>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return custFilter;
    }

    /**
     * Blocking call. Returns null only on a 401, and an empty list when the request throws or the
     * body has no result list.
     */
    private ArrayList<Contact> searchContacts(String text) {
        ArrayList<Contact> items = new ArrayList<Contact>();

        ContactSearchRequest request = new ContactSearchRequest();
        fillRequest(request, text);

        Call<WebResponse<WebResponseList<Contact>>> call =
                WebServiceFactory.getInstance().searchContacts(request, AppUtils.getAuthToken(mContext));
        try
        {
            Response<WebResponse<WebResponseList<Contact>>> response = call.execute();
            //if the response code is 401, the token should be regenerated
            if(response.code() == 401)
            {
                // The relogin is posted to the UI thread because this runs on the filter's thread.
                try {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mContext != null)
                                ((FragmentMainActivity)mContext).relogin();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            else
            {
                WebResponseList<Contact> webResponseList = response.body().getResult();
                if(webResponseList != null)
                    items = (ArrayList<Contact>) webResponseList.getItems();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return items;
    }
}
