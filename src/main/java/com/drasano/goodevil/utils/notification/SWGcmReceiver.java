/*
 * Turns incoming GCM messages into system notifications. onReceive skips send-error and deleted
 * messages. For the rest, a non-empty image_url extra starts a background task that downloads the
 * image and posts a big-picture notification; otherwise a big-text notification is posted at once.
 * Both paths build a tap intent to AppActivity carrying the message and tag, use the app icon
 * scaled to the large-icon size, and use the current time cast to int as the notification id. The
 * result code is set to RESULT_OK in every case.
 */
package com.drasano.goodevil.utils.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drasano.goodevil.AppActivity;
import com.drasano.goodevil.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class SWGcmReceiver extends GcmReceiver
{
    private static final String LOG_TAG = "SWGcmReceiver";
    private NotificationManager mNotificationManager;
    /**
     * Holds the context from the latest onReceive because sendNotification takes no context
     * parameter.
     */
    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;

        String messageType = gcm.getMessageType(intent);

        // A message with no special type, where getMessageType returns null, also passes this test
        // and is shown.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        {
            boolean isStyle = false;
            final Bundle extras = intent.getExtras();

            for (String key : intent.getExtras().keySet())
            {
                // Every extra is logged through getString, so a value that is not a String logs as
                // null.
                Log.d(LOG_TAG, key + " is a key in the bundle:  " + extras.getString(key) );

                if(key.equals("image_url") && !extras.getString("image_url").isEmpty())
                {
                    isStyle = true;
                }
            }

            if (isStyle)
            {
                sendPictureStyleNotification(extras, context);
            }
            else
            {
                // A missing body gives null here, and sendNotification then posts nothing.
                sendNotification(extras.getString("gcm.notification.body"), extras.getString("tag"));
            }
        }
        setResultCode(Activity.RESULT_OK);
    }

    private void sendNotification(String msg, String tag)
    {
        // Only this text path drops a null message; the picture path posts regardless.
        if(msg == null)
        {
            Log.d(LOG_TAG, "remote notification empty message");
            return;
        }

        Log.i(LOG_TAG, "Remote notifyService create dialog");   
        final ApplicationInfo info = ctx.getApplicationInfo();
        mNotificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(ctx, AppActivity.class);
        intent.putExtra("remoteNotification", msg);
        intent.putExtra("notification-local", false);
        intent.putExtra("notification-tag", tag);
        
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.bigText(msg); 
        // The large icon is the launcher icon from ApplicationInfo, scaled without filtering to
        // the platform's large-icon dimensions.
        Bitmap largeicon = BitmapFactory.decodeResource(ctx.getResources(), info.icon);
        int height = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(ctx)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.notification_icon)
                .setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false))
                .setColor(0x391E65)
                .setContentTitle(ctx.getPackageManager().getApplicationLabel(info))
                .setContentText(msg)
                .setStyle(notiStyle);

        // Request code 0 and the same target activity make every notification share one
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras, so tapping any
        // notification delivers the latest message and tag.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                ctx,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Date date = new Date();
        // The cast keeps the low 32 bits of the millisecond time, so each post gets its own id;
        // two posts in the same millisecond would replace each other.
        mNotificationManager.notify((int) date.getTime(), mBuilder.build());

    }

    private void sendPictureStyleNotification(Bundle response, Context context)
    {
        new generatePictureStyleNotification(context, response.getString("gcm.notification.body"), response.getString("image_url"), response.getString("tag")).execute();
    }


    /**
     * An inner class, so onPostExecute can assign the outer receiver's mNotificationManager field.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap>
    {
        private Context mContext;
        private String message, imageUrl, tag;

        public generatePictureStyleNotification(Context context, String message, String imageUrl, String tag)
        {
            super();
            this.mContext = context;
            this.message = message;
            this.imageUrl = imageUrl;
            this.tag = tag;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL(this.imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream in = connection.getInputStream();
                // decodeStream also returns null when the downloaded bytes are not a decodable
                // image.
                return BitmapFactory.decodeStream(in);

            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // closes the input stream too
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            Log.i(LOG_TAG, "Remote notifyService create dialog");   
            final ApplicationInfo info = mContext.getApplicationInfo();
            mNotificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap largeicon = BitmapFactory.decodeResource(mContext.getResources(), info.icon);
            int height = (int) mContext.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) mContext.getResources().getDimension(android.R.dimen.notification_large_icon_width);
            Intent intent = new Intent(mContext, AppActivity.class);
            // Unlike the text path, the message is not checked here, so a null body leaves the
            // content text empty.
            intent.putExtra("remoteNotification", this.message);
            intent.putExtra("notification-local", false);
            intent.putExtra("notification-tag", tag);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false))
                        .setColor(0x391E65)
                        .setContentTitle(mContext.getPackageManager().getApplicationLabel(info))
                        .setContentText(this.message)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(result));



            mBuilder.setContentIntent(resultPendingIntent);
            Date date = new Date();
            // The id is made the same way as in sendNotification, so picture and text
            // notifications never replace each other unless posted in the same millisecond.
            mNotificationManager.notify((int) date.getTime(), mBuilder.build());
        }
    }
}
