/*
 * Shows the options layout full screen and wires its two buttons to one helper that opens an
 * address with ACTION_VIEW. The rate button opens the store page built from the app's own package
 * name. The policy button opens the address held in AccountActivity.policy.
 */
package us.B3S.Thermometer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The options screen: rate the app in the store, or read the privacy policy.
 */
public class OPTIONS extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.options);

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p)
            {
                open("market://details?id=" + getPackageName());
            }
        });

        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p)
            {
                open(AccountActivity.policy);
            }
        });
    }

    // With no app to open the address nothing happens, and the screen stays.
    private void open(String address)
    {
        try
        {
            // Uri.parse does no checking, so a malformed address only fails here, when no activity
            // takes it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        }
        catch (ActivityNotFoundException ignored)
        {
        }
    }
}
