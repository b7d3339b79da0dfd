/*
 * Runs once per start, on the IntentService worker thread. It fetches an instance-ID token for the
 * sender id in strings.xml and passes it to the DeviceUtil instance. It records in default shared
 * preferences whether that worked. Whatever the outcome, it then broadcasts the completion intent
 * to this package only.
 */
package com.drasano.goodevil.utils.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.drasano.goodevil.R;
import com.drasano.goodevil.utils.DeviceUtil;

/**
 * Gets the push token for the sender id in strings.xml and hands it to DeviceUtil, where the game
 * reads it, then broadcasts REGISTRATION_COMPLETE.
 */
public class SWRegistrationIntentService extends IntentService
{
    private static final String TAG = "SWRegIntentService";

    public SWRegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try
        {
            // getToken blocks on the network, which is acceptable here because onHandleIntent runs
            // off the main thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "GCM Registration Token: " + token);

            // DeviceUtil exists once AppActivity has started.
            ((DeviceUtil) DeviceUtil.getInstance()).setGCMToken(token);
            // Set true only after setGCMToken returns; any exception on the way, including one
            // from the DeviceUtil call, sets it false instead.
            sharedPreferences.edit().putBoolean(SWNotificationPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(SWNotificationPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        Intent registrationComplete = new Intent(SWNotificationPreferences.REGISTRATION_COMPLETE);
        // setPackage keeps the completion broadcast inside this app.
        registrationComplete.setPackage(getPackageName());
        sendBroadcast(registrationComplete);
    }
}
