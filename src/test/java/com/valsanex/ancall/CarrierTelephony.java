package com.valsanex.ancall;

import android.os.Handler;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The carrier's side of USSD, which Robolectric leaves out: the run answers each request. */
@Implements(TelephonyManager.class)
public class CarrierTelephony extends ShadowTelephonyManager {
    static String request;
    static TelephonyManager.UssdResponseCallback pending;

    @Implementation
    protected void sendUssdRequest(String ussdRequest, TelephonyManager.UssdResponseCallback callback, Handler handler) {
        request = ussdRequest;
        pending = callback;
    }
}
