package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Small replacement for the GCM client's entry point (play-services-gcm is not served): it reads
 * the type that a push intent carries.
 */
public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging mInstance = null;

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new GoogleCloudMessaging();
        }
        return mInstance;
    }

    /** The intent's message_type, or null for a plain message. */
    public String getMessageType(Intent intent)
    {
        return intent.getStringExtra("message_type");
    }
}
