/*
 * Runs the app as a scripted session under Robolectric rather than as a check: it asserts nothing
 * and fails only when a step throws. The local activity is the current screen, and each step may
 * replace it, either by a fresh launch or by building the activity whose component a step started.
 * After the steps, print walks the visible view tree depth first with growing indent, and
 * screenshot draws a view into a bitmap, which the native graphics mode makes real pixels.
 */
package us.B3S.Thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import houseads.HouseAdServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: with the house-ad server replacement serving
 * stubs/houseads/sample and the battery reporting 31.2 degrees, it launches the launcher activity,
 * lets 5 s pass, then does what -Dtap names, comma-separated, 5 s apart: tap a view by its id name,
 * "back", or "launch" (start the app again). It prints what the screen shows and writes
 * target/screen.png (and target/dialog.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        HttpsServer server = HouseAdServer.start(new File("stubs/houseads/sample"));
        // A sticky broadcast stays with the application, so a battery receiver registered later
        // still gets 31.2 °C.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        try
        {
            Activity activity = Host.launch();
            Host.pass(5000);
            // With no tap property the empty default splits into one empty name, which the next
            // line skips.
            for (String id : System.getProperty("tap", "").split(","))
            {
                if (id.isEmpty()) continue;
                System.out.println("tap " + id);
                if (id.equals("launch")) activity = Host.launch();
                else if (id.equals("back")) activity.onBackPressed();
                else activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
                // getNextStartedActivity hands out each started intent once and gives null when
                // nothing was started.
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null)
                {
                    System.out.println("started: " + started.toUri(0));
                    // Intents with only an action and data, such as a store address, are printed
                    // but change no screen.
                    if (started.getComponent() != null)
                        activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                                .asSubclass(Activity.class), started).setup().get();
                }
                Host.pass(5000);
            }
            System.out.println("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already be closed, so only a showing one is printed and
            // captured.
            if (dialog != null && dialog.isShowing())
            {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
                screenshot(dialog.getWindow().getDecorView(), "target/dialog.png");
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            screenshot(activity.getWindow().getDecorView(), "target/screen.png");
        }
        finally
        {
            server.stop(0);
        }
    }

    private static void print(View view, String indent)
    {
        // isShown is false when the view or any parent is hidden, so a whole hidden subtree is
        // skipped.
        if (!view.isShown()) return;
        String line = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID && view.getResources() != null)
        {
            // Ids not in the resources throw Resources.NotFoundException, a RuntimeException, and
            // the line then keeps just the class name.
            try { line += " " + view.getResources().getResourceEntryName(view.getId()); }
            catch (RuntimeException ignored) { }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static void screenshot(View view, String file) throws Exception
    {
        // createBitmap throws for a width or height of zero, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, which must already exist.
        try (OutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
