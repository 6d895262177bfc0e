/*
 * Shows attached document images in a grid and, unless read-only, lets the user add camera photos
 * or delete images, then hands the list back to the caller as JSON. The list arrives as a JSON
 * extra or from saved state and is the same object the grid adapter displays, so each add or
 * remove is followed by a notify. Adding a photo runs a permission check, a camera capture to
 * mCurrentPhotoPath, scaling on a worker thread, a crop, and finally addImageInGrid. Back, home
 * and done all end in sendBackResult.
 */
package com.talsatix.crs.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.callalix.mcc.Activities.GalleryViewActivity;
import com.callalix.mcc.Models.DocumentImage;
import com.callalix.mcc.Network.ActivityLifeCycle;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.soundcloud.android.crop.Crop;
import com.talsatix.crs.Adapters.DocumentImageAdapter;
import com.talsatix.crs.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Not null once onCreate finishes; the adapter holds this same list, and it is serialized with
     * typeOfList for saved state and for the result.
     */
    ArrayList<DocumentImage> attachmentImages;
    int currentPage;
    DocumentImageAdapter documentImageAdapter;
    GridLayoutManager gridLayoutManager;
    Gson gson;
    ImageView imageCam;
    /**
     * When true, the camera is hidden, the done menu is not inflated, the adapter is told to be
     * read-only, and the gallery is given server URLs instead of local ones.
     */
    boolean isReadOnly;
    /**
     * Localized strings keyed by name; may be null, which getLocalizeString handles by falling
     * back to defaults.
     */
    HashMap<String, String> languageTexts;
    /**
     * Path the camera app writes its photo to; kept in saved state so the camera result can still
     * find the file after the activity is recreated.
     */
    String mCurrentPhotoPath;
    private ProgressDialog mProgress;
    /**
     * Created on the main thread in onCreate, so runnables posted from the scaling thread run on
     * the UI thread.
     */
    private Handler mUiHandler;
    private ActivityLifeCycle activityLifeCycle;
    RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Generic list type Gson needs to read and write ArrayList<DocumentImage>; it must be set
     * before any fromJson call.
     */
    Type typeOfList;
    /**
     * Both the permission request code and the camera request code, so onActivityResult and
     * onRequestPermissionsResult each check it.
     */
    public final int PERMISSION_REQUEST_CODE = 111;
    static final int REQUEST_TAKE_PHOTO = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The RTL direction is forced before super.onCreate so it applies before the layout is
        // inflated.
        if (AppUtils.isRTLLanguageSelected(this)) {
            AppUtils.forceRTLIfSupported(this);
        }
        super.onCreate(savedInstanceState);
        // A new callback is registered on the Application each time onCreate runs, including after
        // recreation, and onDestroy unregisters it again.
        activityLifeCycle = new ActivityLifeCycle();
        getApplication().registerActivityLifecycleCallbacks(activityLifeCycle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.attachment_activity);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        imageCam = findViewById(R.id.camera_img);
        imageCam.setOnClickListener(this);
        setSupportActionBar(toolbar);
        if (AppUtils.isRTLLanguageSelected(this)) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        gson = new GsonBuilder().create();
        // Strings are loaded before the first getLocalizeString call; otherwise every lookup
        // returns its default.
        loadLanguageText();
        setTitle(getLocalizeString("AttachDocuments", "Attach Documents"));
        typeOfList = new TypeToken<ArrayList<DocumentImage>>() {
        }.getType();
        // Saved state takes precedence over the launching intent, so edits made before a rotation
        // are not replaced by the original extra.
        if (savedInstanceState != null) {
            isReadOnly = savedInstanceState.getBoolean("IsReadOnly", false);
            mCurrentPhotoPath = savedInstanceState.getString("PATH");
            String json = savedInstanceState.getString("ATTACHMENTS");
            attachmentImages = gson.fromJson(json, typeOfList);
            Util.LogE("Onsave json", ": " + json);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            String json = getIntent().getStringExtra("ATTACHMENTS");
            String title = getIntent().getStringExtra("TITLE");
            isReadOnly = getIntent().getBooleanExtra("IsReadOnly", false);
            // A non-empty TITLE extra replaces the localized default title set above.
            if (title != null && title.length() > 0) {
                setTitle(title);
            }
            Util.LogE("Oncreate json", ": " + json);
            attachmentImages = gson.fromJson(getIntent().getStringExtra("ATTACHMENTS"), typeOfList);
        }
        // Gson returns null for a missing extra, so an absent or empty list becomes an empty one.
        if (attachmentImages == null) {
            attachmentImages = new ArrayList<>();
        }
        setupAdapter();
        mUiHandler = new Handler();
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getLocalizeString("Processing", "Processing..."));
        currentPage = 0;
        if (isReadOnly) {
            // INVISIBLE, so the camera keeps its space in the layout.
            imageCam.setVisibility(View.INVISIBLE);
        } else {
            imageCam.setVisibility(View.VISIBLE);
        }
    }

    private void setupAdapter() {
        // Three images per row.
        gridLayoutManager = new GridLayoutManager(this, 3);
        documentImageAdapter = new DocumentImageAdapter(this, this, attachmentImages);
        documentImageAdapter.setReadOnly(isReadOnly);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(documentImageAdapter);
    }

    /**
     * The path is stored as the image URL; getImages later reads it back for the gallery.
     */
    public void addImageInGrid(String path) {
        DocumentImage documentImage = new DocumentImage();
        documentImage.setUrl(path);
        attachmentImages.add(documentImage);
        documentImageAdapter.notifyDataSetChanged();
    }

    public void loadLanguageText() {
        languageTexts = AppUtils.getLanguageStrings(this);
    }

    /**
     * Returns defaultValue when the table is missing or has no entry; e.g. ("Processing",
     * "Processing...") yields "Processing..." if that key is absent.
     */
    public String getLocalizeString(String key, String defaultValue) {
        return (languageTexts == null || languageTexts.get(key) == null) ? defaultValue : languageTexts.get(key);
    }

    @Override
    protected void onDestroy() {
        // A photo still being scaled leaves the dialog showing; it must not outlive the window.
        mProgress.dismiss();
        getApplication().unregisterActivityLifecycleCallbacks(activityLifeCycle);
        super.onDestroy();
    }

    /**
     * Stores the photo path, the list as JSON and the read-only flag, which onCreate reads back
     * under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("PATH", mCurrentPhotoPath);
        savedInstanceState.putString("ATTACHMENTS", gson.toJson(attachmentImages, typeOfList));
        savedInstanceState.putBoolean("IsReadOnly", isReadOnly);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the photo path a second time, as onCreate already does.
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentPhotoPath = savedInstanceState.getString("PATH");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without the done item, read-only users leave through home or back, which still return
        // the list.
        if (!isReadOnly) {
            getMenuInflater().inflate(R.menu.done_all, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and done share the result path; any other item goes to the default handling.
        if (id != android.R.id.home && id != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        sendBackResult();
        return true;
    }

    private void sendBackResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ATTACHMENTS", gson.toJson(attachmentImages, typeOfList));
        // RESULT_OK is sent even when nothing changed, and back press goes through the
        // same path.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        sendBackResult();
    }

    @Override
    public void onClick(final View v) {
        // Views other than the camera are grid cells whose tag holds either an Integer position
        // (image) or the DocumentImage itself (remove).
        int id = v.getId();
        if (id != R.id.camera_img) {
            if (id == R.id.image) {
                Intent intent = new Intent(this, GalleryViewActivity.class);
                // The gallery is always opened read-only; the list shown depends on whether the
                // images are local paths or server URLs.
                intent.putExtra("Title", "Attachment");
                if (isReadOnly) {
                    intent.putStringArrayListExtra("Images", getServerImages());
                    intent.putExtra("IsServerImage", isReadOnly);
                } else {
                    intent.putStringArrayListExtra("Images", getImages());
                }
                intent.putExtra("Index", (Integer) v.getTag());
                intent.putExtra("documentIndex", -1);
                intent.putExtra("isReadOnly", true);
                startActivity(intent);
            } else if (id == R.id.remove) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(getLocalizeString("DeleteImage", "Delete Image"));
                dlg.setMessage(getLocalizeString("RemoveImgMsg", "Are you sure you want to delete this image?"));
                dlg.setPositiveButton(getLocalizeString("Delete", "Delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is read only when the user confirms, and the matching entry is
                        // removed from the shared list.
                        DocumentImage document = (DocumentImage) v.getTag();
                        attachmentImages.remove(document);
                        documentImageAdapter.notifyDataSetChanged();
                    }
                });
                dlg.setNegativeButton(getLocalizeString("No", "No"), null);
                dlg.show();
            }
        } else if (RequestPermission()) {
            mCurrentPhotoPath = Util.dispatchTakePictureIntent(this, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Local URLs in list order, so the Integer tag of a tapped cell indexes straight into this
     * list.
     */
    private ArrayList<String> getImages() {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < attachmentImages.size(); i++) {
            images.add(attachmentImages.get(i).getUrl());
        }
        return images;
    }

    /**
     * Server image URLs in list order, used for read-only lists.
     */
    private ArrayList<String> getServerImages() {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < attachmentImages.size(); i++) {
            images.add(attachmentImages.get(i).getImageURL());
        }
        return images;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera is handled only on RESULT_OK; every crop result goes to handleCrop, which
        // shows the crop error. A cancelled camera or crop leaves the list unchanged.
        if (resultCode == RESULT_OK || requestCode == Crop.REQUEST_CROP) {
            // The camera was launched with PERMISSION_REQUEST_CODE, so that code marks a finished
            // photo, which is then scaled and cropped.
            if (requestCode == PERMISSION_REQUEST_CODE) {
                beginCrop(mCurrentPhotoPath);
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCrop(resultCode, data);
            }
        }
    }

    /**
     * Needs a readable file at imagePath; mCurrentPhotoPath must still hold the camera's output
     * path when this is called.
     */
    private void beginCrop(final String imagePath) {
        try {
            mProgress.show();
            // Scaling runs off the UI thread. The dialog is dismissed and crop started back on the
            // main thread through mUiHandler, unless the screen has been left meanwhile.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Scales to fit within 800 by 800 and writes back to the same path. Crop then
                    // reads outputUri and writes its result to that same file. A photo that cannot
                    // be read or saved gives a null outputUri.
                    Bitmap bitmap = Util.getScaledBitmap(800, 800, imagePath);
                    final Uri outputUri = bitmap != null ? Util.saveScaledBitmap(bitmap, imagePath) : null;
                    // Released right after saving to free the bitmap memory before the next step.
                    if (bitmap != null) bitmap.recycle();
                    System.gc();
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the dialog and the crop launch when the activity is going
                            // away, since both need a live window.
                            if (isFinishing() || isDestroyed()) return;
                            try {
                                mProgress.dismiss();
                                if (outputUri == null) {
                                    Toast.makeText(AttachmentActivity.this, getLocalizeString("ImageError", "Error in image"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Uri destinationUri = Uri.fromFile(new File(imagePath));
                                Crop.of(outputUri, destinationUri).start(AttachmentActivity.this);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a successful crop adds an image; a cancelled crop does nothing and a crop error shows
     * its message.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            uri.getPath();
            File imageFile = new File(Environment.getExternalStorageDirectory() + "/CRS");
            imageFile.mkdirs();
            addImageInGrid("file://" + uri.getPath());
            return;
        }
        if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the camera can start now; otherwise it requests the missing
     * permissions and returns false. Before Android M runtime permissions are not needed, and
     * above Q the write permission is treated as granted without asking.
     */
    private boolean RequestPermission() {
        int writePermissionCheck;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int readPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            writePermissionCheck = PackageManager.PERMISSION_GRANTED;
        } else {
            writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Only missing permissions are asked for; e.g. with storage granted but camera denied,
            // the request holds only CAMERA.
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (listPermissionsNeeded.isEmpty()) {
            return true;
        }
        requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Permissions not in this request default to granted, so only those just asked for
            // can fail. The read permission result is never checked.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            }
            // An empty result array, as when the request is interrupted, falls through to the
            // message telling the user to enable permissions in settings.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // From Q on, storage is not required to launch the camera here.
                boolean storageAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean camera = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (camera && storageAllowed) {
                    // Launches the camera directly, as onClick would have done had the permissions
                    // already been granted.
                    mCurrentPhotoPath = Util.dispatchTakePictureIntent(this, PERMISSION_REQUEST_CODE);
                    return;
                } else {
                    Toast.makeText(this, AppUtils.getLocalizeString(this, "PermissionError", "Some permissions are not granted"), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, AppUtils.getLocalizeString(this, "PermissionsEnableMsg", "Go to settings and enable permissions"), Toast.LENGTH_LONG).show();
        }
    }
}
