/*
 * Implements the account-setup layout binding. A static table assigns slot numbers 1 to 9 to the
 * layout's view ids, and slot 0 is the root RelativeLayout. mapBindings fills a 10-slot array from
 * the root view, and the private constructor casts each slot into the matching base-class field.
 * The layout has no variables or observed fields, so the dirty-flag methods only set, test and
 * clear mDirtyFlags, and executeBindings writes nothing to the views.
 */
package com.talsatix.crs.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.talsatix.crs.R;

public class ActivityCompleteAccountSetupBindingImpl extends ActivityCompleteAccountSetupBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.getEmailId, 1);
        sViewsWithIds.put(R.id.companyNameContainer, 2);
        sViewsWithIds.put(R.id.companyName, 3);
        sViewsWithIds.put(R.id.contactNumberContainer, 4);
        sViewsWithIds.put(R.id.contactNumber, 5);
        sViewsWithIds.put(R.id.agreementCb, 6);
        sViewsWithIds.put(R.id.termsOfServiceId, 7);
        sViewsWithIds.put(R.id.agreementPolicyId, 8);
        sViewsWithIds.put(R.id.createMyAccountBtnId, 9);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;

    public ActivityCompleteAccountSetupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 is the array size: slot 0 for the root plus slots 1 to 9 from sViewsWithIds. It must
        // be one more than the highest index used.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityCompleteAccountSetupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because nothing is observed. Each bindings[n] cast must match
        // the view type at that index in sViewsWithIds.
        super(bindingComponent, root, 0
            , (com.google.android.material.checkbox.MaterialCheckBox) bindings[6]
            , (android.widget.TextView) bindings[8]
            , (android.widget.EditText) bindings[3]
            , (com.google.android.material.textfield.TextInputLayout) bindings[2]
            , (android.widget.EditText) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[4]
            , (android.widget.Button) bindings[9]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[7]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root view's tag, then setRootTag records this binding on the root so that
        // bind can later find it from the view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests a rebind, so that hasPendingBindings returns true
        // until executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough because there are no variables or fields that would need
                // their own flags.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only resets the dirty flags to 0, since there are no expressions to write into the
        // views.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
