/*
 * Supplies user-facing interface text as public mutable String fields, each preloaded with an
 * English default. There are no accessors, so callers read a field by its exact name and can
 * overwrite it directly. Putting another string into a field changes what is shown for that key
 * without any other change. Field names follow no strict pattern, so look each one up rather than
 * building it from a rule.
 */
package com.talsatix.crs.Models;

public class LocaleObject {

    /**
     * These are instance fields, not static ones. Every new LocaleObject therefore starts with the
     * same English text, and changing a field on one instance does not affect any other instance.
     */
    public  String key_checkout="Check Out";
    public  String key_checkin="Check In";
    public  String key_agreement_checkout="Agreement Check-Out";
    public  String key_ageement_checkin="Agreement Check-In";
    public  String key_nrmout="NRM Out";
    public  String key_nrmin="NRM In";
    public  String key_replacementin="Replacement (In)";
    public  String key_replacementout="Replacement (Out)";

    /**
     * Combined labels that pair an out action with its in counterpart, plus the driver and
     * date-out captions.
     */
    public  String key_mobile_chk_out_in="Mobile Check-out/Check-in";
    public  String key_agreement_out_in="Agreement Out/In";
    public  String key_replacement="Replacement";
    public  String key_nrm_out_in="NRM Out/In";
    public  String key_driver="Driver";
    public  String key_datetime_out="DateTime Out";

    /**
     * Login, welcome and search-screen captions used when finding vehicles and customers and when
     * adding a vehicle.
     */
    public  String  key_login="Login";
    public  String  key_next="Next";
    public  String key_welcome_to_crs = "Welcome to CRS";
    public  String key_speed_crs = "Speed Car Rental Software";
    public  String key_vehicle_fleet_no = "Vehicle Fleet No";
    public  String key_search_vehicle_fleet = "Search Vehicle by Fleet No";
    public  String key_vehicle_plate_no = "Vehicle Plate No";
    public  String key_search_vehicle_plate = "Search Vehicle by Plate No";
    public  String key_search_customer_name = "Type to search Customer by Name";
    public  String key_customer_email = "Customer Email";
    public  String key_search_customer_email = "Type to search Customer by Email";
    public  String key_reference_number = "Reference Number";
    public  String key_geo_location = "Geo Location";
    public  String key_attach_documents = "Attach Documents";
    public  String key_item_detail = "Item Details";
    public  String key_customer_sign = "Customer Signatures";
    public  String key_staff_sign = "Staff Signatures";
    public  String key_finish = "Finish";
    public  String key_add_vehicle = "Add Vehicle";
    public  String key_plate_number = "Plate Number";
    public  String key_search_make_model = "Search Make/Model";

    /**
     * A single acknowledgement caption, separate from the longer confirmation messages further
     * down.
     */
    public  String key_ok = "Ok";

    /**
     * Progress and connectivity text. The ellipsis is part of the stored string itself.
     */
    public  String key_loading = "loading...";
    public  String key_processing = "Processing...";
    public  String key_syncing = "Syncing...";
    public  String key_network_error = "Can't connect to network";

    /**
     * Messages shown when a required input is missing or invalid, along with generic server,
     * timeout and availability errors.
     */
    public  String key_plate_no_validate_msg = "Please Enter Plate No";
    public  String key_modal_validate_msg = "Please Enter Make Model";
    public  String key_year_validate_msg = "Please Enter Make Year";
    public  String key_make_modal_validate_msg = "Please select a valid Make Model";
    public  String key_vehicle_saving_error = "Error in saving Vehicle!";
    public  String key_internal_server_error = "Internal server error!";
    public  String key_connection_time_out = "Connection time out!";
    public  String key_validation_error = "Validation Error";
    public  String key_vehicle_not_available = "Selected vehicle is not available for this operation";
    public  String key_name_validate_msg = "Please enter Customer name";
    public  String key_fname_validate_msg = "Please enter First Name";
    public  String key_lname_validate_msg = "Please enter Last Name";
    public  String key_email_validate_msg = "Please enter a valid Email ID";
    public  String key_agreement_validate_msg = "Please enter Agreement number";
    public  String key_driver_validate_msg = "Driver is not selected Or invalid";
    public  String key_odo_validate_msg = "Please enter ODO value";
    public  String key_fuel_validate_msg = "Please select Fuel Level";
    public  String key_location_validate_msg = "Location is not selected Or invalid";
    public  String key_nrm_type_validate_msg = "Please select NRM Type";
    /**
     * Text for viewing mark details and for confirming or refusing the removal of a mark.
     */
    public  String key_mark_detail_selectio_msg = "Please select at least one mark to view it's detail";
    public  String key_mark_detail = "Mark detail";
    public  String key_remove_moark_msg = "Are you sure you want to remove this mark";
    public  String key_remove = "Remove";
    public  String key_remove_mark = "Remove Mark";
    public  String key_remove_mark_error = "This mark can not be removed";

    /**
     * Damage-mark selection messages. The two dent keys end in _msg and the two scratch keys do
     * not, so the names do not follow from one another.
     */
    public  String key_small_dent_msg = "Small Dent Selected";
    public  String key_large_dent_msg = "Large Dent Selected";
    public  String key_small_scratch = "Small Scratch Selected";
    public  String key_large_scratch = "Large Scratch Selected";
    /**
     * Confirmation and result text for logout, operations, sessions, syncing, permissions and
     * image deletion.
     */
    public  String key_logout_msg = "Are you sure you want to logout?";
    public  String key_operation_success_msg = "Operation completed successfully.";
    public  String key_operation_cancel_msg = "Operation was canceled.";
    public  String key_session_error_msg = "Session expired Please login again.";
    public  String key_syncing_error = "Error in Syncing.";
    public  String key_permission_error = "Some permissions are not granted";
    public  String key_permissions_enable_msg = "Go to settings and enable permissions";
    public  String key_agreement_error = "Error in getting Agreement";
    public  String key_contat_saving_error = "Error in saving contact";
    public  String key_remove_img_msg = "Are you sure you want to delete this image?";
    public  String key_delete_image = "Delete Image";

    /**
     * Selection checks for the date, vehicle, customer and driver fields.
     */
    public  String key_datetime_validate_msg = "Please select Date and Time";
    public  String key_rdatetime_validate_msg = "Please select Return Date and Time";
    /**
     * This field holds only the wording of the return-date rule. No date comparison happens in
     * this class.
     */
    public  String key_rdate_validate_error = "Return Date can't be less than Date Out";
    public  String key_vehicle_validate_msg = "Please select Vehicle";
    public  String key_customer_validate_msg = "Please select Customer";
    public  String key_driver_validation_msg = "Please select Driver";
    /**
     * Wording for the odometer rule (ODO In not below ODO Out). The check itself is not made here.
     */
    public  String key_odo_validate_error = "ODO In can't be less than ODO Out";


}
