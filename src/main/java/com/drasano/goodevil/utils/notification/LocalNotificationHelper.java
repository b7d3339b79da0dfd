/*
 * Schedules delayed notification broadcasts to LocalNotificationReceiver through AlarmManager and
 * records their tags in the "notification_array" preferences so they can be cancelled later.
 * scheduleNotification sets the tag as the intent action, sets a one-shot alarm and appends the
 * tag to the stored list. clearAllLocalNotification rebuilds an intent with the same action for
 * each stored tag, cancels its alarm, then wipes the preferences. Both methods use the static
 * context, so the Context constructor must run first.
 */
package com.drasano.goodevil.utils.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

public class LocalNotificationHelper
{
    private static final String LOG_TAG = "LocalNotificationHelper";

    private static Activity mContext    = null;
    private static LocalNotificationHelper mAdapter    = null;
    
    /**
     * The value stored in preferences is what both methods read; this field only mirrors it.
     */
    static private int notificationSize_ = 0;

    
    public LocalNotificationHelper(Context context)
    {
        mContext = (Activity)context;
        mAdapter = this;

        Log.v(LOG_TAG, "Construct LocalNotificationHelper");
    }
    
    public static Object getInstance()
    {
        return mAdapter;
    }
    
    public void scheduleNotification(int timeInSecFromNow, String msg, String tag)
    {
        final ApplicationInfo info = mContext.getApplicationInfo();
        final Intent broadcastIntent = new Intent(mContext, LocalNotificationReceiver.class);

        //add info into intent
        final PackageManager pm = mContext.getPackageManager();
        broadcastIntent.putExtra("title", pm.getApplicationLabel(info));
        broadcastIntent.putExtra("message", msg);
        broadcastIntent.putExtra("tag", tag);
        // The action is what tells PendingIntents apart here. A second call with the same tag
        // returns the same PendingIntent, so its alarm replaces the earlier one and the extras are
        // updated.
        broadcastIntent.setAction(tag);
        
        final PendingIntent pendingBroadcastIntent = PendingIntent.getBroadcast(mContext, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; 60 seconds gives now +
        // 60000 ms. The product is int arithmetic, so delays above 2147483 seconds wrap around.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime()+(1000*timeInSecFromNow), pendingBroadcastIntent);
        
        Log.v(LOG_TAG, "local notification scheduled " + timeInSecFromNow);
        
        // Each call appends a slot after the stored size, also across process restarts: after
        // three calls the size is 3 with ids 0 to 2. Duplicate tags take separate slots.
        SharedPreferences prefs = mContext.getSharedPreferences("notification_array", Context.MODE_PRIVATE);
        notificationSize_ = prefs.getInt("notification_size", 0) + 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("notification_size", notificationSize_);
        edit.putString("notification_id_" + (notificationSize_ - 1), tag);
        edit.commit();
    }
    
    public void clearAllLocalNotification()
    {
        Log.v(LOG_TAG, "clear local notifications");
        
        SharedPreferences prefs = mContext.getSharedPreferences("notification_array", Context.MODE_PRIVATE);
        int size = prefs.getInt("notification_size", 0);
        
        for (int i = 0; i < size; i++)
        {
            String tag = prefs.getString("notification_id_" + i, "");
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent broadcastIntent = new Intent(mContext, LocalNotificationReceiver.class);
            broadcastIntent.setAction(tag);
            // Cancel matching ignores extras, so the component plus the stored action is enough to
            // find the scheduled alarm.
            PendingIntent pendingBroadcastIntent = PendingIntent.getBroadcast(mContext, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            try
            {
                am.cancel(pendingBroadcastIntent);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "AlarmManager cancel failed. " + e.toString());   
            }

        }
        
        notificationSize_ = 0;
        SharedPreferences.Editor edit = prefs.edit();
        // Removes the size and every stored tag, so the next schedule starts again at id 0.
        edit.clear();
        edit.commit();
    }
}
