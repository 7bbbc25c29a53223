/*
 * Checks the reward ad in a slot of a real activity. It first shows 30 s after load, counts down
 * to the reward, calls onRewardEarned, then closes by itself or through a video end card, and
 * reports each close once through onAdClosed. The listener appends every callback to events so
 * tests can check their order. Closing before the reward goes through a confirm dialog whose CLOSE
 * button ends the ad without a reward; after the reward the cross closes at once. One test also
 * checks that the reward ad waits while the interstitial is on screen.
 */
package com.obvalor.ads;

import static com.obvalor.ads.StandIns.advance;
import static com.obvalor.ads.StandIns.requests;
import static com.obvalor.ads.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObvalorRewardAdTest {

    private static final String HOST = "ads.example/";

    private Activity activity;
    private FrameLayout container;
    private ObvalorRewardAd ad;
    private final List<String> events = new ArrayList<>();
    private final RewardListener listener = new RewardListener() {
        @Override public void onAdFailed() { events.add("failed"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onRewardEarned() { events.add("reward"); }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.freshServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = StandIns.slot(activity);
        ad = new ObvalorRewardAd(activity);
    }

    @After
    public void tearDown() {
        ad.destroy();
    }

    /**
     * The ad is due 30 s after load; the helper then waits for the slot to be visible and runs 100
     * ms more.
     */
    private void loadAndShow(String domain) throws Exception {
        ad.loadAd(domain, container, new TextView(activity), listener);
        advance(30_000);
        waitFor(() -> container.getVisibility() == View.VISIBLE);
        advance(100);
    }

    /** The view in the ad whose text is the given one, or null. */
    private TextView find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return (TextView) child;
            TextView inside = child instanceof ViewGroup ? find((ViewGroup) child, text) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    private TextView find(String text) {
        return find(container, text);
    }

    private ExoPlayer readyPlayer() throws Exception {
        // The player is expected as the first child of the container's first child.
        PlayerView playerView = (PlayerView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        ExoPlayer player = (ExoPlayer) playerView.getPlayer();
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    private View cross() {
        // Until the end card appears, the cross is the container's last child.
        return container.getChildAt(container.getChildCount() - 1);
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts; a dismissed one gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }


    @Test
    public void imageRewardCountsDownRewardsAndClosesItself() throws Exception {
        loadAndShow("shop.example");
        for (String text : new String[]{"AD", "Teal Games", "Teal Quest", "Sail the teal seas.", "LEARN MORE",
                "INSTALL NOW", "\uD83C\uDF81 Reward in 15s"}) {
            assertTrue(text, find(text) != null);
        }
        // The reward fires 15 s after the show: 100 ms from loadAndShow plus 14 s still shows 1s
        // with no event, and 900 ms more earns it.
        advance(14_000);
        assertTrue(find("\uD83C\uDF81 Reward in 1s") != null);
        assertTrue(events.isEmpty());
        advance(900);
        assertEquals(Arrays.asList("reward"), events);
        assertTrue(find("\uD83C\uDF89 Reward Earned!") != null);
        // 3.5 s after the reward the image ad closes itself and reports closed.
        advance(3_500);
        assertEquals(Arrays.asList("reward", "closed"), events);
        assertEquals(View.GONE, container.getVisibility());
        // The shown duration may round to 17 or 18 s; exactly one of the two requests must be
        // sent.
        waitFor(() -> requests(HOST + "track_duration.php?ad_id=r1&device_id=" + StandIns.DEVICE_ID + "&duration=17").size()
                + requests(HOST + "track_duration.php?ad_id=r1&device_id=" + StandIns.DEVICE_ID + "&duration=18").size() == 1);
        assertEquals(1, requests(HOST + "track.php?ad_id=r1").size());
    }

    @Test
    public void videoRewardPlaysMutedThenShowsTheEndCardWithDefaults() throws Exception {
        loadAndShow("video.example");
        assertTrue(find("Your Brand") != null && find("Explore Now") != null);
        ExoPlayer player = readyPlayer();
        // The video starts muted; the toggle switches the volume between 0 and 1 and changes its
        // own label.
        TextView mute = find("\uD83D\uDD07");
        assertEquals(0f, player.getVolume(), 0f);
        mute.performClick();
        assertEquals(1f, player.getVolume(), 0f);
        assertEquals("\uD83D\uDD0A", mute.getText().toString());
        mute.performClick();
        assertEquals(0f, player.getVolume(), 0f);

        // Halfway through the 30 s video the label reads 15s and the progress bar (child 6) is
        // half the container width, within 1 px.
        advance(15_000);
        assertTrue(find("\uD83C\uDF81 Reward in 15s") != null);
        View progress = container.getChildAt(6);
        assertEquals(container.getWidth() / 2, progress.getLayoutParams().width, 1);
        advance(15_000);
        assertEquals(Arrays.asList("reward"), events);
        assertTrue(find("\uD83C\uDF89 Reward Earned!") != null);
        advance(3_500);
        // After the reward the end card appears with default texts filled in where the ad gives
        // none.
        for (String text : new String[]{"Y", "\u2B50\u2B50\u2B50\u2B50\u2B50  4.5", "\uD83D\uDCE5 10M+ Downloads", "INSTALL NOW"}) {
            assertTrue(text, find(text) != null);
        }
        find("CLOSE").performClick();
        advance(1_000);
        assertEquals(Arrays.asList("reward", "closed"), events);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void backBeforeTheRewardAsksAndCloseGivesNoReward() throws Exception {
        loadAndShow("shop.example");
        advance(2_000);
        // Back before the reward opens the "Close Ad?" dialog; the positive button dismisses it
        // and the ad keeps showing.
        pressBack();
        assertEquals("Close Ad?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(100);
        assertNull(dialog());
        assertEquals(View.VISIBLE, container.getVisibility());

        pressBack();
        assertEquals("CLOSE", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // CLOSE ends the ad with onAdClosed only; even 20 s later no reward is reported.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(20_000);
        assertEquals(Arrays.asList("closed"), events);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void crossAsksBeforeTheRewardAndClosesAtOnceAfterIt() throws Exception {
        loadAndShow("video.example");
        View cross = cross();
        readyPlayer();
        // The cross unlocks 20 s into the show: after 100 ms plus 19.8 s it is still locked, and
        // 100 ms more unlocks it.
        advance(19_800);
        assertFalse(cross.isClickable());
        advance(100);
        cross.performClick();
        // Before the reward the cross asks first; the positive answer keeps the video playing.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(10_200);
        assertEquals(Arrays.asList("reward"), events);
        // After the reward the cross closes without a dialog.
        cross.performClick();
        assertNull(dialog());
        advance(1_000);
        assertEquals(Arrays.asList("reward", "closed"), events);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void buttonsMediaAndEndCardOpenTheClickTrackingUrl() throws Exception {
        loadAndShow("shop.example");
        String clickUrl = "https://ads.example/click.php?ad_id=r1&device_id=" + StandIns.DEVICE_ID;
        find("LEARN MORE").performClick();
        assertEquals(clickUrl, StandIns.startedUrl(activity));
        find("INSTALL NOW").performClick();
        assertEquals(clickUrl, StandIns.startedUrl(activity));
        // Child 1 is the ad's media, which opens the same click URL.
        container.getChildAt(1).performClick();
        assertEquals(clickUrl, StandIns.startedUrl(activity));

        // 45 s later the next ad, r2, is showing; 33.5 s into it, its end card is the container's
        // last child.
        advance(45_000);
        waitFor(() -> container.getVisibility() == View.VISIBLE);
        readyPlayer();
        advance(33_500);
        ViewGroup endCard = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        find(endCard, "INSTALL NOW").performClick();
        assertEquals("https://ads.example/click.php?ad_id=r2&device_id=" + StandIns.DEVICE_ID, StandIns.startedUrl(activity));
    }

    @Test
    public void destroyStopsFetchesTimersAndThePlayer() throws Exception {
        loadAndShow("video.example");
        ExoPlayer player = readyPlayer();
        // destroy idles the player and ends later fetches and callbacks: 90 s pass with no event
        // and no request.
        ad.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        int seen = StandIns.server().requests().size();
        advance(90_000);
        assertTrue(events.isEmpty());
        assertEquals(seen, StandIns.server().requests().size());
    }

    @Test
    public void loadingAgainRestartsTheSchedule() throws Exception {
        ad.loadAd("shop.example", container, new TextView(activity), listener);
        advance(5_000);
        // Reloading at 5 s restarts the 30 s wait: there is no ad request by 34 s, and the ad
        // shows at 35 s.
        ad.loadAd("shop.example", container, new TextView(activity), listener);
        advance(29_000);
        assertTrue(requests(HOST + "get_ad.php").isEmpty());
        advance(1_000);
        waitFor(() -> container.getVisibility() == View.VISIBLE);
    }

    @Test
    public void fullScreenAdsShowOneAtATime() throws Exception {
        FrameLayout interstitialSlot = StandIns.slot(activity);
        ObvalorInterstialAd interstitial = new ObvalorInterstialAd(activity);
        interstitial.loadAd("shop.example", interstitialSlot);
        // Both ads load together; the interstitial shows at 10 s, and the reward ad, due at 30 s,
        // must wait without even requesting an ad.
        ad.loadAd("shop.example", container, new TextView(activity), listener);
        StandIns.waitForRequest("ads-manager.example/media/inter-purple.png");
        advance(10_000);
        assertEquals(View.VISIBLE, interstitialSlot.getVisibility());
        advance(20_100);
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(requests(HOST + "get_ad.php").isEmpty());

        interstitialSlot.getChildAt(interstitialSlot.getChildCount() - 1).performClick();
        advance(1_000);
        // The user stays active from 31 s to 75 s, holding the next interstitial back so the
        // reward ad gets its turn.
        for (int second = 31; second < 75; second++) {
            interstitial.onUserInteraction();
            advance(1_000);
        }
        waitFor(() -> container.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, interstitialSlot.getVisibility());
        advance(20_000);
        assertEquals(Arrays.asList("reward", "closed"), events);
        assertEquals(View.GONE, interstitialSlot.getVisibility());
        // Only after the reward ad has closed does the interstitial show again.
        advance(5_100);
        assertEquals(View.VISIBLE, interstitialSlot.getVisibility());
        interstitial.destroy();
    }
}
