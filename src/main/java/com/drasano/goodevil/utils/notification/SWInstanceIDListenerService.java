/*
 * Reacts to an instance ID token refresh by starting SWRegistrationIntentService, leaving any
 * registration work to that service.
 */
package com.drasano.goodevil.utils.notification;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SWInstanceIDListenerService extends InstanceIDListenerService
{
    private static final String TAG = "SWInstanceIDLS";

    @Override
    public void onTokenRefresh()
    {
        // Start the registration service when the token is refreshed.
        Intent intent = new Intent(this, SWRegistrationIntentService.class);
        startService(intent);
    }
}
