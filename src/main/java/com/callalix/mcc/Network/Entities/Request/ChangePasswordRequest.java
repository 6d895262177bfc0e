/*
 * Holds the current and the new password as given; nothing here checks them or compares the two.
 */
package com.callalix.mcc.Network.Entities.Request;

public class ChangePasswordRequest {

    String currentPassword;
    String newPassword;

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
