package com.DalnoLio.stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's SMS service (com.android.internal.telephony.ISms), which Robolectric
 * lacks: SmsManager.divideMessage asks it about the subscription and IMS. Each call gets the
 * default of its return type (0, false, null), as from a phone with one SIM and no IMS. What is
 * sent is recorded by Robolectric's own SmsManager shadow.
 */
public final class SmsService
{
    public static void install()
    {
        // Every call, whatever its arguments, has no effect here and only returns a default,
        // whereas the phone's own SMS service acts on each one.
        Object service = Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) ->
                {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class)
                    {
                        return false;
                    }
                    if (type == int.class)
                    {
                        return 0;
                    }
                    if (type == long.class)
                    {
                        return 0L;
                    }
                    return null;
                });
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", service);
    }
}
