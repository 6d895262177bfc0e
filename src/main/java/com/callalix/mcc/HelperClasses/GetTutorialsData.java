/*
 * Builds the fixed list of onboarding tutorial pages, each a Tutorial with a title, a description
 * and a drawable resource id, in the order they are added.
 */
package com.callalix.mcc.HelperClasses;

import com.callalix.mcc.Models.Tutorial;
import com.talsatix.crs.R;

import java.util.ArrayList;

public class GetTutorialsData {

    /**
     * The list is an instance field, so each call to getTutorialDataMethod on the same object
     * appends three more entries; a second call on one instance returns six.
     */
    private ArrayList<Tutorial> arrayList = new ArrayList<Tutorial>();

    public ArrayList<Tutorial> getTutorialDataMethod() {


        arrayList.add(new Tutorial(
                "Paperless-Easy-Full of Innovations",
                "Speed CRS can electronically store document like Passport, Driving License and CNIC.You can acess these documents from anywhere.",
                R.drawable.tutorial_image_5));
        arrayList.add(new Tutorial(
                "Digital Agreement with Electronic Signature",
                "Speed CRS Mobile App can take electronic signature of customers on rental agreement. It will email rental agreement to customer & rental company.",
                R.drawable.tutorial_image_6));
        arrayList.add(new Tutorial(
                "Vehicle Mobile Inspection",
                "Speed CRS also provides fully automated Vehicle Mobile Inspection facility",
                R.drawable.tutorial_image_4));

        return arrayList;
    }
}
