/*
 * Shows a "Reports" dialog with the tenant name as the company code and the user name as the
 * email, and tells the user to use their mobile app password.
 */
package com.callalix.mcc.Dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.R;

public class DialogHelper {
    public static void showReportsDialog(Context c) {
        //create dialog
        LayoutInflater inflater;
        inflater = (LayoutInflater) c.getSystemService(c.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the dialog supplies the container through setView.
        View alertLayout = inflater.inflate(R.layout.reports_dialog,null);
        TextView companyCode = alertLayout.findViewById(R.id.company_code);
        TextView pass = alertLayout.findViewById(R.id.pass);

        companyCode.setText("Company Code: " + AppUtils.getTenantName(c) + "\nEmail: " + AppUtils.getUserName(c));
        pass.setText("Password: <your Mobile App password>");

        // The context must carry an AppCompat theme, usually an Activity, or the dialog will not
        // show.
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        alert.setTitle("Reports");
        alert.setView(alertLayout);
        // A null listener means tapping Ok only dismisses the dialog.
        alert.setPositiveButton("Ok",null);
        alert.show();
    }
}
