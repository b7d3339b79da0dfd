/*
 * Wraps app-level helpers behind the same static-instance pattern: the Activity constructor stores
 * the Activity and the object, and getInstance returns it. Encryption and decryption delegate to a
 * fresh CryptoUtils per call and turn any exception into an empty string. The version getters read
 * the package's own PackageInfo, with "unknown" as fallback, and quitGame ends the process.
 */
package com.drasano.goodevil.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class GeneralUtil
{
    private static final String LOG_TAG = "GeneralUtil";

    private static Activity mContext    = null;
    private static GeneralUtil mAdapter    = null;
    
    /**
     * Public mutable flags; no code in this class reads or writes them.
     */
    public static boolean isFirstLaunch = false;
    public static boolean isLaunch = false;
    
    private String _adid = "";
    
    public GeneralUtil() { }

    public GeneralUtil(Context context)
    {
        mContext = (Activity)context;
        mAdapter = this;

        Log.v(LOG_TAG, "Construct GeneralUtil");
    }
    
    public static Object getInstance()
    {
        return mAdapter;
    }
    
    /**
     * An empty result means either a failed encryption or an empty ciphertext, since exceptions
     * are logged and not rethrown.
     */
    public String encrypt(String text, String key)
    {
        String message = "";
        try
        {
            final CryptoUtils cryptoUtils = new CryptoUtils();
            message = cryptoUtils.encrypt(text, key);
            Log.v(LOG_TAG, "encrypted text:\t" + message);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "unable to encrypt, ex: " + ex.getMessage());
        }
        
        return message;
    }
    
    public String decrypt(String text, String key)
    {
        String message = "";
        try
        {
            final CryptoUtils cryptoUtils = new CryptoUtils();
            message = cryptoUtils.decrypt(text, key);
            // Logs the input text, not the decrypted result.
            Log.v(LOG_TAG, "encryped text: \t" + text);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "unable to decrypt, ex: " + ex.getMessage());
        }
        
        return message;
    }
    
    public String getAppVersion()
    {
        /* get the app version name */
        PackageManager manager = mContext.getPackageManager();
        try
        {
            // Flags 0 requests no extra package data; a missing package is logged and the method
            // falls through to "unknown".
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            return info.versionName;
        } 
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return "unknown";
    }
    
    public String getAppBuildNumber()
    {
        /* get the app version code */
        PackageManager manager = mContext.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            // versionCode is an int turned into text, so a code of 42 returns "42".
            return Integer.toString(info.versionCode);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return "unknown";
    }
    
    public String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }
    
    public void quitGame()
    {
        // Kills this app's own process by pid, then calls System.exit with status 0.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }
}
