/*
 * Drives the example screen in 100 ms slices of main-looper time, printing each new ExampleApp log
 * line and each change in what the banner, interstitial and reward slots show. After every slice
 * it acts as the user: it taps a clickable close countdown in either slot and answers any showing
 * dialog with its negative button. The server is started before the activity is built and stopped
 * after the activity is destroyed.
 */
package com.obvalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host for the example: starts ExampleActivity under Robolectric against the ad server
 * stand-in, runs about two minutes of app time, and prints the app's log and what shows. Like a
 * user, it taps a full-screen ad's close button once it can.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(Paths.get("stubs"));
        server.start();
        // Fixes the device id before the activity runs, so ad requests carry a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication()
                .getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        long start = SystemClock.uptimeMillis();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity app = controller.get();
        String shown = "";
        int logged = 0;
        // 1200 steps of 100 ms give 120 s of app time.
        for (int step = 0; step < 1200; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep lets work on other threads, such as network fetches, progress
            // between slices.
            Thread.sleep(10);
            // Elapsed app time in seconds; e.g. 12300 ms prints as "[ 12.3 s] ".
            String time = String.format("[%5.1f s] ", (SystemClock.uptimeMillis() - start) / 1000.0);
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(ExampleActivity.TAG);
            // logged counts the entries already printed, so each log line prints once.
            for (; logged < log.size(); logged++) System.out.println(time + "log: " + log.get(logged).msg);
            // The banner is child 1 of the content column once added; before that it describes as
            // "-".
            String now = "banner " + describe(app.content.getChildCount() > 1 ? app.content.getChildAt(1) : null)
                    + " | interstitial " + describe(app.interstitialSlot)
                    + " | reward " + describe(app.rewardSlot);
            // Prints only on a change, and updates shown in the same expression.
            if (!now.equals(shown)) System.out.println(time + "shows: " + (shown = now));
            tapClose(app.interstitialSlot);
            tapClose(app.rewardSlot);
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void tapClose(ViewGroup slot) {
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            // Matched by class name; the countdown is clickable only once closing is allowed.
            if (child.getClass().getSimpleName().equals("CircularCountdownView") && child.isClickable()) {
                System.out.println("           user taps the close button");
                child.performClick();
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("           user answers \"" + shadowOf(dialog).getTitle() + "\" with CLOSE");
            // The negative button is the CLOSE answer of the reward ad's close dialog.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }

    /** The views that show, with their texts and whether an image is set. */
    private static String describe(View view) {
        // "-" marks an absent or hidden view; the group loop below drops it, as it drops empty
        // parts, so only visible content is listed.
        if (view == null || view.getVisibility() != View.VISIBLE) return "-";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "'" + text + "'";
        }
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null ? "image" : "";
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder parts = new StringBuilder();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            String part = describe(group.getChildAt(i));
            if (!part.isEmpty() && !part.equals("-")) parts.append(parts.length() > 0 ? " " : "").append(part);
        }
        // A PlayerView is prefixed with "video", so a player with no visible text still describes
        // as "video ".
        return view.getClass().getSimpleName().equals("PlayerView") ? "video " + parts : parts.toString();
    }
}
