package com.obvalor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adserver.AdServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Starts the ad server stand-in once, and waits for the SDK's network threads. */
final class StandIns {

    static final String DEVICE_ID = "test-device-7";
    private static AdServer server;
    private static boolean running;

    private StandIns() { }

    /**
     * The running ad server, its log and rotations cleared; the device gets an ANDROID_ID and no
     * ad is on screen.
     */
    static AdServer freshServer() throws Exception {
        if (server == null) server = new AdServer(Paths.get("stubs"));
        if (!running) server.start();
        running = true;
        server.reset();
        ObvalorRewardAd.isAnyAdShowing = false;
        // Frames run when the clock reaches them, so only the tests move the clock.
        ShadowChoreographer.setPaused(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        return server;
    }

    static AdServer server() {
        return server;
    }

    /** Makes the ad hosts unreachable until the next freshServer(). */
    static void stopServer() {
        server.stop();
        running = false;
    }

    /**
     * Runs the main looper until the condition holds, waiting in real time. The clock moves 1 ms a
     * try, so that a pending frame, and the posts it holds back, can run.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        fail("timed out; the server saw " + server.requests());
    }

    /** Lets the main looper's clock run on, waiting a moment in real time for network threads. */
    static void advance(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, millis - done)));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server has seen a request, and gives its client a moment to read the answer. */
    static void waitForRequest(String prefix) throws InterruptedException {
        waitFor(() -> requests(prefix).size() > 0);
        Thread.sleep(300);
    }

    /** A hidden full-screen slot on the activity's screen, as an app gives the full-screen ads. */
    static FrameLayout slot(Activity activity) {
        FrameLayout slot = new FrameLayout(activity);
        slot.setVisibility(View.GONE);
        activity.addContentView(slot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return slot;
    }

    /** The URL of the ACTION_VIEW Intent that the activity started last. */
    static String startedUrl(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The requests the server saw whose path and query start with the given text. */
    static List<String> requests(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }
}
