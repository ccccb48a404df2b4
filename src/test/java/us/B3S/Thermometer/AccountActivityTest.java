/*
 * Robolectric tests of the launcher screen, AccountActivity, driven through Host, which launches
 * the app, lets real and looper time pass, and reads the placeholder ads back as dialogs titled
 * "Ad". The house-ad tests start HouseAdServer on a folder and wait 5 s so the screen can fetch
 * from it. The menu tests start from menu(), so the rating dialog is shown once and out of the
 * way. Ads and dialogs are read from ShadowDialog's record of every dialog shown during a test, so
 * closed ones still count.
 */
package us.B3S.Thermometer;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.B3S.Thermometer.Host.adsShown;
import static us.B3S.Thermometer.Host.launch;
import static us.B3S.Thermometer.Host.pass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.sun.net.httpserver.HttpsServer;

import houseads.HouseAdServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest
{
    /**
     * The message of a placeholder AdMob ad is "AdMob " plus its unit id, so this is the ad of
     * unit ADMOB_AD_UNIT_ID_5, which several tests expect as the single ad shown.
     */
    private static final String UNIT_5 = "AdMob ADMOB_AD_UNIT_ID_5";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeDialogs() { Host.closeDialogs(); }

    /** A launch on the rating path, which fetches no house ad, with its rating dialog closed. */
    private static AccountActivity menu()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Committed rather than applied, so the flag is on disk before launch reads it; with
        // "second" false, the dismiss below expects the latest dialog to be the rating dialog.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("second", false).commit();
        AccountActivity activity = launch();
        // The dismissed rating dialog stays in ShadowDialog's shown list, which is why
        // appsShowsOneAdAtATimeInOrder counts it as dialog 0.
        ShadowDialog.getLatestDialog().dismiss();
        return activity;
    }

    private static void tap(AccountActivity activity, int id) { activity.findViewById(id).performClick(); }

    @Test
    public void launchShowsTheMenuFullScreen()
    {
        AccountActivity activity = launch();
        for (int id : new int[] {R.id.open, R.id.info, R.id.apps, R.id.options})
            assertTrue(activity.findViewById(id).isShown());
        // Checked straight after launch, before any time passes for a house-ad fetch.
        assertFalse(activity.findViewById(R.id.full_acc).isShown());
        // FLAG_FULLSCREEN is one bit among the window flags, so it is masked out rather than
        // compared whole.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void houseAdShowsAndOpensItsStorePage() throws Exception
    {
        // The server binds port 443 on the loopback address, so it is stopped in finally; left
        // running, it would make the next test's start fail to bind.
        HttpsServer server = HouseAdServer.start(new File("stubs/houseads/sample"));
        try
        {
            AccountActivity activity = launch();
            ImageView picture = activity.findViewById(R.id.full_acc);
            // Waits in 50 ms steps of sleep and looper time, so the app's own threads can fetch
            // and decode the ad while posted work runs.
            pass(5000);
            assertTrue(picture.isShown() && activity.findViewById(R.id.close_acc).isShown());
            // 320 is the width of the image in the sample folder, so this checks that the fetched
            // picture is the one that was drawn.
            assertEquals(320, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
            // With the house ad up, no placeholder ad is shown; compare
            // anInstalledPackageIsNotAdvertised, where unit 5 shows instead.
            assertEquals(0, adsShown().size());

            picture.performClick();
            assertEquals("market://details?id=com.example.houseapp",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            // After the click both the picture and its close button are expected to be hidden.
            assertFalse(picture.isShown() || activity.findViewById(R.id.close_acc).isShown());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void closeHidesTheHouseAd() throws Exception
    {
        HttpsServer server = HouseAdServer.start(new File("stubs/houseads/sample"));
        try
        {
            AccountActivity activity = launch();
            pass(5000);
            tap(activity, R.id.close_acc);
            assertFalse(activity.findViewById(R.id.full_acc).isShown() || activity.findViewById(R.id.close_acc).isShown());
            // Null here means the close button started no activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void anInstalledPackageIsNotAdvertised() throws Exception
    {
        // The ad file names this app's own package, so the test expects no house ad and the unit-5
        // AdMob ad instead.
        Files.write(folder.newFile("fullscreenad.html").toPath(), "us.B3S.Thermometer?x".getBytes());
        HttpsServer server = HouseAdServer.start(folder.getRoot());
        try
        {
            AccountActivity activity = launch();
            pass(5000);
            assertFalse(activity.findViewById(R.id.full_acc).isShown());
            assertEquals(singletonList(UNIT_5), adsShown());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void offlineLaunchTellsToTurnOnTheInternetAndShowsOneAd() throws Exception
    {
        // A null active network is how Robolectric's ConnectivityManager reports being offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        pass(5000);
        assertEquals("Turn on the Internet to enjoy the app", ShadowToast.getTextOfLatestToast());
        assertEquals(singletonList(UNIT_5), adsShown());
    }

    @Test
    public void ratingDialogIsOfferedOnceAndItsFeedbackShowsAnAd()
    {
        launch();
        assertEquals(0, ratingDialogs().size());
        launch();
        assertEquals(1, ratingDialogs().size());
        RatingDialog dialog = (RatingDialog) ratingDialogs().get(0);
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(1);
        ((EditText) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("Too slow");
        // Counted relative to now, since the launches above may already have shown ads.
        int before = adsShown().size();
        // A one-star rating with feedback text takes the dialog's feedback path, whose submit is
        // expected to show exactly one more ad.
        dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        assertEquals(before + 1, adsShown().size());

        launch();
        launch();
        // The shown list keeps every dialog of the test, so a count still at one means the two
        // later launches offered no new rating dialog.
        assertEquals(1, ratingDialogs().size());
    }

    private static List<Dialog> ratingDialogs()
    {
        // Copied, so that removeIf filters a list of the test's own rather than Robolectric's
        // record.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        dialogs.removeIf(dialog -> !(dialog instanceof RatingDialog));
        return dialogs;
    }

    @Test
    public void openStartsTheThermometer()
    {
        AccountActivity activity = menu();
        tap(activity, R.id.open);
        assertEquals(NextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsOpenTheStorePageAndThePolicy()
    {
        AccountActivity activity = menu();
        tap(activity, R.id.options);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OPTIONS.class.getName(), started.getComponent().getClassName());

        // Built with the very intent the menu started, as the system would deliver it.
        OPTIONS options = Robolectric.buildActivity(OPTIONS.class, started).setup().get();
        options.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=us.B3S.Thermometer", shadowOf(options).getNextStartedActivity().getDataString());
        options.findViewById(R.id.privacy_policy).performClick();
        assertEquals(AccountActivity.policy, shadowOf(options).getNextStartedActivity().getDataString());
    }

    @Test
    public void infoShowsThePolicyAndItsOkShowsAnAd()
    {
        AccountActivity activity = menu();
        tap(activity, R.id.info);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("INFO", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().endsWith("Privacy policy: " + AccountActivity.policy));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The OK click goes through a message on the main looper, so the looper is idled before
        // the ads are read.
        ShadowLooper.idleMainLooper();
        assertEquals(singletonList(UNIT_5), adsShown());
    }

    @Test
    public void backShowsAnAdAndLeavesWhenItCloses()
    {
        AccountActivity activity = menu();
        // Back is expected to show the ad and wait, and finish only once that ad has closed.
        activity.onBackPressed();
        assertEquals(singletonList(UNIT_5), adsShown());
        assertFalse(activity.isFinishing());
        // Host.close idles the looper, so the ad's dismiss listener runs before isFinishing is
        // checked.
        Host.close(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsShowsOneAdAtATimeInOrder()
    {
        AccountActivity activity = menu();
        // Five taps give five ads from four sources, in a fixed order, one per tap.
        for (int i = 0; i < 5; i++) tap(activity, R.id.apps);
        assertEquals(asList(UNIT_5, "AdMob ADMOB_AD_UNIT_ID_3", "Unity Ads video", "AdMob ADMOB_AD_UNIT_ID_1",
                "StartApp STARTAPP_APP_ID"), adsShown());

        // A closed AdMob ad loads the next one of its unit (dialog 0 is the rating dialog).
        Host.close(ShadowDialog.getShownDialogs().get(1));
        tap(activity, R.id.apps);
        // Index 5 is the sixth ad, the one shown by the tap after the close.
        assertEquals(UNIT_5, adsShown().get(5));

        // With every other source showing, back shows StartApp's ad and leaves at once.
        activity.onBackPressed();
        assertEquals("StartApp STARTAPP_APP_ID", adsShown().get(6));
        assertTrue(activity.isFinishing());
    }
}
