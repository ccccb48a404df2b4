/*
 * Robolectric tests of the thermometer screen, NextActivity, fed either by an ambient temperature
 * sensor added to the shadow SensorManager or by battery broadcasts. A new reading first runs a
 * count-up that takes a few seconds, so tests let time pass with Host.pass before checking the
 * Celsius and Fahrenheit text and its colour. Further tests check the ad shown on opening, back
 * before the show time, and how listeners are dropped on pause and added again on resume.
 */
package us.B3S.Thermometer;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.B3S.Thermometer.Host.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NextActivityTest
{
    /**
     * Each send copies this with new Intent(BATTERY), so the extras put on it never build up on
     * the shared constant.
     */
    private static final Intent BATTERY = new Intent(Intent.ACTION_BATTERY_CHANGED);

    @After
    public void closeDialogs() { Host.closeDialogs(); }

    private static ShadowSensorManager sensors()
    {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private static Sensor addAmbientSensor()
    {
        // The sensor is added before the activity is built, so the activity can find it when it
        // sets up its listener.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        sensors().addSensor(sensor);
        return sensor;
    }

    private static void assertShows(NextActivity activity, String celsius, String fahrenheit, String colour)
    {
        // w holds Celsius and q holds Fahrenheit; both are expected in the same colour.
        TextView cel = activity.findViewById(R.id.w), fahr = activity.findViewById(R.id.q);
        assertEquals(celsius, cel.getText().toString());
        assertEquals(fahrenheit, fahr.getText().toString());
        assertEquals(Color.parseColor(colour), cel.getCurrentTextColor());
        assertEquals(Color.parseColor(colour), fahr.getCurrentTextColor());
    }

    @Test
    public void ambientReadingCountsUpThenShowsAsItComes() throws Exception
    {
        Sensor sensor = addAmbientSensor();
        NextActivity activity = Robolectric.buildActivity(NextActivity.class).setup().get();
        // FLAG_KEEP_SCREEN_ON is tested as one bit of the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {23.7f}).build());
        // After 1 s the count-up is still below 10; after 5 s in all it has reached the final
        // value.
        pass(1000);
        assertTrue(Integer.parseInt(((TextView) activity.findViewById(R.id.w)).getText().toString()) < 10);
        pass(4000);
        // The Fahrenheit values in these tests fit the shown Celsius times 9/5 plus 32, cut to a
        // whole number: 22 gives 71.6, shown as 71, and -5 gives exactly 23.
        assertShows(activity, "22", "71", "#c75ffe");

        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {5.2f}).build());
        // Once the count-up is done, a new reading shows at once with no time passing; 4 and -5
        // are expected in colours other than the one used for 22.
        assertShows(activity, "4", "39", "#f781fb");
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {-4.5f}).build());
        assertShows(activity, "-5", "23", "#ffbdff");
    }

    @Test
    public void batteryTemperatureDrivesTheDisplayWithoutASensor() throws Exception
    {
        NextActivity activity = Robolectric.buildActivity(NextActivity.class).setup().get();
        // No sensor is added, so the battery drives the display; EXTRA_TEMPERATURE is in tenths of
        // a degree Celsius, so 312 is 31.2 °C, and 28 and 82 are expected.
        activity.sendBroadcast(new Intent(BATTERY).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        pass(5000);
        assertShows(activity, "28", "82", "#c75ffe");
    }

    @Test
    public void openingTheScreenShowsAnAd()
    {
        Robolectric.buildActivity(NextActivity.class).setup();
        // Only the AdMob unit-5 ad is expected on opening.
        assertEquals(singletonList("AdMob ADMOB_AD_UNIT_ID_5"), Host.adsShown());
    }

    @Test
    @Config(instrumentedPackages = "us.B3S.Thermometer")
    public void backBeforeTheShowTimeLeavesWithNoAd()
    {
        // Instrumented, the app reads Robolectric's clock, which starts in 1970, before the show time.
        for (Activity screen : new Activity[] {Robolectric.buildActivity(NextActivity.class).setup().get(), Host.launch()})
        {
            // Both the thermometer screen and the launcher are expected to finish at once and show
            // no ad.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
        assertEquals(emptyList(), Host.adsShown());
    }

    @Test
    public void pauseStopsListeningAndResumeStartsAgain() throws Exception
    {
        ActivityController<NextActivity> battery = Robolectric.buildActivity(NextActivity.class).setup();
        // -250 is -25.0 °C, sent only so that a count-up has begun before the pause.
        battery.get().sendBroadcast(new Intent(BATTERY).putExtra(BatteryManager.EXTRA_TEMPERATURE, -250));
        pass(500);
        battery.pause();
        // hasReceiverForIntent tells whether any receiver registered with the application still
        // matches the battery intent.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(BATTERY));
        battery.resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(BATTERY));
        // After the count-up, readings show as they come, across the pause too.
        battery.get().sendBroadcast(new Intent(BATTERY).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        pass(50);
        assertShows(battery.get(), "28", "82", "#c75ffe");
        battery.pause();

        addAmbientSensor();
        ActivityController<NextActivity> ambient = Robolectric.buildActivity(NextActivity.class).setup();
        ambient.pause();
        // With a sensor present, a paused activity holds no sensor listener and a resumed one
        // holds exactly one.
        assertTrue(sensors().getListeners().isEmpty());
        ambient.resume();
        assertEquals(1, sensors().getListeners().size());
    }
}
