/*
 * Gathers device details for callers: an identifier, the timezone offset, build model, device and
 * maker strings, a vibration, and a stored push token. The Context constructor keeps the context
 * as a static Activity and makes the new object the one getInstance returns. doVibrate, getADID
 * and getUDID read that static context, so the Context constructor has to run before them. getADID
 * starts a background advertising ID lookup and does not wait for it; when the field is still
 * empty it returns getUDID instead.
 */
package com.drasano.goodevil.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DeviceUtil
{
    private static final String LOG_TAG      = "DeviceUtil";
    /**
     * Static, so every instance shares the context set by the most recent Context constructor.
     */
    private static Activity     mContext     = null;
    private static DeviceUtil   mAdapter     = null;
    
    /**
     * Volatile because the lookup thread in getADID writes it while the calling thread reads it.
     */
    private volatile String     _adid    = "";
    private String              _gcmToken    = "";

    public DeviceUtil() { }
    
    public DeviceUtil(Context context)
    {
        mContext = (Activity)context;
        mAdapter = this;

        Log.v(LOG_TAG, "Construct DeviceUtil");
    }
    
    /**
     * Returns null until the Context constructor has run; the no-argument constructor does not
     * register itself.
     */
    public static Object getInstance()
    {
        return mAdapter;
    }
    
    public void doVibrate()
    {
        // Get instance of Vibrator from current Context
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
         
        // Duration in milliseconds, so half a second.
        vibrator.vibrate(500);
    }
    
    public String getADID()
    {
        Thread thr = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.v(LOG_TAG, "get ADID");
                    
                    // When any of the caught exceptions is thrown, _adid keeps its previous value.
                    // An IOException is dropped without even a stack trace.
                    _adid = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    e.printStackTrace();
                }
            }
        });
        
        thr.start();
        
        // This check runs right after start(). It sees only what the thread has written so far,
        // which may be a value from an earlier call, so the first call often falls back to the
        // UDID.
        if(_adid == null || _adid.isEmpty())
        {
            Log.w(LOG_TAG, "Can't get ADID, use UDID instead");
            return getUDID();
        }
        
        return _adid;
    }
    
    public String getUDID()
    {
        Log.v(LOG_TAG, "get UDID");

        String udid = Settings.System.getString(mContext.getContentResolver(), Settings.System.ANDROID_ID);
        
        // fall back to the device id when android_id has the known broken value
        if(udid.equals("9774d56d682e549c"))
        {
            TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            udid = tm.getDeviceId();
        }
        
        return udid;
    }
    
    public int getTimezoneOffset()
    {
        Log.v(LOG_TAG, "getTimezoneOffset");

        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        // Raw offset ignores daylight saving and is in milliseconds; UTC+9 gives 32400000 / 1000 =
        // 32400 seconds.
        return timeZone.getRawOffset()/1000;
    }
    
    public String getDeviceName()
    {
        String deviceName = Build.MODEL;
        Log.v(LOG_TAG, "deviceName: " + deviceName);
        
        return deviceName;
    }
    
    public String getDeviceType()
    {
        String deviceType = Build.DEVICE;
        Log.v(LOG_TAG, "deviceType: " + deviceType);
        
        return deviceType;
    }
    
    public String getDeviceManufacturer()
    {
        String deviceManufacturer = Build.MANUFACTURER;
        Log.v(LOG_TAG, "deviceManufacturer: " + deviceManufacturer);
        return deviceManufacturer;
    }
    
    public String getGCMToken()
    {
        // Empty string until setGCMToken is called.
        return _gcmToken;
    }
    
    public void setGCMToken(String token)
    {
        _gcmToken = token;
    }
    
}
