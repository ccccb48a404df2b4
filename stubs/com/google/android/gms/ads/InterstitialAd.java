/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: see adstandin.PlaceholderAd. */
package com.google.android.gms.ads;

import android.content.Context;

import adstandin.PlaceholderAd;

/** loadAd makes a placeholder ad ready at once; show() uses it up until the next loadAd. */
public class InterstitialAd
{
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) { this.context = context; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) { loaded = true; }

    public boolean isLoaded() { return loaded; }

    public void show()
    {
        if (!loaded) return;
        loaded = false;
        PlaceholderAd.show(context, "AdMob " + adUnitId, new Runnable()
        {
            @Override
            public void run()
            {
                // The listener set by the time the ad closes is the one told.
                if (adListener != null) adListener.onAdClosed();
            }
        });
    }
}
