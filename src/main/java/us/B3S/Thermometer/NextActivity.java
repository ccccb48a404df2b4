/*
 * Shows the temperature screen. onResume reads the ambient temperature sensor or, on a device
 * without one, the battery temperature broadcast, and onPause stops the one that was started. On
 * the first reading, either path counts the display up from -29, one degree every 66 ms, until it
 * reaches that reading, and after that it shows readings directly through setTemperature.
 * setTemperature updates the thermometer view and the Celsius and Fahrenheit text. The screen also
 * sets up the same ad networks and fallback order as AccountActivity, using its IDs and show time,
 * and runs the ad chain once on create.
 */
package us.B3S.Thermometer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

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

public class NextActivity extends Activity
{
    private Typeface type;
    private Sensor AmbientTemperatureSensor;
    private SensorManager mySensorManager;
    private TextView fahr, cel, fahrenheitSecondary, celsiusSecondary;
    private NextView thermometer;
    /**
     * Set once the battery receiver is registered, and onPause uses it to choose what to
     * unregister. Nothing sets it back to false, so after that the battery path is the one
     * unregistered.
     */
    private boolean battery = false;
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd2;
    private InterstitialAd mInterstitialAd3;
    private SharedPreferences prefs;
    private mBatInfoReceiver myBatInfoReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted from the animation threads
     * run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by the sensor and battery paths and true until the first reading from either one.
     * Only that first reading starts the count-up.
     */
    private boolean start = true;
    Activity hostActivity = this;

    /**
     * Same fallback order as AccountActivity.ads: the unit 5 and unit 3 interstitials, the Unity
     * video, unit 1, then StartApp. It does nothing before AccountActivity.show.
     */
    private void ads(){

        if (System.currentTimeMillis() > AccountActivity.show) {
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
        // Same as AccountActivity.onBackPressed: each branch finishes the activity when its ad
        // closes or ends. Before the show time back leaves at once, with no ad.
        if (System.currentTimeMillis() > AccountActivity.show) {
            if (mInterstitialAd.isLoaded()) {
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
                // Each such back press adds a listener to the Unity SDK. Each one finishes this
                // activity on video end and removes itself.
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
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);



        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AccountActivity.admobAdsID5);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId(AccountActivity.admobAdsID3);
        mInterstitialAd2.loadAd(new AdRequest.Builder().build());
        mInterstitialAd2.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd3 = new InterstitialAd(this);
        mInterstitialAd3.setAdUnitId(AccountActivity.admobAdsID);
        mInterstitialAd3.loadAd(new AdRequest.Builder().build());
        mInterstitialAd3.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd3.loadAd(new AdRequest.Builder().build());
            }
        });


        //Start Unity Ads
        UnityAds.initialize(this, AccountActivity.unityAdsID, false);

        //Start Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, AccountActivity.flurryID);

        //Start startapp
        StartAppSDK.init(this, AccountActivity.startID, false);
        StartAppAd.disableSplash();



        setContentView(R.layout.next);

        // Loads the font from the app's assets. All four text views use it, but only fahr and cel
        // get values from setTemperature.
        type = Typeface.createFromAsset(getAssets(), "ERASBD.TTF");
		fahr = findViewById(R.id.q);
		cel = findViewById(R.id.w);
        fahrenheitSecondary = findViewById(R.id.q2);
        celsiusSecondary = findViewById(R.id.w2);


		fahr.setTypeface(type);
		cel.setTypeface(type);
		fahrenheitSecondary.setTypeface(type);
        celsiusSecondary.setTypeface(type);

		thermometer = findViewById(R.id.a);
		prefs = NextActivity.this.getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);

        // Runs the ad chain on every create, using whichever source is ready at that moment.
        ads();


    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no ambient temperature sensor, which
        // selects the battery path below.
        AmbientTemperatureSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        prefs = NextActivity.this.getSharedPreferences(
        		getPackageName(), Context.MODE_PRIVATE);

        if (AmbientTemperatureSensor != null)
        {
            mySensorManager.registerListener(AmbientTemperatureSensorListener, AmbientTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
            // Kept across pauses, so that readings show again after a resume.
            if (myBatInfoReceiver == null) myBatInfoReceiver = new mBatInfoReceiver(this);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive gets the current battery
            // state soon after registering.
            registerReceiver(myBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            battery = true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregisters whichever source onResume registered.
        if (battery)
        {
            unregisterReceiver(myBatInfoReceiver);
        }
        else
        {
            mySensorManager.unregisterListener(AmbientTemperatureSensorListener);
        }
    }

    /**
     * Changes views, so it must run on the main thread; the animation threads reach it through
     * mHandler. Below 0 gets one color, 0 to 19 a second, and 20 and up a third, so 25 gets the
     * third.
     */
    private void setTemperature(int temp)
    {
        thermometer.setTemp(temp);

        cel.setText("" + temp);
        fahr.setText("" + tempToFahrenheit(temp));

        int color;
        if (temp < 0) color = Color.parseColor("#ffbdff"); else color = (temp < 20) ? Color.parseColor("#f781fb") : Color.parseColor("#c75ffe");

        cel.setTextColor(color);
        fahr.setTextColor(color);
    }

    /**
     * The cast truncates toward zero: 21 gives 69.8, shown as 69, and -5 gives 23.
     */
    private int tempToFahrenheit(int temp) { return (int) (temp * 1.8 + 32); }

    /**
     * Its currentTemp and startMeasureNormally last as long as the activity, because this listener
     * is a final field that is registered again on each resume.
     */
    private final SensorEventListener AmbientTemperatureSensorListener = new SensorEventListener()
    {
        int currentTemp = -29;
        boolean startMeasureNormally = false;
        public void onSensorChanged(SensorEvent event)
        {

            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
            {
                // Truncates the reading and subtracts 1, so 22.7 gives 21.
                final int temp = ((int) event.values[0]) - 1 ;
                if (start && temp > -29)
                {
                    // Each step sleeps 66 ms and posts one update to the main thread. From -29 up
                    // to 21 that is 50 steps, about 3.3 s. Readings that arrive meanwhile show
                    // nothing, since start is already false and startMeasureNormally is still
                    // false.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            while (currentTemp < temp)
                            {
                                try
                                {

                                    Thread.sleep(66);
                                    mHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            setTemperature(currentTemp);
                                            currentTemp++;

                                            // Reaching the target switches later readings to
                                            // direct display.
                                            if (temp == currentTemp) startMeasureNormally = true;
                                        }
                                    });
                                }
                                catch (Exception ignored) {}
                            }
                        }
                    }).start();
                }
                else if (startMeasureNormally) setTemperature(temp);
                // Cleared after the first sensor event, so no second animation thread starts.
                start = false;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    };

    /**
     * Battery fallback with the same count-up logic as the sensor listener. onResume creates it
     * once and reuses it, so its state carries over across pauses.
     */
    class mBatInfoReceiver extends BroadcastReceiver
    {
        Context context;
        int temp = -100;
        boolean startMeasureNormally = false;
        int currentTemp = -29;

        public mBatInfoReceiver(Context context) { this.context = context; }



        @Override
        public void onReceive(Context context, Intent intent)
        {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and 0 is used when the extra is
            // missing.
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (temp != -100)
            {
                // The integer division happens before the float conversion: 315 gives 31, minus 3
                // is 28.0.
                final float tmp = temp / 10 - 3;
                if (start && tmp > -29)
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            while (currentTemp < tmp)
                            {
                                try
                                {

                                    Thread.sleep(66);
                                    mHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            setTemperature(currentTemp);
                                            currentTemp++;

                                            if ((int) tmp == currentTemp) startMeasureNormally = true;
                                        }
                                    });
                                }
                                catch (Exception ignored) {}
                            }
                        }
                    }).start();
                }
                else if (startMeasureNormally) setTemperature((int) tmp);
                start = false;
            }


        }
    }

    /**
     * Finishes the activity when a video started by a back press ends, then detaches itself. The
     * other callbacks do nothing.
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

}
