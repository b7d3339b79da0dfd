/*
 * Answers connectivity questions from a ConnectivityManager that the constructor caches in a
 * static field, so every check returns false until one instance exists. startMonitoring stores a
 * server domain and stopMonitoring empties it; isMonitoring simply tests that string.
 * hasConnectedInternet and hasConnectedWifi compare the active network's type to a fixed list.
 * hasConnectedServer goes further and makes a real HTTP request to the stored domain.
 */
package com.drasano.goodevil.utils.networking;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor
{
    private static final String LOG_TAG = "NetworkMonitor";
    
    private static Activity mContext    = null;
    private static NetworkMonitor mAdapter    = null;
    
    private static ConnectivityManager mConnManager    = null;
    
    /**
     * Empty means not monitoring; hasConnectedServer returns false while it is empty.
     */
    private static String sServerDomain = "";
    
    public NetworkMonitor(Context context)
    {
        mContext = (Activity)context;
        mAdapter = this;

        Log.v(LOG_TAG, "Construct NetworkMonitor");
        
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public static Object getInstance()
    {
        return mAdapter;
    }
    
    public void startMonitoring(String serverDomain)
    {
        Log.v(LOG_TAG, "startMonitoring");
        sServerDomain = serverDomain;
    }
    
    public void stopMonitoring()
    {
        Log.v(LOG_TAG, "stopMonitoring");
        sServerDomain = "";
    }
    
    public boolean isMonitoring()
    {
        if(!sServerDomain.isEmpty())
        {
            Log.v(LOG_TAG, "isMonitoring true");
            return true;
        }
        
        Log.v(LOG_TAG, "isMonitoring false");
        return false;
    }
    
    public boolean hasConnectedInternet()
    {
        if (mConnManager == null)
        {
            Log.v(LOG_TAG, "hasConnectedInternet false");
            return false;
        } 

        // A null NetworkInfo, meaning no active network, fails the final check.
        final NetworkInfo netInfo = mConnManager.getActiveNetworkInfo();
        List<Integer> networkTypes = new ArrayList<Integer>();
        networkTypes.add(ConnectivityManager.TYPE_WIFI);
        networkTypes.add(ConnectivityManager.TYPE_MOBILE);
        networkTypes.add(ConnectivityManager.TYPE_BLUETOOTH);
        networkTypes.add(ConnectivityManager.TYPE_ETHERNET);
        try
        {
            // Reflection adds the platform's TYPE_ETHERNET value when the field exists and skips
            // it silently when it does not; a duplicate entry does not change the contains test.
            final Field TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
            networkTypes.add(TYPE_ETHERNET.getInt(null));
        }
        catch (NoSuchFieldException nsfe) { }
        catch (IllegalAccessException iae) { throw new RuntimeException(iae); }
        
        if(netInfo != null && networkTypes.contains(netInfo.getType()))
        {
            Log.v(LOG_TAG, "hasConnectedInternet true");
            return true;
        }
        
        Log.v(LOG_TAG, "hasConnectedInternet false");
        return false;
    }
    
    public boolean hasConnectedWifi()
    {
        if (mConnManager == null)
        {
            Log.v(LOG_TAG, "hasConnectedWifi false");
            return false;
        } 

        final NetworkInfo netInfo = mConnManager.getActiveNetworkInfo();
        List<Integer> networkTypes = new ArrayList<Integer>();
        // Only Wi-Fi plus, through the reflected field, Ethernet count here: an active Ethernet
        // link makes this return true, a mobile link false.
        networkTypes.add(ConnectivityManager.TYPE_WIFI);
        try
        {
            final Field TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
            networkTypes.add(TYPE_ETHERNET.getInt(null));
        }
        catch (NoSuchFieldException nsfe) { }
        catch (IllegalAccessException iae) { throw new RuntimeException(iae); }
        
        if(netInfo != null && networkTypes.contains(netInfo.getType()))
        {
            Log.v(LOG_TAG, "hasConnectedWifi true");
            return true;
        }
        
        Log.v(LOG_TAG, "hasConnectedWifi false");
        return false;
    }
    
    public boolean hasConnectedServer()
    {
        // Requires startMonitoring first; with no domain it returns false without touching the
        // network.
        if (mConnManager == null || sServerDomain.isEmpty())
        {
            return false;
        } 

        final NetworkInfo netInfo = mConnManager.getActiveNetworkInfo();
        // Unlike the type checks, this requires isConnected, so a network that is still connecting
        // returns false.
        if(netInfo != null && netInfo.isConnected())
        {
            try
            {
                // Performs blocking network I/O, so it must run off the main thread; the connect
                // wait alone can last 1000 * 30 = 30000 ms.
                URL url = new URL("http://" + sServerDomain);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Android Application");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1000 * 30);
                urlc.connect();
                try
                {
                    // Only status 200 counts; any other code, including other 2xx, gives false,
                    // and disconnect runs after the code is read.
                    return urlc.getResponseCode() == 200;
                }
                finally
                {
                    urlc.disconnect();
                }
            }
            catch (IOException e)
            {
                // IOExceptions are logged, with fallback text when the message is null, and end in
                // false.
                Log.e(LOG_TAG, (e.getMessage() == null)?"IOException has been found when reaching a server":e.getMessage());
            }
        }
        
        return false;
    }
}
