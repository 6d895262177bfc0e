/*
 * Uploads stored images whose sync status is 0 to Azure blob storage, running as a foreground
 * IntentService. onCreate creates the notification channel that startForeGround posts to from
 * onStartCommand, before the base class queues the intent for onHandleIntent on a worker thread.
 * syncImages fetches a shared-access token through a blocking web call and uploads each image.
 * When an upload reports a retryable failure, it fetches a new token and retries that image once.
 * A successful upload sets the image's status to 1 and deletes its local file.
 */
package com.callalix.mcc.Services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.callalix.mcc.Activities.FragmentMainActivity;
import com.callalix.mcc.DataBase.DatabaseManager;
import com.callalix.mcc.Models.AccessToken;
import com.callalix.mcc.Models.MarkImage;
import com.callalix.mcc.Network.WebResponse;
import com.callalix.mcc.Network.WebServiceFactory;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Util;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.talsatix.crs.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;

public class ImageSyncService extends IntentService {

    private static final String TAG = "ImageSyncService";

    public ImageSyncService() {
        super(ImageSyncService.class.getName());
        // Redelivery makes the system restart the service with the same intent if it is killed
        // mid-sync, so pending images are read again.
        setIntentRedelivery(true);
    }

    /**
     * The name argument is ignored, so the worker thread is always named after the class.
     */
    public ImageSyncService(String name) {
        super(ImageSyncService.class.getName());
        this.setIntentRedelivery(true);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeGround posts to it on Android O and later.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the base class hands the intent to onHandleIntent.
        startForeGround();

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Util.LogE("Service", "Started");

        // 0 = images not yet synced
        ArrayList<MarkImage> images = DatabaseManager.getInstance(getApplicationContext()).getImagesBySyncStatus(0);

        // No token is requested when nothing is pending.
        if (images != null && images.size() > 0)
        {
            syncImages(images);

        }

        Util.LogE("Service", "End");
    }

    private void syncImages(ArrayList<MarkImage> images)
    {
        // Retrofit call for BLOB storage authentication
        AccessToken accessToken = authenticateStorageAccess(AppUtils.getAuthToken(getApplicationContext()));

        if (accessToken != null && accessToken.getToken().length() > 0)
        {
            // For Each image get the Path and call uploadImage to Azure BLOB storage

            boolean isSuccess;

            for (int i = 0; i < images.size(); i++)
            {

                isSuccess = uploadImage(images.get(i), accessToken);

                // The new token also replaces the old one for the images that follow. The retry's
                // result is ignored, so an image that fails again stays at status 0 for a later
                // run.
                if (!isSuccess)
                {
                    // reauthenticate token and upload
                    accessToken = authenticateStorageAccess(AppUtils.getAuthToken(getApplicationContext()));
                    uploadImage(images.get(i), accessToken);
                }
            }



        }
        else
        {
            Util.LogE("Auth Error ", "Error in authenticating");
        }



    }

    /**
     * @return  true when success or permanent error
     *          false when the upload should be retried with a new token.
     */
    private boolean uploadImage(MarkImage image, AccessToken accessToken)
    {
        // False makes the caller reauthenticate; this covers a null token, a null base URL or a
        // null image.
        if (accessToken != null && accessToken.getBaseUrl() != null && image != null)
        {

            if (image.getGuid() == null)
            {
                // Without a GUID there is no blob name, so the image is skipped. Its status is not
                // updated, so later runs select it again.
                return true;
            }


            // The blob address is the base URL, a slash, the GUID and ".jpg", so base B and GUID G
            // give B/G.jpg.
            URI uri = URI.create(accessToken.getBaseUrl() + "/" + image.getGuid() + ".jpg");
            StorageCredentialsSharedAccessSignature creds = new StorageCredentialsSharedAccessSignature(accessToken.getToken());

            try
            {
                CloudBlockBlob blockBlob = new CloudBlockBlob(uri, creds);

                // A path of length 0 or 1 is not uploaded, yet the image is still marked as status
                // 1 below.
                if (image.getImagePath() != null && image.getImagePath().length() > 1)
                {
                    blockBlob.uploadFromFile(image.getImagePath());
                }


                Util.LogD(TAG, "Image uploaded: " + uri.getPath());

                // update status to complete
                DatabaseManager.getInstance(getApplicationContext()).updateImageStatusByID(image.getId(), 1);

                // delete image
                File file = new File(image.getImagePath());
                if (file.exists())
                {
                    file.delete();
                }

            } catch (StorageException e)
            {
                e.printStackTrace();

                // the token might have expired; the caller reauthenticates and retries once
                return false;

            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
                // the file is missing, so mark the image as done
                DatabaseManager.getInstance(getApplicationContext()).updateImageStatusByID(image.getId(), 1);

                return true;

            } catch (Exception e)
            {
                // Other failures are logged and fall through to return true, so no retry is made
                // for this image.
                Util.LogE(TAG, "Failed to upload image: " + e.getMessage());
                e.printStackTrace();
            }

            return true;

        }
        else
        {
            return false;
        }
    }


    private AccessToken authenticateStorageAccess(String authToken)
    {
        AccessToken token = null;
        WebResponse<AccessToken> response = null;
        try {
            // A blocking execute is possible because onHandleIntent runs off the main thread. Any
            // exception, including one from a null body, leaves the returned token null.
            response = WebServiceFactory.getInstance().getStorageAccessToken(authToken).execute().body();
            token = response.getResult();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return token;
    }


    private void startForeGround()
    {
        // The channel id must match the one registered in createNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_001");

        builder.setSmallIcon(R.drawable.ic_stat_ac_unit);
        builder.setContentText("Syncing Images...");
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(this, FragmentMainActivity.class);
        // Tapping the notification opens FragmentMainActivity. FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent with request code 1 and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Notification id 1101 is fixed, so each later start replaces the same notification.
        startForeground(1101, builder.build());

    }


    private void createNotificationChannel()
    {

        // Notification channels exist only from API 26; older versions run without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {

            CharSequence name = "DataSyncing";
            String description = "Image syncing";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("channel_001", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }


    }

}
