/*
 * Checks the full-screen interstitial in a slot of a real activity. It shows ten seconds after
 * load unless the user is active, displays an image or video with a Visit Now button and a
 * countdown cross that becomes tappable five seconds into the show, and tracks impressions, clicks
 * and shown duration on the local server. Each test starts a fresh server, and tearDown destroys
 * the ad so its timers and player end with the test. The helpers rely on the countdown being the
 * container's last child.
 */
package com.obvalor.ads;

import static com.obvalor.ads.StandIns.advance;
import static com.obvalor.ads.StandIns.requests;
import static com.obvalor.ads.StandIns.waitFor;
import static com.obvalor.ads.StandIns.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObvalorInterstialAdTest {

    /**
     * Host prefix of recorded requests; count() prepends it.
     */
    private static final String HOST = "ads-manager.example/";
    private static final String CLICK_URL = "https://ads-manager.example/click.php?ad_id=";

    private Activity activity;
    private FrameLayout container;
    private ObvalorInterstialAd ad;

    @Before
    public void setUp() throws Exception {
        StandIns.freshServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = StandIns.slot(activity);
        ad = new ObvalorInterstialAd(activity);
    }

    @After
    public void tearDown() {
        ad.destroy();
    }

    /** Loads, waits for the preload to be answered, and runs the clock to the first show. */
    private void loadAndShow(String domain) throws Exception {
        ad.loadAd(domain, container);
        // For shop.example it waits for the preloaded image; other domains wait only for the ad
        // request.
        waitForRequest(HOST + (domain.equals("shop.example") ? "media/inter-purple.png" : "get_ad.php"));
        advance(10_000);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    private <T extends View> T child(Class<T> type) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i))) return type.cast(container.getChildAt(i));
        }
        return null;
    }

    private View countdown() {
        // The close countdown is expected as the container's last child.
        return container.getChildAt(container.getChildCount() - 1);
    }

    private static int count(String request) {
        return requests(HOST + request).size();
    }


    @Test
    public void showsThePreloadedImageAdTenSecondsAfterLoad() throws Exception {
        ad.loadAd("shop.example", container);
        waitForRequest(HOST + "media/inter-purple.png");
        // At 9.9 s after load the slot is still hidden; at exactly 10 s it shows.
        advance(9_900);
        assertEquals(View.GONE, container.getVisibility());
        advance(100);
        assertEquals(View.VISIBLE, container.getVisibility());
        ImageView image = child(ImageView.class);
        assertEquals(Color.rgb(128, 0, 128), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        // A loaded image leaves no progress spinner behind.
        assertNull(child(ProgressBar.class));
        assertEquals("Visit Now", child(Button.class).getText().toString());
        assertEquals(View.VISIBLE, child(Button.class).getVisibility());
        // The cross is not tappable right after the show.
        assertFalse(countdown().isClickable());
        waitFor(() -> count("track.php?ad_id=i1&device_id=" + StandIns.DEVICE_ID) == 1);
    }

    @Test
    public void waitsAndRetriesEveryThreeSecondsWhileTheUserIsActive() throws Exception {
        ad.loadAd("shop.example", container);
        waitForRequest(HOST + "media/inter-purple.png");
        advance(9_000);
        // Touches at 9 s and 12 s must hold the show back until 19 s, with no impression sent
        // before then.
        ad.onUserInteraction();
        advance(3_000);
        ad.onUserInteraction();
        advance(6_900);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, count("track.php"));
        advance(100);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void anImageThatArrivesLateIsNotShownWithAnotherAd() throws Exception {
        // The purple image's answer is held until purple.countDown() below, after the ad is
        // already up and the yellow image is held in turn.
        CountDownLatch purple = StandIns.server().hold("/media/inter-purple.png");
        ad.loadAd("shop.example", container);
        waitForRequest(HOST + "media/inter-purple.png");
        advance(10_000);
        waitFor(() -> child(Button.class) != null && child(Button.class).getVisibility() == View.VISIBLE);
        StandIns.server().hold("/media/inter-yellow.png");
        purple.countDown();
        advance(5_000);
        waitFor(() -> countdown().isClickable());
        countdown().performClick();
        advance(25_000);
        waitFor(() -> child(ImageView.class) != null);
        // After the close, the next show must be the purple i1 ad with its own click URL, not the
        // late image placed in another ad.
        assertEquals(Color.rgb(128, 0, 128), ((BitmapDrawable) child(ImageView.class).getDrawable()).getBitmap().getPixel(0, 0));
        child(ImageView.class).performClick();
        assertEquals(CLICK_URL + "i1&device_id=" + StandIns.DEVICE_ID, StandIns.startedUrl(activity));
    }

    @Test
    public void loadingAgainRestartsTheSchedule() throws Exception {
        ad.loadAd("shop.example", container);
        waitForRequest(HOST + "media/inter-purple.png");
        advance(5_000);
        ad.loadAd("shop.example", container);
        advance(9_900);
        assertEquals(View.GONE, container.getVisibility());
        advance(100);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void videoAdPlaysAndShowsVisitNowWhenReady() throws Exception {
        loadAndShow("video.example");
        PlayerView playerView = child(PlayerView.class);
        ExoPlayer player = (ExoPlayer) playerView.getPlayer();
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertNull(child(ProgressBar.class));
        assertEquals(View.VISIBLE, child(Button.class).getVisibility());
        // The server's video is expected to be 30 s long and to advance with the looper clock: 2 s
        // advanced is 2 s played.
        assertEquals(30_000, player.getDuration());
        advance(2_000);
        assertEquals(2_000, player.getCurrentPosition());
        playerView.performClick();
        assertEquals(CLICK_URL + "i3&device_id=" + StandIns.DEVICE_ID, StandIns.startedUrl(activity));
    }

    @Test
    public void videoThatCannotLoadLeavesTheAdClosable() throws Exception {
        loadAndShow("broken.example");
        // A missing video keeps the spinner up and Visit Now hidden, but the cross still closes
        // the ad.
        waitForRequest(HOST + "media/missing.mp4");
        advance(5_000);
        assertNotNull(child(ProgressBar.class));
        assertEquals(View.GONE, child(Button.class).getVisibility());
        countdown().performClick();
        advance(1_000);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void imageAndVisitNowOpenTheClickTrackingUrl() throws Exception {
        loadAndShow("shop.example");
        child(ImageView.class).performClick();
        assertEquals(CLICK_URL + "i1&device_id=" + StandIns.DEVICE_ID, StandIns.startedUrl(activity));
        // Image and Visit Now lead to the same click URL.
        child(Button.class).performClick();
        assertEquals(CLICK_URL + "i1&device_id=" + StandIns.DEVICE_ID, StandIns.startedUrl(activity));
    }

    @Test
    public void backIsSwallowedAndTheCrossClosesAfterFiveSeconds() throws Exception {
        loadAndShow("shop.example");
        advance(1_000);
        // The ad consumes Back, so the activity does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        // The cross unlocks 5 s into the show: after 1 s plus 3.9 s it is still locked, and 100 ms
        // more unlocks it.
        advance(3_900);
        assertFalse(countdown().isClickable());
        advance(100);
        assertTrue(countdown().isClickable());
        countdown().performClick();
        advance(1_000);
        assertEquals(View.GONE, container.getVisibility());
        // Closing empties the slot and reports a shown duration of 5 s.
        assertEquals(0, container.getChildCount());
        waitFor(() -> count("track_duration.php?ad_id=i1&device_id=" + StandIns.DEVICE_ID + "&duration=5") == 1);
        waitForRequest(HOST + "media/inter-yellow.png");

        // The first show was at 10 s, so the second ad, i2, is due at 40 s, 30 s after the first
        // show; 200 ms earlier the slot is still hidden.
        advance(23_800);
        assertEquals(View.GONE, container.getVisibility());
        advance(200);
        assertEquals(View.VISIBLE, container.getVisibility());
        waitFor(() -> count("track.php?ad_id=i2") == 1);
    }

    @Test
    public void destroyStopsTheShowsAndReleasesThePlayer() throws Exception {
        loadAndShow("video.example");
        ExoPlayer player = (ExoPlayer) child(PlayerView.class).getPlayer();
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        ad.destroy();
        // destroy idles the player at once, and the next 60 s bring no request.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        int seen = StandIns.server().requests().size();
        advance(60_000);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(seen, StandIns.server().requests().size());
    }
}
