/*
 * Reports device identity and build details. getDeviceUuid caches its result in a static field.
 * That result is the telephony device id from getImei when it is not blank. Otherwise it is a UUID
 * built from hash codes of that id, the SIM serial and the secure ANDROID_ID setting. The other
 * getters read OS release, model and manufacturer from Build.
 */
package com.welsazo.android.common.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceInfo {
    private static String uuid = null;

    private static String deviceId = null;
    private static String simSerial = null;
    private static String androidId = null;

    public static String getImei( Context context)
    {
        // When the telephony service is unavailable, getImei returns null instead of asking for
        // the id.
        TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
        if ( tm != null )
        {
            return tm.getDeviceId();
        }
        return null;
    }

    public static String getDeviceUuid( Context context)
    {
        if ( StringUtil.isBlank( uuid ) )
        {
            uuid = getImei( context );
    
            if ( StringUtil.isBlank( uuid ) )
            {
                final TelephonyManager tm = ( TelephonyManager ) context.getSystemService (Context.TELEPHONY_SERVICE );
    
                final String tmDevice, tmSerial, androidId;
                // Prefixing "" turns a null result into the text "null", so hashCode below always
                // has a string to work on.
                tmDevice = "" + getImei(context);
                tmSerial = "" + tm.getSimSerialNumber();
                androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        
                // The high 64 bits are the ANDROID_ID hash sign-extended to long; the low 64 put
                // the device hash in the upper half and OR in the serial hash, whose negative
                // values sign-extend across that upper half too.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
                uuid = deviceUuid.toString();
            }
        }
        return uuid;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

}
