/* Stand-in for the StartApp SDK, which no registry here serves: see adstandin.PlaceholderAd. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import adstandin.PlaceholderAd;

public class StartAppAd
{
    public static void disableSplash() { }

    public static void showAd(Context context) { PlaceholderAd.show(context, "StartApp " + StartAppSDK.appId, null); }

    /** The ad StartApp shows as the user leaves. */
    public static void onBackPressed(Context context) { showAd(context); }
}
