/*
 * Resolves layout resource ids and view tags to generated data-binding classes for the single
 * bound layout, activity_complete_account_setup. Two lookup tables run in opposite directions:
 * INTERNAL_LAYOUT_ID_LOOKUP maps a layout resource to an internal number, while
 * InnerLayoutIdLookup maps a tag string back to the resource. InnerBrLookup turns binding ids into
 * names, and collectDependencies links in the base adapters mapper.
 */
package com.talsatix.crs;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.talsatix.crs.databinding.ActivityCompleteAccountSetupBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ACTIVITYCOMPLETEACCOUNTSETUP = 1;
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(1);

        static {
            sKeys.put(0, "_all");
        }
    }

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_complete_account_setup, LAYOUT_ACTIVITYCOMPLETEACCOUNTSETUP);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray returns 0 for an unknown layout, so only the registered layout passes the
        // greater-than-zero check and any other gets null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (localizedLayoutId == LAYOUT_ACTIVITYCOMPLETEACCOUNTSETUP) {
                // The root view's tag must match exactly; a layout with the right id but a
                // different tag is rejected with an exception.
                if ("layout/activity_complete_account_setup_0".equals(tag)) {
                    return new ActivityCompleteAccountSetupBindingImpl(component, view);
                }
                throw new IllegalArgumentException("The tag for activity_complete_account_setup is invalid. Received: " + tag);
            }
            return null;
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        // For a multi-root layout, only the first view's tag is checked; a known layout with a
        // tagged first view still returns null.
        if (view != null && view.length != 0 && INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if (view[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
            return null;
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        Integer tmpVal;
        // Reverse lookup: the exact tag string yields its layout resource, while a null or unknown
        // tag yields 0.
        if (tag == null || (tmpVal = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        return tmpVal.intValue();
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Id 0 gives "_all"; SparseArray returns null for any other id.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(1);

        static {
            sKeys.put("layout/activity_complete_account_setup_0", Integer.valueOf(R.layout.activity_complete_account_setup));
        }
    }
}
