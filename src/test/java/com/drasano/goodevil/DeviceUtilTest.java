/*
 * Checks the device facts that the DeviceUtil singleton reports under Robolectric: vibration
 * length, the device id and its fallback, the time-zone offset and the build names. Each check
 * first sets a shadowed system service, a setting, the default zone or a Build field, and then
 * reads the value back, so setting must come before reading.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drasano.goodevil.utils.DeviceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.TimeZone;

public class DeviceUtilTest extends AppHost
{
    private DeviceUtil device()
    {
        // The cast shows that getInstance is declared to return a wider type than DeviceUtil.
        return (DeviceUtil) DeviceUtil.getInstance();
    }

    @Test
    public void vibratesHalfASecond()
    {
        device().doVibrate();
        // The vibrator shadow records the length of the last vibration, which is expected to be
        // 500 ms.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void udidIsTheAndroidIdOrTheDeviceIdForTheBrokenOne()
    {
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "5f2e8a9b0c1d3e4f");
        // An ordinary ANDROID_ID comes back unchanged as the UDID.
        assertEquals("5f2e8a9b0c1d3e4f", device().getUDID());
        // no Play services here: the advertising id is never known
        assertEquals("5f2e8a9b0c1d3e4f", device().getADID());

        // With this ANDROID_ID stored, getUDID must pass it over and return the telephony device
        // id set on the next line.
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", device().getUDID());
    }

    @Test
    public void deviceInfoComesFromTheZoneAndBuild()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        // Asia/Taipei is UTC+8 with no daylight saving, so the offset in seconds is 8 × 3600 =
        // 28800.
        assertEquals(8 * 3600, device().getTimezoneOffset());

        // Overrides the Build fields that the three getters below read.
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setDevice("panther");
        ShadowBuild.setManufacturer("Google");
        assertEquals("Pixel 7", device().getDeviceName());
        assertEquals("panther", device().getDeviceType());
        assertEquals("Google", device().getDeviceManufacturer());
    }
}
