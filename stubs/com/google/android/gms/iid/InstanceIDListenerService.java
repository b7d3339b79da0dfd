package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Small replacement for the Instance ID client's listener (play-services-iid is not served): a
 * start with the token-refresh action calls onTokenRefresh.
 */
public class InstanceIDListenerService extends Service
{
    public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
        {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
