/*
 * Stand-in helper shared by the ad SDK stand-ins in stubs/ (Google Mobile Ads, Unity Ads,
 * StartApp): no ad network is reachable here, so each "ad" is a plain dialog naming its source,
 * with a Close button.
 */
package adstandin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class PlaceholderAd
{
    private PlaceholderAd() { }

    /** Shows the placeholder ad; onClose (may be null) runs when it is closed or dismissed. */
    public static void show(Context context, String source, final Runnable onClose)
    {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage(source)
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                if (onClose != null) onClose.run();
            }
        });
        dialog.show();
    }
}
