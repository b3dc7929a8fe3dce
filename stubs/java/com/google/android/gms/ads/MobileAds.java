/*
 * Stand-in for AdMob (not served here): initialising the ads SDK does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
