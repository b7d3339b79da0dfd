/*
 * Starts the engine's activity, then builds the IAPHelper and four other helpers, each given this
 * activity, and starts the push registration service. Each activity result goes to the IAPHelper
 * first.
 */
package com.drasano.goodevil;

import android.content.Intent;
import android.os.Bundle;

import com.drasano.goodevil.helper.IAPHelper;
import com.drasano.goodevil.utils.DeviceUtil;
import com.drasano.goodevil.utils.GeneralUtil;
import com.drasano.goodevil.utils.networking.NetworkMonitor;
import com.drasano.goodevil.utils.notification.LocalNotificationHelper;
import com.drasano.goodevil.utils.notification.SWRegistrationIntentService;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start. Creates the helpers that native code fetches through their getInstance().
 */
public class AppActivity extends Cocos2dxActivity
{
    private IAPHelper mIAPHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only this helper is kept in a field, because onActivityResult needs it.
        mIAPHelper = new IAPHelper(this);
        new DeviceUtil(this);
        new GeneralUtil(this);
        new NetworkMonitor(this);
        new LocalNotificationHelper(this);

        // Started after DeviceUtil is built, since the service hands its token to
        // DeviceUtil.getInstance().
        startService(new Intent(this, SWRegistrationIntentService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The engine's own handling runs only when the IAPHelper returns false.
        if (!mIAPHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
