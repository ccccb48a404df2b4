/*
 * Runs the app's entry screen. On create it sets up three AdMob interstitials, Unity Ads, Flurry
 * and StartApp, then shows either the house ad or a rating dialog, picked by a flag in shared
 * preferences that flips on each create. The house-ad path starts the AccountAds background task
 * and a 5 second timer at the same time. Whichever finishes first wins: showAdsFullscreen and
 * showOfflineAds each set a flag that the other path checks. ads() and onBackPressed use one
 * fallback order over the ad networks and act only after the time in show. The four buttons open
 * the thermometer screen, an info dialog, an ad, or the options screen.
 */
package us.B3S.Thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AccountActivity extends Activity
{

    // Ads are shown only after this moment
    public final static long show = 1602579600000L;
    public final static String unityAdsID = "UNITY_GAME_ID";
    public final static String startID = "STARTAPP_APP_ID";
    public final static String flurryID = "FLURRY_API_KEY";
    /**
     * Three interstitials, each loaded in onCreate and reloaded when it closes. This field uses
     * unit 5, mInterstitialAd2 uses unit 3 and mInterstitialAd3 uses unit 1.
     */
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd2;
    private InterstitialAd mInterstitialAd3;
    public final static String admobAdsID = "ADMOB_AD_UNIT_ID_1";
    public final static String admobAdsID3 = "ADMOB_AD_UNIT_ID_3";
    public final static String admobAdsID5 = "ADMOB_AD_UNIT_ID_5";
    public final static String policy = "https://privacy-policy.example/";
    private ImageView start, info, apps, options, closeAds, houseAds;
    /**
     * context, hostActivity and hostContext all refer to this activity, so the anonymous and inner
     * classes can reach it without writing AccountActivity.this.
     */
    private Context context = this;
    private SharedPreferences prefs;
    /**
     * Set once showOfflineAds has run the fallback chain. onPostExecute checks it so the house ad
     * does not appear after the timer has already shown an ad.
     */
    boolean showedOffline = false;
    /**
     * Set by showAdsFullscreen. The 5 second timer checks it and skips the fallback chain once the
     * house ad is up.
     */
    private boolean showedFromInternet = false;
    Activity hostActivity = this;
    Context hostContext = this;
    /**
     * Shows at most one ad, taken from the first source that is ready, in this order: the unit 5
     * interstitial, unit 3, the Unity "video" placement, unit 1, and otherwise a StartApp ad,
     * which is not checked for readiness here. Before the show time it does nothing.
     */
    private void ads(){

        if (System.currentTimeMillis() > show) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }



            else if (mInterstitialAd2.isLoaded()) {
                mInterstitialAd2.show();
            }





            else if (UnityAds.isReady("video")) {
                UnityAds.show(hostActivity, "video");
            }



            else if (mInterstitialAd3.isLoaded()) {
                mInterstitialAd3.show();
            }



            else {
                StartAppAd.showAd(hostActivity);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Before the show time back shows no ad and leaves at once.
        if (System.currentTimeMillis() > show) {
            if (mInterstitialAd.isLoaded()) {
                // Replaces the reload listener set in onCreate, so closing this ad finishes the
                // activity instead of loading the next one.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                mInterstitialAd.show();
            } else if (mInterstitialAd2.isLoaded()) {
                mInterstitialAd2.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                mInterstitialAd2.show();
            } else if (UnityAds.isReady("video")) {
                // The listener finishes the activity when the video ends and then removes itself
                // from the SDK.
                UnityAds.addListener(new UnityAdsListener());
                UnityAds.show(hostActivity, "video");
            } else if (mInterstitialAd3.isLoaded()) {
                mInterstitialAd3.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                mInterstitialAd3.show();
            } else {
                // Of the ad branches only this one leaves at once. The others leave when their ad
                // closes or finishes.
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.account);

        // The completion callback is empty, and the interstitials below are created and loaded
        // without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(admobAdsID5);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId(admobAdsID3);
        mInterstitialAd2.loadAd(new AdRequest.Builder().build());
        mInterstitialAd2.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd3 = new InterstitialAd(this);
        mInterstitialAd3.setAdUnitId(admobAdsID);
        mInterstitialAd3.loadAd(new AdRequest.Builder().build());
        mInterstitialAd3.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd3.loadAd(new AdRequest.Builder().build());
            }
        });


        //Start Unity Ads
        UnityAds.initialize(this, unityAdsID, false);

        //Start Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, flurryID);

        //Start startapp
        StartAppSDK.init(this, startID, false);
        StartAppAd.disableSplash();

        //SharedPrefs
        prefs = AccountActivity.this.getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);

        //First launch OR deleted prefs
        if (prefs.getBoolean("second", true)) {
            // "second" defaults to true and is flipped on every create below, so launches
            // alternate. Launch 1 shows the house ad, launch 2 shows the rating dialog if "rated"
            // is still false, and launch 3 shows the house ad again. From launch 4 on, even
            // launches also show the house ad, because "rated" is now true.
            showMyAds();
        }
        else {
            if (!prefs.getBoolean("rated", false)) {
                // threshold(3) is passed to the rating library, and submitting its feedback form
                // runs the ad chain.
                RatingDialog ratingDialog = new RatingDialog.Builder(AccountActivity.this)
                        .threshold(3)
                        .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                            @Override
                            public void onFormSubmitted(String s) {
                                ads();
                            }
                        }).build();
                ratingDialog.show();
            }
            else {
                showMyAds();

            }
            // Written on every even launch whatever the user did in the dialog, so the rating
            // dialog appears at most once until the preferences are cleared.
            prefs.edit().putBoolean("rated", true).commit();
        }
        // commit writes synchronously, so the flipped flag is stored before the next launch reads
        // it.
        prefs.edit().putBoolean("second", !prefs.getBoolean("second", true)).commit();

        // Refresh prefs
        prefs = AccountActivity.this.getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);

        //Buttons on click
        start = findViewById(R.id.open);
        info = findViewById(R.id.info);
        apps = findViewById(R.id.apps);
        options = findViewById(R.id.options);

        start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p)
            {
                startActivity(new Intent(getApplicationContext(), NextActivity.class));
            }
        });

        info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p)
            {

                AlertDialog.Builder alertDialogBuilder;
                // The Material alert theme exists only from API 21, so older devices get the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    alertDialogBuilder = new AlertDialog.Builder(context,
                            android.R.style.Theme_Material_Dialog_Alert);
                }
                else
                {
                    alertDialogBuilder = new AlertDialog.Builder(context);
                }
                alertDialogBuilder
                        .setTitle("INFO")
                        .setMessage("Application is a tool for measuring ambient temperature. It uses build-in sensors.\n\nPrivacy policy: " + policy)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Confirming the info dialog runs the ad chain.
                                ads();

                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        apps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p)
            {
                ads();
            }
        });

        options.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p)
            {
                startActivity(new Intent(getApplicationContext(), OPTIONS.class));
            }
        });
    }

    /**
     * Decides off the main thread between a downloaded house ad and the fallback ad chain.
     * doInBackground returns true to pick the fallback, and onPostExecute acts on the main thread.
     * It works on the outer activity's state through hostActivity and hostContext.
     */
    public class AccountAds extends AsyncTask<String, Void, Boolean> {
        private String adPackage;
        private Bitmap fullscreenBitmap;

        /**
         * getPackageInfo throws when the package is not installed, and any exception here counts
         * as not installed.
         */
        private boolean isPackageInstalled(String packagename) {
            try {
                hostContext.getPackageManager().getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            // offlineAds starts true and turns false only once a picture has been fetched for a
            // package that is not installed.
            boolean offlineAds = true;
            boolean downloadFailed = true;
            String response;
            try {
                // downloadUrl joins all lines, and the text before the first '?' becomes the
                // package name, e.g. "com.example.app?ref=1" gives "com.example.app".
                response = downloadUrl(new URL("https://house-ads.example/fullscreenad.html"));
                downloadFailed = false;
            } catch (Exception e) {
                response = null;
            }
            try {
                // A failed download leaves response null; the exception falls through to offline ads
                adPackage = response.split("\\?")[0];

                // An installed package is not advertised. offlineAds stays true and the offline
                // ads run instead.
                if (!isPackageInstalled(adPackage)) {
                    // If the activity is finishing, no picture is fetched and the result only
                    // reflects whether the text download failed.
                    if (!hostActivity.isFinishing()) {
                        if (response != null && !hostActivity.isFinishing())
                            fullscreenBitmap = getBitmapFromURL("https://house-ads.example/fullscreenad.jpg");
                        // A failed picture download leaves the bitmap null, and the offline ads
                        // run instead.
                        offlineAds = fullscreenBitmap == null;
                    } else
                        offlineAds = downloadFailed;
                }
            } catch (Exception | Error ignored){

            }
            // Any failure, including a null response, leaves offlineAds true and leads to the
            // offline ads.
            return offlineAds;
        }

        @Override
        protected void onPostExecute(Boolean offlineAds) {
            super.onPostExecute(offlineAds);
            // false means a house ad is ready, and true means the fallback chain should run. Both
            // branches do nothing once the activity is finishing.
            if (!offlineAds) {
                // Too late once the 5 second timer has run the fallback ads.
                if (!hostActivity.isFinishing() && !showedOffline) {
                    showAdsFullscreen(fullscreenBitmap, adPackage, Resources.ID_NULL);
                }
            } else if (!hostActivity.isFinishing()) {
                showOfflineAds();
            }
        }

        /**
         * Returns null on any failure.
         */
        public Bitmap getBitmapFromURL(String src) {
            Bitmap myBitmap = null;
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream also returns null when the bytes are not an image, and the caller
                // treats that like a failed download.
                myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (Exception ignored) {
            }
            return myBitmap;
        }

        /**
         * Reads the whole response as one string. readLine drops line breaks, so "a\nb" comes back
         * as "ab". An IOException propagates to doInBackground, which then sets response to null.
         */
        private String downloadUrl(URL toDownload) throws IOException {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(toDownload.openStream()));
            String inputLine;
            StringBuilder everything = new StringBuilder();
            try {
                while ((inputLine = in.readLine()) != null)
                    everything.append(inputLine);
            } finally {
                // Closing in finally releases the stream even when a read fails part-way.
                in.close();
            }
            return everything.toString();
        }
    }

    /**
     * Only onUnityAdsFinish acts: it removes itself and closes the activity after a back-press
     * video.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            UnityAds.removeListener(this);
            finish();
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    }

    /**
     * Starts the AccountAds task and, in parallel, a 5 second timer on the main thread. Both may
     * run, but the two flags make the fallback chain run at most once here and keep the house ad
     * from appearing after it.
     */
    private void showMyAds(){

        // The house-ad views are looked up before the task starts, because showAdsFullscreen uses
        // them later.
        closeAds = findViewById(R.id.close_acc);
        houseAds = findViewById(R.id.full_acc);


        new AccountAds().execute("");


        //5 seconds - if no internet
        Handler handler = new Handler();
        // The Handler was created on the main thread in onCreate, so run() executes there and can
        // show a toast.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The toast is only a hint. The fallback below runs whether or not a network is
                // up.
                if (!isNetworkAvailable()) {
                    Toast.makeText(hostContext, "Turn on the Internet to enjoy the app", Toast.LENGTH_LONG).show();

                }

                if (!showedFromInternet){
                    showOfflineAds();

                }

            }
        }, 5000); //5 seconds
    }

    private void showOfflineAds(){



        // The flag allows one call per activity instance, whether the task or the timer gets here
        // first.
        if (!showedOffline) {

            showedOffline = true;
            ads();

        }

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Marks the house ad as shown first, so the pending 5 second timer skips the fallback chain.
     */
    private void showAdsFullscreen(Bitmap bitmap, final String packageName, int imageResource) {

        showedFromInternet = true;

        //open ads
        closeAds.setVisibility(View.VISIBLE);
        houseAds.setVisibility(View.VISIBLE);

        // With a null bitmap the resource id is used instead. The only caller passes
        // Resources.ID_NULL.
        if (bitmap != null) houseAds.setImageBitmap(bitmap); else houseAds.setImageResource(imageResource);

        // A tap opens the store page for the package through its market: URI. If no app handles
        // that URI, startActivity throws and the ad chain runs instead. Either way both views are
        // then hidden.
        houseAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);}
                catch (Exception e) {
                ads();
                }

                //close ads
                houseAds.setVisibility(View.INVISIBLE);
                closeAds.setVisibility(View.INVISIBLE);
            }
        });

        // The close button only hides the two views and runs no ad.
        closeAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //close ads

                houseAds.setVisibility(View.INVISIBLE);
                closeAds.setVisibility(View.INVISIBLE);
            }
        });
    }


}
