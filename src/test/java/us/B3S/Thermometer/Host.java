package us.B3S.Thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the host does for the start and the tests: the launch, time passing, and the ads a person sees. */
final class Host
{
    private Host() { }

    /** Starts the app as its launcher does. */
    static AccountActivity launch()
    {
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /** Lets time pass, on the clock and for the app's own threads, as a real main thread would. */
    static void pass(long millis) throws InterruptedException
    {
        for (long passed = 0; passed < millis; passed += 50)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The placeholder ads shown so far, by the source each names, oldest first. */
    static List<String> adsShown()
    {
        List<String> ads = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && "Ad".contentEquals(shadowOf((AlertDialog) dialog).getTitle()))
                ads.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        return ads;
    }

    /** Closes a dialog and lets its listeners hear of it. */
    static void close(Dialog dialog)
    {
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Closes every dialog still open, so that no ad stays showing into the next test. */
    static void closeDialogs()
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) close(dialog);
    }
}
