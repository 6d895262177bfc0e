/*
 * Lets the user edit three identity documents (passport, national ID and driving license), one per
 * tab, and hands them back as JSON. The IdentitiesDocuments object arrives as a JSON intent extra,
 * or from saved state after recreation. The pager adapter builds one DocumentDetailsFragment per
 * document from it. The home and done actions read each fragment's document back, validate it and
 * return the object under the same key. A photo is added by this chain: camera click, permission
 * check, camera app, scaling on a worker thread, the cropper, and then the current tab's image
 * grid.
 */
package com.talsatix.crs.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callalix.mcc.Network.ActivityLifeCycle;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.soundcloud.android.crop.Crop;
import com.talsatix.crs.Fragments.DocumentDetailsFragment;
import com.talsatix.crs.Models.IdentitiesDocuments;
import com.talsatix.crs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own tab bar to move the pager, and handles clicks whose camera_img branch starts
 * the photo chain.
 */
public class DocumentTabsActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener
{
    private ViewPager mPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    /**
     * Shared by the adapter, which reads the three documents to build fragments, and by the menu
     * handlers, which overwrite them with each fragment's current document before returning.
     */
    IdentitiesDocuments identitiesDocuments;
    private ProgressDialog mProgress;
    private Handler mUiHandler;
    private ActivityLifeCycle activityLifeCycle;

    /**
     * Used twice: as the runtime permission request code, and as the camera activity's request
     * code that onActivityResult matches to start cropping.
     */
    public final int PERMISSION_REQUEST_CODE = 111;
    static final int REQUEST_TAKE_PHOTO = 112;
    /**
     * File path chosen by Util.dispatchTakePictureIntent. It is kept under the "PATH" key so it
     * survives recreation while the camera app is in front, and beginCrop reads it when the photo
     * comes back.
     */
    String mCurrentPhotoPath;
    /**
     * Loaded in onCreate; getLocalizeString falls back to the given default text while this is
     * null.
     */
    HashMap<String,String> languageTexts;
    /**
     * Updated only by pagerListener; handleCrop asks the pager for its current item instead.
     */
    int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Runs before super.onCreate and setContentView, so the forced direction is in place when
        // the layout is inflated.
        if(AppUtils.isRTLLanguageSelected(this))
       {
           // Force RTL layout direction for RTL languages.

           AppUtils.forceRTLIfSupported(this);

       }

        super.onCreate(savedInstanceState);

        // Unregistered again in onDestroy, so callbacks do not pile up on the Application.
        activityLifeCycle = new ActivityLifeCycle();
        getApplication().registerActivityLifecycleCallbacks(activityLifeCycle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView (R.layout.document_tabs_activity);

        toolbar = findViewById(R.id.toolbar);
        mPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.sliding_tabs);
        setSupportActionBar(toolbar);

       // With the layout mirrored, the up arrow is swapped for a forward-pointing icon so it still
       // points toward the screen edge it leads back to.
       if(AppUtils.isRTLLanguageSelected(this))
          getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Must run before setTitle and before the adapter asks for tab titles; otherwise every
        // label would fall back to its English default.
        loadLanguageText();

        setTitle(getLocalizeString("AttachDocuments","Attach Documents"));

        // Saved state takes precedence over the launching intent, so after recreation the object
        // written in onSaveInstanceState is used rather than the original extra.
        if(savedInstanceState!=null)
        {
            mCurrentPhotoPath = savedInstanceState.getString("PATH");


            Gson gson = new GsonBuilder().create();
            String json=savedInstanceState.getString("CONTACT_DOCUMENTS");
            identitiesDocuments= gson.fromJson(json, IdentitiesDocuments.class);
            Util.LogE("Onsave json",": " +json);
        }
        else
        {
            if(getIntent()!=null && getIntent().getExtras()!=null)
           {
                Gson gson = new GsonBuilder().create();
                Util.LogE("Oncreate json",": " +getIntent().getStringExtra("CONTACT_DOCUMENTS"));
                identitiesDocuments =gson.fromJson(getIntent().getStringExtra("CONTACT_DOCUMENTS"), IdentitiesDocuments.class);
           }
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter (getSupportFragmentManager());
        // With three pages, a limit of 2 keeps every page's fragment alive whichever tab is
        // selected. This lets instantiateItem in the menu handlers and handleCrop find the live
        // fragment holding the user's edits.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mSectionsPagerAdapter);
        mPager.addOnPageChangeListener(pagerListener);
        tabLayout.setupWithViewPager(mPager);
        tabLayout.setOnTabSelectedListener(this);

        mUiHandler = new Handler();
        // Shown by beginCrop while a photo is scaled, and dismissed on the main thread once
        // scaling ends or in onDestroy.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getLocalizeString("Processing","Processing..."));
        currentPage=0;
    }
    @Override
    protected void onDestroy()
    {
        // A photo still being scaled leaves the dialog showing; it must not outlive the window.
        mProgress.dismiss();
        getApplication().unregisterActivityLifecycleCallbacks(activityLifeCycle);
        super.onDestroy();
    }
    public void loadLanguageText()
    {

        languageTexts= AppUtils.getLanguageStrings(this);


    }

    /**
     * Only a missing key or a null map triggers the fallback, so a stored empty string is returned
     * as is. For example, with no "Passport" entry, ("Passport", "Passport") yields the default
     * "Passport".
     */
    public String getLocalizeString(String key, String defaultText)
    {
        if(languageTexts==null || languageTexts.get(key)==null)
        {
            return defaultText;
        }
        else
        {
            return languageTexts.get(key);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back both in onCreate and in onRestoreInstanceState.
        outState.putString("PATH", mCurrentPhotoPath);

        Gson gson = new GsonBuilder().create();
        // Written under the same "CONTACT_DOCUMENTS" key that onCreate reads on recreation.
        String json = gson.toJson(identitiesDocuments, IdentitiesDocuments.class);

        outState.putString("CONTACT_DOCUMENTS",json);
    }


    /**
     * Only page selection matters here; it records the selected index in currentPage.
     */
    ViewPager.OnPageChangeListener pagerListener=new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

            currentPage=i;

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so this sets the path again to the same
        // saved value.
        mCurrentPhotoPath = savedInstanceState.getString("PATH");

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        // The done_all menu supplies action_done, which is handled just like the home button.
        inflater.inflate(R.menu.done_all, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            // The up button does not cancel. It collects, validates and returns the documents
            // exactly as action_done does.
            case android.R.id.home:
            {
                // Positions 0, 1 and 2 map to passport, national ID and driving license, the same
                // order getItem uses to create them.
                identitiesDocuments.setPassport(((DocumentDetailsFragment)mSectionsPagerAdapter.instantiateItem(mPager, 0)).getContactDocument());
                identitiesDocuments.setNationId(((DocumentDetailsFragment)mSectionsPagerAdapter.instantiateItem(mPager, 1)).getContactDocument());
                identitiesDocuments.setDrivingLicense(((DocumentDetailsFragment)mSectionsPagerAdapter.instantiateItem(mPager, 2)).getContactDocument());

                String validation="";
                // A document with at least one image must have a non-empty number, and only the
                // first failure (passport, then national ID, then driving license) is reported.
                // For example, a passport with 0 images and a blank number passes, while a
                // national ID with 2 images and number "" gives the national ID message.
                if(identitiesDocuments.getPassport().getImages().size()>0 && identitiesDocuments.getPassport().getDocumentNo().length()<1)
                    validation=getLocalizeString("PleaseEnterDocumentNoForPassport","Please enter Document No for Passport");
                else if(identitiesDocuments.getNationId().getImages().size()>0	&& identitiesDocuments.getNationId().getDocumentNo().length()<1)
                    validation=getLocalizeString("PleaseEnterDocumentNoForNationalID","Please enter Document No for National ID");
                else if(identitiesDocuments.getDrivingLicense().getImages().size()>0 && identitiesDocuments.getDrivingLicense().getDocumentNo().length()<1)
                    validation=getLocalizeString("PleaseEnterDocumentNoForDrivingLicense","Please enter Document No for Driving License");


                if(validation.length()>0)
                {


                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                    alt_bld.setTitle(getLocalizeString("ValidationError","Validation Error"));
                    alt_bld.setMessage(validation);
                    alt_bld.setPositiveButton(getLocalizeString("Ok","Ok"), null);
                    alt_bld.show();



                    // Returning here keeps the screen open with no result set, so the user can
                    // fill in the number and try again.
                    return true;
                }

                Gson gson = new GsonBuilder().create();
                Intent intent=new Intent();
                // The result uses the same key as the incoming extra, so the caller reads it the
                // same way it wrote it.
                intent.putExtra("CONTACT_DOCUMENTS", gson.toJson(identitiesDocuments, IdentitiesDocuments.class));
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
            break;
            case R.id.action_done:

                identitiesDocuments.setPassport(((DocumentDetailsFragment)mSectionsPagerAdapter.instantiateItem(mPager, 0)).getContactDocument());
                identitiesDocuments.setNationId(((DocumentDetailsFragment)mSectionsPagerAdapter.instantiateItem(mPager, 1)).getContactDocument());
                identitiesDocuments.setDrivingLicense(((DocumentDetailsFragment)mSectionsPagerAdapter.instantiateItem(mPager, 2)).getContactDocument());

                String validation="";
                // Same rule and order as the home branch: the first document with images but no
                // number stops the return.
                if(identitiesDocuments.getPassport().getImages().size()>0 && identitiesDocuments.getPassport().getDocumentNo().length()<1)
                    validation=getLocalizeString("PleaseEnterDocumentNoForPassport","Please enter Document No for Passport");
                else if(identitiesDocuments.getNationId().getImages().size()>0	&& identitiesDocuments.getNationId().getDocumentNo().length()<1)
                    validation=getLocalizeString("PleaseEnterDocumentNoForNationalID","Please enter Document No for National ID");
                else if(identitiesDocuments.getDrivingLicense().getImages().size()>0 && identitiesDocuments.getDrivingLicense().getDocumentNo().length()<1)
                    validation=getLocalizeString("PleaseEnterDocumentNoForDrivingLicense","Please enter Document No for Driving License");


                if(validation.length()>0)
                {


                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                    alt_bld.setTitle(getLocalizeString("ValidationError","Validation Error"));
                    alt_bld.setMessage(validation);
                    alt_bld.setPositiveButton(getLocalizeString("Ok","Ok"), null);
                    alt_bld.show();

                    return true;
                }


                Gson gson = new GsonBuilder().create();
                Intent intent=new Intent();
                intent.putExtra("CONTACT_DOCUMENTS", gson.toJson(identitiesDocuments, IdentitiesDocuments.class));
                setResult(Activity.RESULT_OK, intent);
                finish();



            break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Both handled actions break out to here and report the item as consumed.
        return true;
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
    /**
     * Builds each page's fragment from the matching document in identitiesDocuments at the moment
     * the pager asks for it.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {

        public SectionsPagerAdapter (FragmentManager fm)
        {
            super (fm);
        }

        @Override
        public Fragment getItem (int position)
        {
            Fragment fragment=null;
            switch (position)
            {
                case 0:
                    fragment= DocumentDetailsFragment. newInstance (identitiesDocuments.getPassport());
                    Util.LogE("Pos",""+position);
                break;
                case 1:
                    fragment= DocumentDetailsFragment. newInstance (identitiesDocuments.getNationId());
                    Util.LogE("Pos",""+position);
                break;
                case 2:
                    fragment= DocumentDetailsFragment. newInstance (identitiesDocuments.getDrivingLicense());
                    Util.LogE("Pos",""+position);
                    break;

                    // getCount returns 3, so the pager never asks for another position; any other
                    // index still gets the passport.
                    default:

                        fragment= DocumentDetailsFragment. newInstance (identitiesDocuments.getPassport());

            }

            return fragment;
        }

        @Override
        public int getCount ()
        {
            return 3;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position)
            {
                case 0:
                    title=getLocalizeString("Passport","Passport");
                        break;
                case 1:
                    title=getLocalizeString("NationalId","National ID");
                        break;
                case 2:
                    title=getLocalizeString("DrivingLicense","Driving License");
                        break;
                default:
                    // Only for positions outside 0 to 2, which the pager never requests.
                    title = DocumentTabsActivity.this.getString (R.string.app_name);
            }
            return title;
        }
        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            return PagerAdapter.POSITION_NONE;
        }
    }
    @Override
    public void onClick(View v)
    {
        // When every permission is already held, the camera starts at once. Otherwise
        // onRequestPermissionsResult starts it after the user answers.
        if(v.getId()== R.id.camera_img)
        {
            if(RequestPermission())
                mCurrentPhotoPath =Util.dispatchTakePictureIntent(this, PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera is ignored. Every cropper result reaches handleCrop, which
        // shows the cropper's error.
        if (resultCode == RESULT_OK || requestCode == Crop.REQUEST_CROP)
        {

            // A result with this code comes from the camera app, since the code doubles as the
            // camera request code.
            if (requestCode == PERMISSION_REQUEST_CODE)
            {
                beginCrop(mCurrentPhotoPath);
            }
            else if (requestCode == Crop.REQUEST_CROP)
            {
                handleCrop(resultCode, data);
            }
        }
    }
    /**
     * Scaling runs on a new thread so the main thread stays free; the progress dialog is shown
     * first and closed by the posted runnable.
     */
    private void beginCrop(final String imagePath)
    {
        try
        {
            mProgress.show();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {

                    // The photo is scaled to fit within 800 by 800 pixels before being saved and
                    // cropped. A photo that cannot be read or saved gives a null src.
                    final Bitmap bitmap = Util.getScaledBitmap(800,800,imagePath);


                  // saveScaledBitmap stores the scaled image and returns the Uri that the cropper
                  // reads from.
                  final Uri src= bitmap!=null ? Util.saveScaledBitmap(bitmap,imagePath) : null;
                    // Once the scaled copy is saved, the bitmap is no longer needed, so its memory
                    // is freed before the garbage collector is asked to run.
                    if(bitmap!=null)
                        bitmap.recycle();
                    System.gc();


                    // mUiHandler was created on the main thread in onCreate, so dismissing the
                    // dialog and starting the cropper run there, unless the screen was left
                    // meanwhile.
                    mUiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(isFinishing() || isDestroyed())
                                return;

                            try {
                                mProgress.dismiss();

                                if(src==null)
                                {
                                    Toast.makeText(DocumentTabsActivity.this, getLocalizeString("ImageError","Error in image"), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The crop output goes to the original photo path, so the cropped
                                // image replaces the camera's file.
                                Uri out=Uri.fromFile(new File(imagePath));

                                Crop.of(src,out).start(DocumentTabsActivity.this);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });


                }}).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void handleCrop(int resultCode, Intent result)
    {
        if (resultCode == RESULT_OK)
        {
            Uri croppedUri = Crop.getOutput (result);
            String cropedImagePtah = croppedUri.getPath();
            // Creates the mCC folder under external storage if absent; mkdirs returns false when
            // it already exists, and that result is ignored.
            File mCC = new File(Environment.getExternalStorageDirectory()+"/mCC");
            mCC.mkdirs();
            // The image goes to whichever tab is current when the cropper returns; the kept-alive
            // fragment for that position is fetched through the adapter.
            DocumentDetailsFragment documentDetailsFragment = (DocumentDetailsFragment) mSectionsPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());

            if(documentDetailsFragment!=null)
            documentDetailsFragment.addImageInGrid("file://"+cropedImagePtah);
        }
        else if (resultCode == Crop.RESULT_ERROR)
        {
            Toast.makeText (this, Crop.getError (result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    ///// For  permission checking
    private boolean RequestPermission()
    {
        // Android Marshmallow Permission,

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, permissions are granted at install time, so no runtime check is
            // needed.
            return true;
        }


        int cameraPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        int permissionResultStorage = ContextCompat.checkSelfPermission(DocumentTabsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);


        // Above Q, write access is treated as granted without asking; at Q and below, it is
        // checked like the others.
        int permissionWriteResult = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(DocumentTabsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List <String> listPermissionsNeeded = new ArrayList <String>();

        if (cameraPermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (permissionResultStorage != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionWriteResult != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        if (!listPermissionsNeeded.isEmpty())
        {
            // Returning false stops onClick from launching the camera; the answer arrives in
            // onRequestPermissionsResult, which launches it instead.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE)
        {

            // Permissions that were not requested because they were already held keep these
            // granted defaults. The loop below overwrites only those the user just answered.
            Map<String, Integer> perms = new HashMap<String, Integer>();

            // Initial
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // Fill with results

            if (grantResults.length > 0)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    perms.put(permissions[i], grantResults[i]);
                }

                // At Q and above, write access is not required; below Q, it must be granted.
                // READ_EXTERNAL_STORAGE is not consulted here. For example, on API 28 with camera
                // granted and write denied, the permission error toast is shown.
                boolean storageAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && storageAllowed)
                {
                    mCurrentPhotoPath=Util.dispatchTakePictureIntent(this, PERMISSION_REQUEST_CODE);
                }
                else {
                    Toast.makeText(this, AppUtils.getLocalizeString(this, "PermissionError", "Some permissions are not granted"), Toast.LENGTH_LONG).show();

                    // Permission Denied
                }
            }
            else
            {
                // An empty result array means the request was interrupted without an answer, so
                // the user is pointed to settings instead.
                Toast.makeText(this, AppUtils.getLocalizeString(this, "PermissionsEnableMsg", "Go to settings and enable permissions"), Toast.LENGTH_LONG).show();


            }


        }

    }
    /**
     * The back key is swallowed without calling super, so the screen closes only through home or
     * done, both of which validate and return a result.
     */
    @Override
    public void onBackPressed()
    {
    }
}
