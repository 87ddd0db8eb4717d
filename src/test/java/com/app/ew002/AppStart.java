/*
 * Runs as a JUnit test under Robolectric but asserts nothing. It installs HeadsetStandIn, has it
 * advertise a left and a right earbud in group 7, and launches the chosen screen. It then steps
 * the main looper one second at a time, nine times. At each step it flattens the screen and any
 * showing dialogs into text with describe, and prints the text only when it differs from the last
 * print. At the sixth step it also draws the screen into a PNG under target.
 */
package com.app.ew002;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ew002.standin.HeadsetStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric with the headset stand-in advertising a left and a right
 * earbud, and prints what the screen and any open dialog show, second by second.
 * System properties: screen (ScanBTDeviceActivity or SettingActivity), headset.version.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        HeadsetStandIn headset = HeadsetStandIn.install();
        // 140 unless the headset.version property gives another number; both earbuds report the
        // same version.
        int version = Integer.getInteger("headset.version", 140);
        // Arguments as checkPair in ScanBTDeviceActivityTest uses them: left side, group, battery,
        // RSSI, version.
        headset.advertise(true, 7, 80, -50, version);
        headset.advertise(false, 7, 75, -55, version);
        String screen = System.getProperty("screen", "ScanBTDeviceActivity");
        long launchedAt = SystemClock.uptimeMillis();
        // The screen name is resolved inside com.app.ew002.activity; setup runs create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Class.forName("com.app.ew002.activity." + screen)
                .asSubclass(Activity.class)).setup().get();
        String shown = "";
        for (int second = 0; second <= 8; second++) {
            StringBuilder now = new StringBuilder(describe(activity.getWindow().getDecorView()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    now.append("\n  dialog:").append(describe(dialog.getWindow().getDecorView()));
                }
            }
            if (!now.toString().equals(shown)) {
                shown = now.toString();
                // The printed time comes from the clock, not from the loop counter.
                System.out.printf("at %.1f s:%s%n", (SystemClock.uptimeMillis() - launchedAt) / 1000.0, shown);
            }
            if (second == 6) {
                View decor = activity.getWindow().getDecorView();
                // Width and height come from the laid-out decor view; the file is named after the
                // screen.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // Advances the clock one second and runs every main-looper task due by then, including
            // scan timeouts and posted delays.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /**
     * Hidden views add nothing, and text views add their text, marked when disabled. Image views
     * with a drawable add their resource id name, marked moving when a view animation has not
     * ended or an animatable drawable runs. Groups add their visible children in order, and all
     * other views add nothing.
     */
    private static String describe(View view) {
        if (!view.isShown()) {
            return "";
        }
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof TextView) {
            return "\n    [" + ((TextView) view).getText() + "]" + state;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Object image = ((ImageView) view).getDrawable();
            boolean moving = view.getAnimation() != null && !view.getAnimation().hasEnded()
                    || image instanceof Animatable && ((Animatable) image).isRunning();
            return "\n    image " + view.getResources().getResourceEntryName(view.getId()) + (moving ? " (moving)" : "");
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
