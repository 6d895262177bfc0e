/*
 * Declares the abstract data-binding class for the activity_complete_account_setup layout. It
 * holds final references to nine views of that layout. Its static inflate and bind factories pass
 * the layout id to ViewDataBinding.inflateInternal or bind. Overloads without a component fill one
 * in from DataBindingUtil.getDefaultComponent(). A concrete subclass supplies the view instances
 * through the protected constructor.
 */
package com.talsatix.crs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.talsatix.crs.R;

/**
 * Abstract, so instances come only from the factory methods or from a subclass that resolves the
 * views.
 */
public abstract class ActivityCompleteAccountSetupBinding extends ViewDataBinding {
  /**
   * Each view field is final and marked NonNull. It is set once in the constructor and never
   * reassigned.
   */
  @NonNull
  public final MaterialCheckBox agreementCb;

  @NonNull
  public final TextView agreementPolicyId;

  @NonNull
  public final EditText companyName;

  @NonNull
  public final TextInputLayout companyNameContainer;

  @NonNull
  public final EditText contactNumber;

  @NonNull
  public final TextInputLayout contactNumberContainer;

  @NonNull
  public final Button createMyAccountBtnId;

  @NonNull
  public final TextView getEmailId;

  @NonNull
  public final TextView termsOfServiceId;

  /**
   * Passes the first three arguments to ViewDataBinding and stores the nine views. A subclass must
   * pass them in exactly this parameter order, because views of the same type (three TextViews,
   * two EditTexts) would otherwise land in the wrong fields without any error.
   */
  protected ActivityCompleteAccountSetupBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialCheckBox agreementCb, TextView agreementPolicyId,
      EditText companyName, TextInputLayout companyNameContainer, EditText contactNumber,
      TextInputLayout contactNumberContainer, Button createMyAccountBtnId, TextView getEmailId,
      TextView termsOfServiceId) {
    super(_bindingComponent, _root, _localFieldCount);
    this.agreementCb = agreementCb;
    this.agreementPolicyId = agreementPolicyId;
    this.companyName = companyName;
    this.companyNameContainer = companyNameContainer;
    this.contactNumber = contactNumber;
    this.contactNumberContainer = contactNumberContainer;
    this.createMyAccountBtnId = createMyAccountBtnId;
    this.getEmailId = getEmailId;
    this.termsOfServiceId = termsOfServiceId;
  }

  /**
   * Convenience overload that fills in the default binding component and delegates to the
   * four-argument inflate.
   */
  @NonNull
  public static ActivityCompleteAccountSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * root and attachToRoot have the usual LayoutInflater meaning: root may be null, and the new
   * view is attached to it only when attachToRoot is true.
   */
  @NonNull
  @Deprecated
  public static ActivityCompleteAccountSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCompleteAccountSetupBinding>inflateInternal(inflater, R.layout.activity_complete_account_setup, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, delegating to the two-argument overload, which passes null and false.
   */
  @NonNull
  public static ActivityCompleteAccountSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates detached from any parent, because the root is hard-coded to null and attachToRoot to
   * false.
   */
  @NonNull
  @Deprecated
  public static ActivityCompleteAccountSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCompleteAccountSetupBinding>inflateInternal(inflater, R.layout.activity_complete_account_setup, null, false, component);
  }

  /**
   * Binds a view already inflated from this layout, using the default component.
   */
  public static ActivityCompleteAccountSetupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCompleteAccountSetupBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id is passed so that bind resolves the binding for this layout. The result is
    // then cast to this type.
    return (ActivityCompleteAccountSetupBinding)bind(component, view, R.layout.activity_complete_account_setup);
  }
}
