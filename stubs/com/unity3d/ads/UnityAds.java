/* Stand-in for the Unity Ads SDK, which no registry here serves: see adstandin.PlaceholderAd. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import adstandin.PlaceholderAd;

/** After initialize, placement "video" is ready except while its placeholder ad shows. */
public final class UnityAds
{
    public enum FinishState { COMPLETED }

    public enum UnityAdsError { }

    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static boolean initialized;
    private static boolean showing;

    private UnityAds() { }

    /**
     * This stub makes the placement ready at once; in Unity Ads, initialize runs in the background
     * and a placement becomes ready only once its ad has loaded.
     */
    public static void initialize(Context context, String gameId, boolean testMode) { initialized = true; }

    public static boolean isReady(String placementId) { return initialized && !showing && "video".equals(placementId); }

    public static void addListener(IUnityAdsListener listener) { listeners.add(listener); }

    public static void removeListener(IUnityAdsListener listener) { listeners.remove(listener); }

    public static void show(Activity activity, final String placementId)
    {
        if (!isReady(placementId)) return;
        showing = true;
        PlaceholderAd.show(activity, "Unity Ads " + placementId, new Runnable()
        {
            @Override
            public void run()
            {
                showing = false;
                for (IUnityAdsListener listener : new ArrayList<>(listeners))
                    listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
