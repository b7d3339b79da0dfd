package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;

/**
 * Small replacement for the GCM client's receiver base class (play-services-gcm is not served).
 * The app's receiver handles every message itself.
 */
public abstract class GcmReceiver extends BroadcastReceiver
{
}
