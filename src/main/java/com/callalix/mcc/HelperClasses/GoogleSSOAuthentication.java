/*
 * Sends a token from an external sign-in provider to the backend and turns the reply into a
 * LoginResponse. authUser picks the login or sign-up endpoint from the ExternalUser flag and
 * enqueues the Retrofit call, so it returns at once. Later it reports one result through the
 * SignInOutput callback: success with a LoginResponse, or failure with a message and a null model.
 */
package com.callalix.mcc.HelperClasses;

import android.content.Context;

import com.callalix.mcc.Interfaces.SignInOutput;
import com.callalix.mcc.Models.ExternalUser;
import com.callalix.mcc.Network.Entities.Response.ExternalLoginOrSignUpResponse;
import com.callalix.mcc.Network.Entities.Response.LoginResponse;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoogleSSOAuthentication {
    Context context;

    public GoogleSSOAuthentication(Context context) {
        this.context = context;
    }


    /**
     * Both branches handle the reply the same way and differ only in the WebServiceFactory
     * endpoint, so a change to the response mapping must be made in both callbacks.
     */
    public void authUser(ExternalUser externalLoginModel, final SignInOutput signinResponse) {
        if (externalLoginModel.getIsLogin()) {
            Call<WebResponse<ExternalLoginOrSignUpResponse>> call = WebServiceFactory
                    .getInstance()
                    .externalLogin(externalLoginModel);
            call.enqueue(new Callback<WebResponse<ExternalLoginOrSignUpResponse>>() {
                @Override
                public void onResponse(Call<WebResponse<ExternalLoginOrSignUpResponse>> call, Response<WebResponse<ExternalLoginOrSignUpResponse>> response) {
                    // There are three outcomes. An HTTP success with a body whose isSuccess is
                    // true gives true and the mapped model. A body with isSuccess false passes on
                    // the server's error message. A non-2xx status or an empty body gives the
                    // fixed "Internal server error!" text.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            ExternalLoginOrSignUpResponse responseModel = response.body().getResult();
                            // Copies the seven fields in LoginResponse constructor order;
                            // reordering either side silently swaps values of the same type, such
                            // as the user name and email strings.
                            LoginResponse loginResponseModel = new LoginResponse(responseModel.getToken(), responseModel.getStaffId(), responseModel.getUserName(), responseModel.getUserEmail(), responseModel.getTenant(), responseModel.isRememberMe(), responseModel.getLocationId());
                            signinResponse.onResponse(true, "SignIn Successfully!", loginResponseModel);
                        } else
                            signinResponse.onResponse(false, response.body().getError().getMessage(), null);
                    } else
                        signinResponse.onResponse(false, "Internal server error!", null);
                }

                @Override
                public void onFailure(Call<WebResponse<ExternalLoginOrSignUpResponse>> call, Throwable t) {
                    // Reached on transport failures such as no connection; the message comes from
                    // the Throwable and can be null.
                    signinResponse.onResponse(false, t.getMessage(), null);
                }
            });
        } else {
            // On the sign-up path a successful reply is reported with the same "SignIn
            // Successfully!" message as login.
            Call<WebResponse<ExternalLoginOrSignUpResponse>> call = WebServiceFactory
                    .getInstance()
                    .externalSignUp(externalLoginModel);
            call.enqueue(new Callback<WebResponse<ExternalLoginOrSignUpResponse>>() {
                @Override
                public void onResponse(Call<WebResponse<ExternalLoginOrSignUpResponse>> call, Response<WebResponse<ExternalLoginOrSignUpResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isSuccess()) {
                            ExternalLoginOrSignUpResponse responseModel = response.body().getResult();
                            LoginResponse loginResponseModel = new LoginResponse(responseModel.getToken(), responseModel.getStaffId(), responseModel.getUserName(), responseModel.getUserEmail(), responseModel.getTenant(), responseModel.isRememberMe(), responseModel.getLocationId());
                            signinResponse.onResponse(true, "SignIn Successfully!", loginResponseModel);
                        } else
                            signinResponse.onResponse(false, response.body().getError().getMessage(), null);
                    } else
                        signinResponse.onResponse(false, "Internal server error!", null);
                }

                @Override
                public void onFailure(Call<WebResponse<ExternalLoginOrSignUpResponse>> call, Throwable t) {
                    signinResponse.onResponse(false, t.getMessage(), null);
                }
            });
        }
    }

}
