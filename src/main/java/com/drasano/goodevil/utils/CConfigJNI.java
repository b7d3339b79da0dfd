/*
 * Declares two static native methods that return configuration strings from native code.
 */
package com.drasano.goodevil.utils;

public class CConfigJNI
{
    public static native String getCrittercismGPAppId();
    public static native String getAppsFlyerDevKey();
}
