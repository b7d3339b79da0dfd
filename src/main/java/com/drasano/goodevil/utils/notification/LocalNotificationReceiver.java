/*
 * Turns an alarm broadcast into a visible notification. onReceive stores the Context and pulls the
 * title, message and tag extras. sendNotification then builds an expandable text notification
 * whose tap opens AppActivity with the message, the tag and a flag marking it as local.
 */
package com.drasano.goodevil.utils.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drasano.goodevil.AppActivity;
import com.drasano.goodevil.R;

import java.util.Date;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "LocalNotificationReceiver";
    private NotificationManager mNotificationManager;

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // sendNotification reads this field, so it must be set before that call.
        mContext = context;

        final Bundle extras = intent.getExtras();
        String title = extras.getString("title");
        String msg = extras.getString("message");
        String tag = extras.getString("tag");

        sendNotification(title, msg, tag);
    }

    private void sendNotification(String title, String msg, String tag)
    {
        // A null message posts nothing.
        if(msg == null)
        {
            Log.d(LOG_TAG, "local notification empty message");
            return;
        }

        Log.i(LOG_TAG, "local notification create dialog");   
        final ApplicationInfo info = mContext.getApplicationInfo();
        mNotificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mContext, AppActivity.class);
        intent.putExtra("localNotification", msg);
        intent.putExtra("notification-local", true);
        intent.putExtra("notification-tag", tag);
        
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.bigText(msg); 
        // The app's launcher icon is decoded and scaled to the platform's large-icon size;
        // getDimension returns pixels, truncated here to int.
        Bitmap largeicon = BitmapFactory.decodeResource(mContext.getResources(), info.icon);
        int height = (int) mContext.getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) mContext.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(mContext)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.notification_icon)
                .setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false))
                .setColor(0x391E65)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(notiStyle);

        // Request code 0 and an intent that differs only in extras give every notification from
        // this path the same PendingIntent, and FLAG_UPDATE_CURRENT gives it the newest extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Date date = new Date();
        // The id is the millisecond clock cut to its low 32 bits, so successive posts get new ids,
        // while two in the same millisecond share one and the later replaces the earlier.
        mNotificationManager.notify((int) date.getTime(), mBuilder.build());
    }
}
