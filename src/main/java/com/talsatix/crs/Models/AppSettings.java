/*
 * Holds a flat set of application-wide settings as one mutable bean: a currency string, a tax
 * percentage, terms-and-conditions text and URL, and a long run of boolean switches. The switches
 * cover tax handling, branch visibility, agreement, NRM and workshop permissions, vehicle status
 * changes, billing features and KM checks. Each field has a plain getter and setter with no
 * validation or cross-field logic, so every flag is read and written apart from every other. A new
 * instance has every boolean false and the tax percent 0, except the delivery-and-collection
 * movement flag, which starts true, and the three string fields start empty rather than null.
 */
package com.talsatix.crs.Models;

/**
 * No constructor is declared, so only the implicit no-argument one exists and an instance starts
 * at the field defaults. It is then filled through the setters, or by writing the package-private
 * fields directly from inside com.talsatix.crs.Models, which skips every accessor.
 */
public class AppSettings {



    //region global model props
    String currency = "";
    /**
     * No range is enforced: setTaxPercent stores any float, including negative values or values
     * above 100, and a new instance reports 0 until it is set.
     */
    float taxPercent;
    /**
     * Fields named with an is prefix keep that prefix only on the field. Here the getter is
     * isTaxInclusive and the setter is setTaxInclusive, and every other is-prefixed field follows
     * the same pattern, so a search for its accessors should drop the prefix.
     */
    boolean isTaxInclusive;
    boolean isLeftHandDriving;
    boolean isTaxOptional;
    /**
     * Starts empty like currency, and getTermsAndConditions returns exactly what
     * setTermsAndConditions last stored, so a null written by a caller comes back as null.
     */
    String termsAndConditions = "";
    /**
     * Viewing and acting on another branch's agreements are two separate flags, and NRMs below
     * have the same split. Neither setter changes its partner, so a state where actions are
     * allowed but viewing is not can be stored, and code that needs both conditions must test both
     * flags.
     */
    boolean canViewOtherBranchAgreements;
    boolean actionsAllowedOnOtherBranchAgreements;
    boolean canViewOtherBranchNrms;
    boolean actionsAllowedOnOtherBranchNrms;
    /**
     * Independent of takeSignatureOnAgreementOpenedWebCreated at the end of the list: turning this
     * one on does not turn that one on, so each case has to be checked against its own flag.
     */
    boolean takeSignatureOnAgreementOpening;
    boolean canRemoveDamage;
    boolean canAddVehicle;
    boolean canAddCustomer;
    boolean canOpenAgreement;
    boolean canCloseAgreement;
    boolean canReplaceVehicle;
    boolean canOpenNrm;
    boolean canCloseNrm;
    /**
     * Opening and closing workshop movements are separate permissions, and the Po flag after them
     * is a third. None of the three setters touches the others.
     */
    boolean canOpenWorkshopMovement;
    boolean canCloseWorkshopMovement;
    boolean isPoMandatoryForWorkshopMovement;
    /**
     * The general status-change permission and the seven per-status flags after it are separate
     * fields with no link in this class, so setting this one neither sets nor clears any of them.
     * A check for changing a vehicle to ReadyToGo, for example, must decide for itself whether to
     * consult this flag, the ReadyToGo flag or both.
     */
    boolean canChangeVehicleStatus;
    boolean canChangeVehicleStatusAvailable;
    boolean canChangeVehicleStatusNotReady;
    boolean canChangeVehicleStatusForSale;
    boolean canChangeVehicleStatusTotalLoss;
    boolean canChangeVehicleStatusPendingCustomerDelivery;
    boolean canChangeVehicleStatusPendingWorkshopDelivery;
    boolean canChangeVehicleStatusReadyToGo;
    /**
     * The four per-type NRM flags from here to canOpenNrmNRT are stored apart from canOpenNrm
     * above. Clearing canOpenNrm leaves them as they were, so each keeps its own value.
     */
    boolean canOpenNrmGeneral;
    boolean canOpenNrmStaffCar;
    boolean canOpenNrmSoldCarCustomerMovement;
    boolean canOpenNrmNRT;
    boolean weeklyMonthlyRental;
    boolean isAccountsEnable;
    boolean isDepositsEnable;
    /**
     * Enabling sale orders and allowing an agreement without a sale order are independent flags.
     * The next flag can be true while this one is false, and no accessor here reconciles the two.
     */
    boolean isSaleOrderEnabled;
    boolean canOpenAgreementWithoutSaleOrder;
    boolean isUserWiseDiscountEnable;
    boolean invoiceBasedOnAgreedRent;
    boolean isTaxOnSalikOrFineForTaxExemptedCustomers;
    /**
     * Explicit tariff card selection is stored apart from whether tariff cards are enabled at all,
     * so the selection flag can be true while this one is false.
     */
    boolean isTariffCardEnable;
    boolean isTariffCardExplicitSelection;
    boolean isAdvancePaymentRequired;
    /**
     * No setter here links this flag to termsConditionUrl, so the flag can be true while the URL
     * still holds its initial empty string.
     */
    boolean enableTermsConditionsonAgreementCheckout;
    /**
     * Starts as an empty string, not null.
     */
    String termsConditionUrl = "";
    /**
     * Three separate KM-change permissions, one each for NRM out, agreement out and workshop out.
     * Their getters are not named alike: the NRM one is getcanChangeKmOnNrmOut while the other two
     * use the is prefix, so callers must use each exact name.
     */
    boolean canChangeKmOnNrmOut;
    boolean canChangeKMOnAgreementOut;
    boolean canChangeKMOnWorkShopOut;
    boolean isKMConfirmationPopupOnCheckInEnabled;
    /**
     * Worded as a prohibition, so true turns the restriction on and the default false leaves it
     * off, the opposite sense of the can-flags above.
     */
    boolean dontAllowCheckInWith0km;
    boolean showBookedVehiclesInDashboard;
    boolean accidentModuleEnabled;
    /**
     * The only boolean given an explicit initial value. A new instance reports true here while
     * every other boolean reports false, so settings built from scratch have this switched on
     * unless setDeliveryAndCollectionMovementEnable(false) is called.
     */
    boolean isDeliveryAndCollectionMovementEnable = true;
    boolean updateProfile;
    boolean takeSignatureOnAgreementOpenedWebCreated;

    //endregion

    //region global model getter & setter
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public float getTaxPercent() {
        return taxPercent;
    }
    public void setTaxPercent(float taxPercent) {
        this.taxPercent = taxPercent;
    }
    public boolean isTaxInclusive() {
        return isTaxInclusive;
    }
    public void setTaxInclusive(boolean taxInclusive) {
        isTaxInclusive = taxInclusive;
    }
    public boolean isTaxOptional() {
        return isTaxOptional;
    }
    public void setTaxOptional(boolean taxOptional) {
        isTaxOptional = taxOptional;
    }
    public boolean isLeftHandDriving() {
        return isLeftHandDriving;
    }
    public void setLeftHandDriving(boolean leftHandDriving) {
        isLeftHandDriving = leftHandDriving;
    }
    public String getTermsAndConditions() {
        return termsAndConditions;
    }
    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }
    public boolean isCanViewOtherBranchAgreements() {
        return canViewOtherBranchAgreements;
    }
    public void setCanViewOtherBranchAgreements(boolean canViewOtherBranchAgreements) {
        this.canViewOtherBranchAgreements = canViewOtherBranchAgreements;
    }
    public boolean isActionsAllowedOnOtherBranchAgreements() {
        return actionsAllowedOnOtherBranchAgreements;
    }
    public void setActionsAllowedOnOtherBranchAgreements(boolean actionsAllowedOnOtherBranchAgreements) {
        this.actionsAllowedOnOtherBranchAgreements = actionsAllowedOnOtherBranchAgreements;
    }
    public boolean isCanViewOtherBranchNrms() {
        return canViewOtherBranchNrms;
    }
    public void setCanViewOtherBranchNrms(boolean canViewOtherBranchNrms) {
        this.canViewOtherBranchNrms = canViewOtherBranchNrms;
    }
    public boolean isActionsAllowedOnOtherBranchNrms() {
        return actionsAllowedOnOtherBranchNrms;
    }
    public void setActionsAllowedOnOtherBranchNrms(boolean actionsAllowedOnOtherBranchNrms) {
        this.actionsAllowedOnOtherBranchNrms = actionsAllowedOnOtherBranchNrms;
    }
    public boolean isTakeSignatureOnAgreementOpening() {
        return takeSignatureOnAgreementOpening;
    }
    public void setTakeSignatureOnAgreementOpening(boolean takeSignatureOnAgreementOpening) {
        this.takeSignatureOnAgreementOpening = takeSignatureOnAgreementOpening;
    }
    public boolean isCanRemoveDamage() {
        return canRemoveDamage;
    }
    public void setCanRemoveDamage(boolean canRemoveDamage) {
        this.canRemoveDamage = canRemoveDamage;
    }
    public boolean isCanAddVehicle() {
        return canAddVehicle;
    }
    public void setCanAddVehicle(boolean canAddVehicle) {
        this.canAddVehicle = canAddVehicle;
    }
    public boolean isCanAddCustomer() {
        return canAddCustomer;
    }
    public void setCanAddCustomer(boolean canAddCustomer) {
        this.canAddCustomer = canAddCustomer;
    }
    public boolean isCanOpenAgreement() {
        return canOpenAgreement;
    }
    public void setCanOpenAgreement(boolean canOpenAgreement) {
        this.canOpenAgreement = canOpenAgreement;
    }
    public boolean isCanCloseAgreement() {
        return canCloseAgreement;
    }
    public void setCanCloseAgreement(boolean canCloseAgreement) {
        this.canCloseAgreement = canCloseAgreement;
    }
    public boolean isCanReplaceVehicle() {
        return canReplaceVehicle;
    }
    public void setCanReplaceVehicle(boolean canReplaceVehicle) {
        this.canReplaceVehicle = canReplaceVehicle;
    }
    public boolean isCanOpenNrm() {
        return canOpenNrm;
    }
    public void setCanOpenNrm(boolean canOpenNrm) {
        this.canOpenNrm = canOpenNrm;
    }
    public boolean isCanCloseNrm() {
        return canCloseNrm;
    }
    public void setCanCloseNrm(boolean canCloseNrm) {
        this.canCloseNrm = canCloseNrm;
    }
    public boolean isCanOpenWorkshopMovement() {
        return canOpenWorkshopMovement;
    }
    public void setCanOpenWorkshopMovement(boolean canOpenWorkshopMovement) {
        this.canOpenWorkshopMovement = canOpenWorkshopMovement;
    }
    public boolean isCanCloseWorkshopMovement() {
        return canCloseWorkshopMovement;
    }
    public void setCanCloseWorkshopMovement(boolean canCloseWorkshopMovement) {
        this.canCloseWorkshopMovement = canCloseWorkshopMovement;
    }
    public boolean isPoMandatoryForWorkshopMovement() {
        return isPoMandatoryForWorkshopMovement;
    }
    public void setPoMandatoryForWorkshopMovement(boolean poMandatoryForWorkshopMovement) {
        isPoMandatoryForWorkshopMovement = poMandatoryForWorkshopMovement;
    }
    public boolean isCanChangeVehicleStatus() {
        return canChangeVehicleStatus;
    }
    public void setCanChangeVehicleStatus(boolean canChangeVehicleStatus) {
        this.canChangeVehicleStatus = canChangeVehicleStatus;
    }
    public boolean isCanChangeVehicleStatusAvailable() {
        return canChangeVehicleStatusAvailable;
    }
    public void setCanChangeVehicleStatusAvailable(boolean canChangeVehicleStatusAvailable) {
        this.canChangeVehicleStatusAvailable = canChangeVehicleStatusAvailable;
    }
    public boolean isCanChangeVehicleStatusNotReady() {
        return canChangeVehicleStatusNotReady;
    }
    public void setCanChangeVehicleStatusNotReady(boolean canChangeVehicleStatusNotReady) {
        this.canChangeVehicleStatusNotReady = canChangeVehicleStatusNotReady;
    }
    public boolean isCanChangeVehicleStatusForSale() {
        return canChangeVehicleStatusForSale;
    }
    public void setCanChangeVehicleStatusForSale(boolean canChangeVehicleStatusForSale) {
        this.canChangeVehicleStatusForSale = canChangeVehicleStatusForSale;
    }
    public boolean isCanChangeVehicleStatusTotalLoss() {
        return canChangeVehicleStatusTotalLoss;
    }
    public void setCanChangeVehicleStatusTotalLoss(boolean canChangeVehicleStatusTotalLoss) {
        this.canChangeVehicleStatusTotalLoss = canChangeVehicleStatusTotalLoss;
    }
    public boolean isCanChangeVehicleStatusPendingCustomerDelivery() {
        return canChangeVehicleStatusPendingCustomerDelivery;
    }
    public void setCanChangeVehicleStatusPendingCustomerDelivery(boolean canChangeVehicleStatusPendingCustomerDelivery) {
        this.canChangeVehicleStatusPendingCustomerDelivery = canChangeVehicleStatusPendingCustomerDelivery;
    }
    public boolean isCanChangeVehicleStatusPendingWorkshopDelivery() {
        return canChangeVehicleStatusPendingWorkshopDelivery;
    }
    public void setCanChangeVehicleStatusPendingWorkshopDelivery(boolean canChangeVehicleStatusPendingWorkshopDelivery) {
        this.canChangeVehicleStatusPendingWorkshopDelivery = canChangeVehicleStatusPendingWorkshopDelivery;
    }
    public boolean isCanChangeVehicleStatusReadyToGo() {
        return canChangeVehicleStatusReadyToGo;
    }
    public void setCanChangeVehicleStatusReadyToGo(boolean canChangeVehicleStatusReadyToGo) {
        this.canChangeVehicleStatusReadyToGo = canChangeVehicleStatusReadyToGo;
    }
    public boolean isCanOpenNrmGeneral() {
        return canOpenNrmGeneral;
    }
    public void setCanOpenNrmGeneral(boolean canOpenNrmGeneral) {
        this.canOpenNrmGeneral = canOpenNrmGeneral;
    }
    public boolean isCanOpenNrmStaffCar() {
        return canOpenNrmStaffCar;
    }
    public void setCanOpenNrmStaffCar(boolean canOpenNrmStaffCar) {
        this.canOpenNrmStaffCar = canOpenNrmStaffCar;
    }
    public boolean isCanOpenNrmSoldCarCustomerMovement() {
        return canOpenNrmSoldCarCustomerMovement;
    }
    public void setCanOpenNrmSoldCarCustomerMovement(boolean canOpenNrmSoldCarCustomerMovement) {
        this.canOpenNrmSoldCarCustomerMovement = canOpenNrmSoldCarCustomerMovement;
    }
    public boolean isCanOpenNrmNRT() {
        return canOpenNrmNRT;
    }
    public void setCanOpenNrmNRT(boolean canOpenNrmNRT) {
        this.canOpenNrmNRT = canOpenNrmNRT;
    }
    public boolean isWeeklyMonthlyRental() {
        return weeklyMonthlyRental;
    }
    public void setWeeklyMonthlyRental(boolean weeklyMonthlyRental) {
        this.weeklyMonthlyRental = weeklyMonthlyRental;
    }
    public boolean isAccountsEnable() {
        return isAccountsEnable;
    }
    public void setAccountsEnable(boolean accountsEnable) {
        isAccountsEnable = accountsEnable;
    }
    public boolean isSaleOrderEnabled() {
        return isSaleOrderEnabled;
    }
    public void setSaleOrderEnabled(boolean saleOrderEnabled) {
        isSaleOrderEnabled = saleOrderEnabled;
    }
    public boolean isDepositsEnable() {
        return isDepositsEnable;
    }
    public void setDepositsEnable(boolean depositsEnable) {
        isDepositsEnable = depositsEnable;
    }
    public boolean isCanOpenAgreementWithoutSaleOrder() {
        return canOpenAgreementWithoutSaleOrder;
    }
    public void setCanOpenAgreementWithoutSaleOrder(boolean canOpenAgreementWithoutSaleOrder) {
        this.canOpenAgreementWithoutSaleOrder = canOpenAgreementWithoutSaleOrder;
    }
    public boolean isUserWiseDiscountEnable() {
        return isUserWiseDiscountEnable;
    }
    public void setUserWiseDiscountEnable(boolean userWiseDiscountEnable) {
        isUserWiseDiscountEnable = userWiseDiscountEnable;
    }
    public boolean isInvoiceBasedOnAgreedRent() {
        return invoiceBasedOnAgreedRent;
    }
    public void setInvoiceBasedOnAgreedRent(boolean invoiceBasedOnAgreedRent) {
        this.invoiceBasedOnAgreedRent = invoiceBasedOnAgreedRent;
    }
    public boolean isTaxOnSalikOrFineForTaxExemptedCustomers() {
        return isTaxOnSalikOrFineForTaxExemptedCustomers;
    }
    public void setTaxOnSalikOrFineForTaxExemptedCustomers(boolean taxOnSalikOrFineForTaxExemptedCustomers) {
        isTaxOnSalikOrFineForTaxExemptedCustomers = taxOnSalikOrFineForTaxExemptedCustomers;
    }
    public boolean isTariffCardEnable() {
        return isTariffCardEnable;
    }
    public void setTariffCardEnable(boolean tariffCardEnable) {
        isTariffCardEnable = tariffCardEnable;
    }
    public boolean isTariffCardExplicitSelection() {
        return isTariffCardExplicitSelection;
    }
    public void setTariffCardExplicitSelection(boolean tariffCardExplicitSelection) {
        isTariffCardExplicitSelection = tariffCardExplicitSelection;
    }
    public boolean isAdvancePaymentRequired() {
        return isAdvancePaymentRequired;
    }
    public void setAdvancePaymentRequired(boolean advancePaymentRequired) {
        isAdvancePaymentRequired = advancePaymentRequired;
    }
    public boolean isEnableTermsConditionsonAgreementCheckout() {
        return enableTermsConditionsonAgreementCheckout;
    }
    public void setEnableTermsConditionsonAgreementCheckout(boolean enableTermsConditionsonAgreementCheckout) {
        this.enableTermsConditionsonAgreementCheckout = enableTermsConditionsonAgreementCheckout;
    }
    public String getTermsConditionUrl() {
        return this.termsConditionUrl;
    }
    public void setTermsConditionUrl(String termsConditionUrl) {
        this.termsConditionUrl = termsConditionUrl;
    }
    public void setCanChangeKmOnNrmOut(boolean canChangeKmOnNrmOut) {
        this.canChangeKmOnNrmOut = canChangeKmOnNrmOut;
    }
    /**
     * Uses a get prefix followed by a lowercase letter, unlike the is-named getters of the other
     * booleans, so callers must use this exact name.
     */
    public boolean getcanChangeKmOnNrmOut() {
        return canChangeKmOnNrmOut;
    }
    public void setCanChangeKMOnAgreementOut(boolean canChangeKMOnAgreementOut){
        this.canChangeKMOnAgreementOut = canChangeKMOnAgreementOut;
    }
    public boolean isCanChangeKMOnAgreementOut() {
        return canChangeKMOnAgreementOut;
    }
    public void setCanChangeKMOnWorkShopOut(boolean canChangeKMOnWorkShopOut){
        this.canChangeKMOnWorkShopOut = canChangeKMOnWorkShopOut;
    }
    public boolean isCanChangeKMOnWorkShopOut() {
        return canChangeKMOnWorkShopOut;
    }
    public void setKMConfirmationPopupOnCheckInEnabled(boolean KMConfirmationPopupOnCheckInEnabled) {
        this.isKMConfirmationPopupOnCheckInEnabled = KMConfirmationPopupOnCheckInEnabled;
    }
    /**
     * The method has the same name as the field it returns. Java keeps fields and methods in
     * separate namespaces, so both compile, and only a call with parentheses reaches the method.
     */
    public boolean isKMConfirmationPopupOnCheckInEnabled() {
        return isKMConfirmationPopupOnCheckInEnabled ;
    }
    public boolean isDontAllowCheckInWith0km() {
        return dontAllowCheckInWith0km;
    }
    public void setDontAllowCheckInWith0km(boolean dontAllowCheckInWith0km) {
        this.dontAllowCheckInWith0km = dontAllowCheckInWith0km;
    }
    public boolean isShowBookedVehiclesInDashboard() {
        return this.showBookedVehiclesInDashboard;
    }
    public void setShowBookedVehiclesInDashboard(boolean showBookedVehiclesInDashboard) {
        this.showBookedVehiclesInDashboard = showBookedVehiclesInDashboard;
    }
    public boolean isAccidentModuleEnabled() {
        return accidentModuleEnabled;
    }
    public void setAccidentModuleEnabled(boolean accidentModuleEnabled) {
        this.accidentModuleEnabled = accidentModuleEnabled;
    }
    public boolean isDeliveryAndCollectionMovementEnable() {
        return isDeliveryAndCollectionMovementEnable;
    }
    public void setDeliveryAndCollectionMovementEnable(boolean deliveryAndCollectionMovementEnable) {
        isDeliveryAndCollectionMovementEnable = deliveryAndCollectionMovementEnable;
    }
    public boolean isUpdateProfile() {
        return updateProfile;
    }
    public void setUpdateProfile(boolean updateProfile) {
        this.updateProfile = updateProfile;
    }
    public boolean isTakeSignatureOnAgreementOpenedWebCreated(){
        return this.takeSignatureOnAgreementOpenedWebCreated;
    }
    public void setTakeSignatureOnAgreementOpenedWebCreated(boolean takeSignatureOnAgreementOpenedWebCreated) {
        this.takeSignatureOnAgreementOpenedWebCreated = takeSignatureOnAgreementOpenedWebCreated;
    }
    //endregion

}
