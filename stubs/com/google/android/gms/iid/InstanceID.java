package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small replacement for the Instance ID client (play-services-iid is not served): it issues a
 * token for this app instance and a sender, and keeps it in the app's preferences so that the
 * same token comes back until it changes.
 */
public class InstanceID
{
    private final SharedPreferences mPrefs;

    private InstanceID(Context context)
    {
        mPrefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope)
    {
        final String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null)
        {
            token = UUID.randomUUID().toString();
            mPrefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
