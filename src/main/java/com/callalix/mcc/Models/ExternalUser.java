/*
 * Carries an external provider's token and provider name to the backend, with a flag that
 * GoogleSSOAuthentication uses to choose the login or sign-up endpoint. signupSource is set to the
 * Android value on every instance.
 */
package com.callalix.mcc.Models;

import com.callalix.mcc.Enums.TenantSignupSources;

public class ExternalUser {
private String Token;
private String Provider;
boolean isLogin;
String appName;
int signupSource = TenantSignupSources.Android.getValue();
String countryCode;
/**
 * This constructor leaves appName and countryCode null; only the four-argument constructor sets
 * appName to "crs" and stores a country code.
 */
public ExternalUser(String token, String provider,boolean isLogin) {
        this.Token = token;
        this.Provider = provider;
        this.isLogin = isLogin;
        }
  public ExternalUser(String token, String provider,boolean isLogin,String countryCode) {
        this.Token = token;
        this.Provider = provider;
        this.appName= "crs";
        this.isLogin = isLogin;
        this.countryCode = countryCode;
        }

public String getToken() {
        return Token;
        }

public void setToken(String token) {
        Token = token;
        }

public String getProvider() {
        return Provider;
        }

public void setProvider(String provider) {
        Provider = provider;
        }
public boolean getIsLogin() {
        return isLogin;
        }

public void setIsLogin(boolean login) {
        isLogin = login;
        }
}
