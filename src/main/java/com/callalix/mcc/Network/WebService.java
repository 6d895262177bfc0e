/*
 * Declares the app's HTTP API for Retrofit. Each method is a POST that sends its request object as
 * the body through the configured converter and parses the reply into the WebResponse envelope,
 * with a WebResponseList inside wherever the server answers with a page of items. A method only
 * builds an unsent Call; the caller has to execute or enqueue it, then check isSuccess before
 * reading getResult. The paths have no leading slash, so they resolve beneath the base URL's own
 * path.
 */
package com.callalix.mcc.Network;

import com.callalix.mcc.Models.AccessToken;
import com.callalix.mcc.Models.Contact;
import com.callalix.mcc.Models.DeliveryVehicleResponse;
import com.callalix.mcc.Models.ExternalUser;
import com.callalix.mcc.Models.GeoLocation;
import com.callalix.mcc.Models.MarkDetail;
import com.callalix.mcc.Models.MovementInfo;
import com.callalix.mcc.Models.ReplacementReason;
import com.callalix.mcc.Models.UserProfile;
import com.callalix.mcc.Models.Vehicle;
import com.callalix.mcc.Models.VehicleForObjectTypeOfModel;
import com.callalix.mcc.Models.VehicleModel;
import com.callalix.mcc.Network.Entities.Request.AccountSetupRequest;
import com.callalix.mcc.Network.Entities.Request.AddContactRequest;
import com.callalix.mcc.Network.Entities.Request.AgreementRequest;
import com.callalix.mcc.Network.Entities.Request.AgreementTarrifRequest;
import com.callalix.mcc.Network.Entities.Request.BillingRequest;
import com.callalix.mcc.Network.Entities.Request.ChangePasswordRequest;
import com.callalix.mcc.Network.Entities.Request.ChangeStatusRequest;
import com.callalix.mcc.Network.Entities.Request.CloseAgreementRequest;
import com.callalix.mcc.Network.Entities.Request.ContactSearchRequest;
import com.callalix.mcc.Network.Entities.Request.CreateOrUpdateAgreementRequest;
import com.callalix.mcc.Network.Entities.Request.DeliveryAgreementRequest;
import com.callalix.mcc.Network.Entities.Request.DeliveryFromIdRequest;
import com.callalix.mcc.Network.Entities.Request.ForgotPasswordRequest;
import com.callalix.mcc.Network.Entities.Request.GeoLocationSearchRequest;
import com.callalix.mcc.Network.Entities.Request.IdRequest;
import com.callalix.mcc.Network.Entities.Request.LoginRequest;
import com.callalix.mcc.Network.Entities.Request.ModelSearchRequest;
import com.callalix.mcc.Network.Entities.Request.NRMMovementRequest;
import com.callalix.mcc.Network.Entities.Request.RegistrationRequest;
import com.callalix.mcc.Network.Entities.Request.ReplacementRequest;
import com.callalix.mcc.Network.Entities.Request.RequestWithId;
import com.callalix.mcc.Network.Entities.Request.SaveDeliveryRequest;
import com.callalix.mcc.Network.Entities.Request.SaveMovementRequest;
import com.callalix.mcc.Network.Entities.Request.SyncRequest;
import com.callalix.mcc.Network.Entities.Request.TariffRequest;
import com.callalix.mcc.Network.Entities.Request.TranslationLanguageRequest;
import com.callalix.mcc.Network.Entities.Request.ValidateOperationRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleSearchRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleStatusRequest;
import com.callalix.mcc.Network.Entities.Request.VehicleSummaryRequest;
import com.callalix.mcc.Network.Entities.Request.WorkshopMovementRequest;
import com.callalix.mcc.Network.Entities.Response.DeliveryItemResponse;
import com.callalix.mcc.Network.Entities.Response.ExternalLoginOrSignUpResponse;
import com.callalix.mcc.Network.Entities.Response.ForgotPasswordResponse;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.Entities.Response.RegistrationResponse;
import com.callalix.mcc.Network.Entities.Response.SaveMovementResponse;
import com.callalix.mcc.Network.Entities.Response.SaveVehicleReponse;
import com.callalix.mcc.Network.Entities.Response.SyncResponse;
import com.callalix.mcc.Network.Entities.Response.ValidateOperationResponse;
import com.talsatix.crs.Models.Agreement;
import com.talsatix.crs.Models.BankAccount;
import com.talsatix.crs.Models.BillingMethod;
import com.talsatix.crs.Models.Country;
import com.talsatix.crs.Models.DashboardAgreement;
import com.talsatix.crs.Models.DashboardBooked;
import com.talsatix.crs.Models.DashboardVehicle;
import com.talsatix.crs.Models.DiscountCode;
import com.talsatix.crs.Models.LocalizeText;
import com.talsatix.crs.Models.SearchAgreement;
import com.talsatix.crs.Models.SearchOpenAgreement;
import com.talsatix.crs.Models.TariffCard;
import com.talsatix.crs.Models.VehicleStatusDetails;
import com.talsatix.crs.Models.VehicleSummary;
import com.talsatix.crs.Models.Voucher;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Every call is POST api/<methodName>; the token argument is the stored "bearer <token>" string.
 */
public interface WebService {

    /**
     * Sent without an Authorization header, as are forgotPassword, externalLogin and
     * externalSignUp, so it can be called before any token is held.
     */
    @POST("api/login")
    Call<WebResponse<LoginResponse>> login(@Body LoginRequest request);

    /**
     * Unlike login, this call takes the token, so the caller must already hold one.
     */
    @POST("api/registerAccount")
    Call<WebResponse<RegistrationResponse>> registerAccount(@Body RegistrationRequest request, @Header("Authorization") String token);

    /**
     * Returns the LocalizeText entries as one WebResponseList page: items plus totalCount.
     */
    @POST("api/getLanguageText")
    Call<WebResponse<WebResponseList<LocalizeText>>> getLanguageText(@Body TranslationLanguageRequest request, @Header("Authorization") String token);

    @POST("api/forgotPassword")
    Call<WebResponse<ForgotPasswordResponse>> forgotPassword(@Body ForgotPasswordRequest request);

    /**
     * externalLogin and externalSignUp send the same ExternalUser body and get the same
     * LoginResponse-shaped reply; only the path separates sign-in from sign-up.
     */
    @POST("api/externalLogin")
    Call<WebResponse<ExternalLoginOrSignUpResponse>> externalLogin(@Body ExternalUser user);

    @POST("api/externalSignUp")
    Call<WebResponse<ExternalLoginOrSignUpResponse>> externalSignUp(@Body ExternalUser user);

    /**
     * The result is typed Object, so the interface fixes no shape for it; the same holds for the
     * other calls declared with Object.
     */
    @POST("api/changePassword")
    Call<WebResponse<Object>> changePassword(@Body ChangePasswordRequest request, @Header("Authorization") String token);

    /**
     * saveMovement, saveCustodyMovement and closeCustodyMovement all send a SaveMovementRequest,
     * so the path alone picks the operation; each one answers with movement ids.
     */
    @POST("api/saveMovement")
    Call<WebResponse<SaveMovementResponse>> saveMovement(@Body SaveMovementRequest request, @Header("Authorization") String token);

    /**
     * Same reply type as saveMovement, but the body is a ReplacementRequest.
     */
    @POST("api/saveReplacementMovement")
    Call<WebResponse<SaveMovementResponse>> saveReplacementMovement(@Body ReplacementRequest request, @Header("Authorization") String token);

    @POST("api/saveCustodyMovement")
    Call<WebResponse<SaveMovementResponse>> saveCustodyMovement(@Body SaveMovementRequest request, @Header("Authorization") String token);

    @POST("api/closeCustodyMovement")
    Call<WebResponse<SaveMovementResponse>> closeCustodyMovement(@Body SaveMovementRequest request, @Header("Authorization") String token);

    /**
     * One path covers both creating and updating a delivery, and it is answered with movement ids
     * like the movement saves.
     */
    @POST("api/createOrUpdateDelivery")
    Call<WebResponse<SaveMovementResponse>> createOrUpdateDelivery(@Body SaveDeliveryRequest request, @Header("Authorization") String token);

    /**
     * The closing body is a DeliveryVehicleResponse, the same type that getDelivery returns.
     */
    @POST("api/closeDeliveryMovement")
    Call<WebResponse<SaveMovementResponse>> closeDeliveryMovement(@Body DeliveryVehicleResponse delivery, @Header("Authorization") String token);

    /**
     * The NRM pair and the workshop pair each reuse one request type and declare ResponseBody as
     * the result, not a model class.
     */
    @POST("api/saveNRMMovement")
    Call<WebResponse<ResponseBody>> saveNRMMovement(@Body NRMMovementRequest request, @Header("Authorization") String token);

    @POST("api/closeNRMMovement")
    Call<WebResponse<ResponseBody>> closeNRMMovement(@Body NRMMovementRequest request, @Header("Authorization") String token);

    /**
     * The body wraps one MovementInfo; closeWorkshopMovement sends the same type.
     */
    @POST("api/saveWorkshopMovement")
    Call<WebResponse<ResponseBody>> saveWorkshopMovement(@Body WorkshopMovementRequest request, @Header("Authorization") String token);

    @POST("api/closeWorkshopMovement")
    Call<WebResponse<ResponseBody>> closeWorkshopMovement(@Body WorkshopMovementRequest request, @Header("Authorization") String token);

    /**
     * Returns one page of vehicles; totalCount gives the size of the whole filtered list, so
     * callers can tell whether more pages remain.
     */
    @POST("api/searchVehicle")
    Call<WebResponse<WebResponseList<Vehicle>>> searchVehicle(@Body VehicleSearchRequest request, @Header("Authorization") String token);

    /**
     * IdRequest body; getLastDeliveryMovement and getSaleOrders use the same type.
     */
    @POST("api/getVehicleMarkList")
    Call<WebResponse<WebResponseList<MarkDetail>>> getVehicleMarkList(@Body IdRequest request, @Header("Authorization") String token);

    @POST("api/getLastDeliveryMovement")
    Call<WebResponse<MovementInfo>> getLastDeliveryMovement(@Body IdRequest request, @Header("Authorization") String token);

    /**
     * searchDeliveryVehicle and searchVehicleForDeliveryClosing share DeliveryAgreementRequest but
     * return different items: agreements here, and delivery-id-plus-vehicle pairs there.
     */
    @POST("api/searchDeliveryVehicle")
    Call<WebResponse<WebResponseList<Agreement>>> searchDeliveryVehicle(@Body DeliveryAgreementRequest request, @Header("Authorization") String token);

    @POST("api/searchVehicleForDeliveryClosing")
    Call<WebResponse<WebResponseList<DeliveryItemResponse>>> searchVehicleForDeliveryClosing(@Body DeliveryAgreementRequest request, @Header("Authorization") String token);

    /**
     * Loads one delivery; emailCheckCard is addressed with the same DeliveryFromIdRequest type.
     */
    @POST("api/getDelivery")
    Call<WebResponse<DeliveryVehicleResponse>> getDelivery(@Body DeliveryFromIdRequest request, @Header("Authorization") String token);

    /**
     * No body, only the token; getNotReadyReasons returns the same ReplacementReason item type.
     */
    @POST("api/getReplacementReasons")
    Call<WebResponse<WebResponseList<ReplacementReason>>> getReplacementReasons(@Header("Authorization") String token);

    /**
     * getVehicleStatus and getVehicleSummary each take their own request type and return a single
     * object, not a page.
     */
    @POST("api/getVehicleStatus")
    Call<WebResponse<VehicleStatusDetails>> getVehicleStatus(@Body VehicleStatusRequest request, @Header("Authorization") String token);

    @POST("api/getVehicleSummary")
    Call<WebResponse<VehicleSummary>> getVehicleSummary(@Body VehicleSummaryRequest request, @Header("Authorization") String token);

    /**
     * getVehicleList, getBookedVehicleList and getAgreementList send the same VehicleRequest body
     * and differ only in path and item type.
     */
    @POST("api/getVehicleList")
    Call<WebResponse<WebResponseList<DashboardVehicle>>> getVehicleList(@Body VehicleRequest request, @Header("Authorization") String token);

    @POST("api/getBookedVehicleList")
    Call<WebResponse<WebResponseList<DashboardBooked>>> getBookedVehicleList(@Body VehicleRequest request, @Header("Authorization") String token);

    @POST("api/getAgreementList")
    Call<WebResponse<WebResponseList<DashboardAgreement>>> getAgreementList(@Body VehicleRequest request, @Header("Authorization") String token);

    /**
     * getAgreementById, searchAgreement and searchOpenAgreements all send an AgreementRequest; the
     * first returns one Agreement and the other two return pages.
     */
    @POST("api/getAgreementById")
    Call<WebResponse<Agreement>> getAgreementById(@Body AgreementRequest request, @Header("Authorization") String token);

    @POST("api/searchAgreement")
    Call<WebResponse<WebResponseList<SearchAgreement>>> searchAgreement(@Body AgreementRequest request, @Header("Authorization") String token);

    /**
     * Returns tariff cards as a page; getAgreementWithTariff takes its own AgreementTarrifRequest
     * instead.
     */
    @POST("api/getTariffCards")
    Call<WebResponse<WebResponseList<TariffCard>>> getTariffCards(@Body TariffRequest request, @Header("Authorization") String token);

    /**
     * This is the only call that sends a Cookie header besides the token, and the caller supplies
     * the cookie value.
     */
    @POST("api/getAgreementWithTariff")
    Call<WebResponse<Agreement>> getAgreementWithTariff(@Body AgreementTarrifRequest request, @Header("Authorization") String token, @Header("Cookie") String cookie);

    /**
     * Both the body and the result are a whole Agreement.
     */
    @POST("api/calculateAgreementCharges")
    Call<WebResponse<Agreement>> calculateAgreementCharges(@Body Agreement agreement, @Header("Authorization") String token);

    @POST("api/createUpdateAgreement")
    Call<WebResponse<Object>> createUpdateAgreement(@Body CreateOrUpdateAgreementRequest request, @Header("Authorization") String token);

    @POST("api/closeAgreement")
    Call<WebResponse<Object>> closeAgreement(@Body CloseAgreementRequest request, @Header("Authorization") String token);

    /**
     * Declared with the raw WebResponse type, so getResult yields a plain Object.
     */
    @POST("api/saveAgreementSignature")
    Call<WebResponse> saveAgreementSignature(@Body SearchOpenAgreement agreement, @Header("Authorization") String token);

    /**
     * The body is a RequestWithId, a different type from the IdRequest that other lookups use.
     */
    @POST("api/getDiscountAuthCode")
    Call<WebResponse<DiscountCode>> getDiscountAuthCode(@Body RequestWithId request, @Header("Authorization") String token);

    @POST("api/getBillingMethods")
    Call<WebResponse<WebResponseList<BillingMethod>>> getBillingMethods(@Body BillingRequest request, @Header("Authorization") String token);

    /**
     * getBankAccounts and getCountries send no body, only the token, and each returns one page.
     */
    @POST("api/getBankAccounts")
    Call<WebResponse<WebResponseList<BankAccount>>> getBankAccounts(@Header("Authorization") String token);

    @POST("api/getCountries")
    Call<WebResponse<WebResponseList<Country>>> getCountries(@Header("Authorization") String token);

    /**
     * createUpdateStaff and createUpdateContact send the same AddContactRequest; only the path
     * decides whether staff or a contact is written.
     */
    @POST("api/createUpdateStaff")
    Call<WebResponse<Object>> createUpdateStaff(@Body AddContactRequest request, @Header("Authorization") String token);

    @POST("api/createUpdateContact")
    Call<WebResponse<Object>> createUpdateContact(@Body AddContactRequest request, @Header("Authorization") String token);

    /**
     * Returns an AccessToken, which is separate from the Authorization token passed in.
     */
    @POST("api/getStorageAccessToken")
    Call<WebResponse<AccessToken>> getStorageAccessToken(@Header("Authorization") String token);

    /**
     * The result is a single ValidateOperationResponse, not a page.
     */
    @POST("api/validateOperation")
    Call<WebResponse<ValidateOperationResponse>> validateOperation(@Body ValidateOperationRequest request, @Header("Authorization") String token);

    /**
     * Asks the server to e-mail the check card of one saved movement.
     */
    @POST("api/emailCheckCard")
    Call<WebResponse<Object>> emailCheckCard(@Body DeliveryFromIdRequest request, @Header("Authorization") String token);

    /**
     * Returns Contact items, the same type ValidateOperationResponse uses for contact and driver.
     */
    @POST("api/searchContacts")
    Call<WebResponse<WebResponseList<Contact>>> searchContacts(@Body ContactSearchRequest request, @Header("Authorization") String token);

    @POST("api/searchGeoLocations")
    Call<WebResponse<WebResponseList<GeoLocation>>> searchGeoLocations(@Body GeoLocationSearchRequest request, @Header("Authorization") String token);

    @POST("api/searchOpenAgreements")
    Call<WebResponse<WebResponseList<SearchOpenAgreement>>> searchOpenAgreements(@Body AgreementRequest request, @Header("Authorization") String token);

    @POST("api/getSaleOrders")
    Call<WebResponse<WebResponseList<Voucher>>> getSaleOrders(@Body IdRequest request, @Header("Authorization") String token);

    /**
     * Object result, like the other setup and update calls here.
     */
    @POST("api/accountSetup")
    Call<WebResponse<Object>> accountSetup(@Body AccountSetupRequest request, @Header("Authorization") String token);

    @POST("api/searchModels")
    Call<WebResponse<WebResponseList<VehicleModel>>> searchModels(@Body ModelSearchRequest request, @Header("Authorization") String token);

    /**
     * Sends the same vehicle type that DeliveryItemResponse carries, and answers with a
     * SaveVehicleReponse.
     */
    @POST("api/saveVehicle")
    Call<WebResponse<SaveVehicleReponse>> saveVehicle(@Body VehicleForObjectTypeOfModel vehicle, @Header("Authorization") String token);

    /**
     * getUserProfile and updateUserProfile both return a UserProfile; the update sends the edited
     * profile as its body.
     */
    @POST("api/getUserProfile")
    Call<WebResponse<UserProfile>> getUserProfile(@Header("Authorization") String token);

    @POST("api/updateUserProfile")
    Call<WebResponse<UserProfile>> updateUserProfile(@Body UserProfile profile, @Header("Authorization") String token);

    @POST("api/getNotReadyReasons")
    Call<WebResponse<WebResponseList<ReplacementReason>>> getNotReadyReasons(@Header("Authorization") String token);

    /**
     * Object result; the new status travels in ChangeStatusRequest.
     */
    @POST("api/changeVehicleStatus")
    Call<WebResponse<Object>> changeVehicleStatus(@Body ChangeStatusRequest request, @Header("Authorization") String token);

    /**
     * The result is one SyncResponse, not a page.
     */
    @POST("api/sync")
    Call<WebResponse<SyncResponse>> sync(@Body SyncRequest request, @Header("Authorization") String token);
}
