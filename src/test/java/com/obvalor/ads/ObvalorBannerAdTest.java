/*
 * Checks the banner ad against a fresh local server per test: the first load and its single
 * impression, the click-through URL and its redirect, the three failure paths, and timed rotation
 * with a preloaded next ad that swaps in only while the view is shown. Tracking is checked by
 * counting the server's recorded requests, and the shown ad is identified by the color of pixel
 * (0,0) of its bitmap. setUp initializes the SDK before the banner is built, and tearDown destroys
 * the banner so no refresh cycle outlives a test.
 */
package com.obvalor.ads;

import static com.obvalor.ads.StandIns.requests;
import static com.obvalor.ads.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObvalorBannerAdTest {

    /**
     * Prefix of impression requests; impressions() appends the ad id and device id.
     */
    private static final String TRACK = "adserver.example/track.php?ad_id=";

    private ObvalorBannerAd banner;
    /**
     * Bumped by the listener and polled by the tests through waitFor.
     */
    private int loaded;
    private int failed;
    private final AdListener listener = new AdListener() {
        @Override public void onAdLoaded() { loaded++; }
        @Override public void onAdFailed() { failed++; }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.freshServer();
        ObvalorAds.initialize(RuntimeEnvironment.getApplication(), "shop-app");
        banner = new ObvalorBannerAd(ObvalorAds.getContext());
    }

    @After
    public void tearDown() {
        banner.destroy();
    }

    private int shownColor() {
        ImageView image = banner.getAdView().findViewById(R.id.ad_image);
        // Top-left pixel tells the ads apart: b1 is red, b2 green, and b3 and b6 blue.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private void loadAndShow(String domain) throws Exception {
        banner.loadAd(domain, listener);
        waitFor(() -> loaded > 0);
        // Puts the ad view into a real activity so it counts as shown, which rotation requires.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(banner.getAdView());
    }

    private static int impressions(String adId) {
        return requests(TRACK + adId + "&device_id=" + StandIns.DEVICE_ID).size();
    }

    @Test
    public void loadShowsTheAdImageAndTracksOneImpression() throws Exception {
        assertEquals("shop-app", ObvalorAds.getAppId());
        banner.loadAd("shop.example", listener);
        waitFor(() -> loaded > 0);
        assertEquals(Color.RED, shownColor());
        assertEquals("AD", ((TextView) banner.getAdView().findViewById(R.id.ad_badge)).getText().toString());
        assertEquals(View.GONE, banner.getAdView().findViewById(R.id.shimmer_view).getVisibility());
        // Waits for the first impression, then runs one more second so that a duplicate would show
        // up before exactly one is asserted.
        waitFor(() -> impressions("b1") > 0);
        StandIns.advance(1000);
        assertEquals(1, loaded);
        assertEquals(0, failed);
        assertEquals(1, impressions("b1"));
    }

    @Test
    public void tapOpensTheClickTrackingUrlThatLeadsToTheRedirect() throws Exception {
        banner.loadAd("shop.example", listener);
        waitFor(() -> loaded > 0);
        banner.getAdView().performClick();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        String clickUrl = "https://adserver.example/click.php?ad_id=b1&device_id=" + StandIns.DEVICE_ID;
        assertEquals(clickUrl, intent.getDataString());

        HttpURLConnection conn = (HttpURLConnection) new URL(clickUrl).openConnection();
        // Without following redirects the test sees the 302 and its Location header instead of the
        // target page.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        assertEquals("https://shop.example/spring-sale", conn.getHeaderField("Location"));
        assertEquals(1, requests("adserver.example/click.php?ad_id=b1").size());
    }

    @Test
    public void failsOnBadAnswerNoAdAndUnreachableServer() throws Exception {
        // Three failures in turn: an empty domain, a domain with no ad, and a stopped server; each
        // must call onAdFailed once and never onAdLoaded.
        banner.loadAd("", listener);
        waitFor(() -> failed == 1);
        new ObvalorBannerAd(RuntimeEnvironment.getApplication()).loadAd("empty.example", listener);
        waitFor(() -> failed == 2);
        StandIns.stopServer();
        new ObvalorBannerAd(RuntimeEnvironment.getApplication()).loadAd("shop.example", listener);
        waitFor(() -> failed == 3);
        assertEquals(0, loaded);
        // The first banner never loaded, so it still has no view.
        assertNull(banner.getAdView());
    }

    @Test
    public void refreshFailuresAreSilentOnceAnAdIsShowing() throws Exception {
        loadAndShow("shop.example");
        StandIns.stopServer();
        // With the server down, the 30 s of refresh must not report failure, and the green ad
        // preloaded before the stop is swapped in.
        StandIns.advance(30_000);
        // Real time for background fetch attempts to fail before the checks.
        Thread.sleep(300);
        StandIns.advance(1000);
        assertEquals(0, failed);
        assertEquals(Color.GREEN, shownColor());
    }

    @Test
    public void rotationSwapsInThePreloadedAdOnlyWhileShown() throws Exception {
        loadAndShow("shop.example");
        StandIns.waitForRequest("adserver.example/media/banner-green.png");
        // 16 s is past the first rotation: the preloaded green b2 is swapped in and tracked
        // exactly once.
        StandIns.advance(16_000);
        waitFor(() -> impressions("b2") == 1);
        assertEquals(Color.GREEN, shownColor());

        // While the view is hidden, a rotation must neither swap the image nor track b3.
        banner.getAdView().setVisibility(View.GONE);
        StandIns.advance(15_000);
        assertEquals(Color.GREEN, shownColor());
        assertEquals(0, impressions("b3"));

        banner.getAdView().setVisibility(View.VISIBLE);
        StandIns.advance(15_000);
        waitFor(() -> impressions("b3") == 1);
        assertEquals(Color.BLUE, shownColor());
        // Rotation stays silent: onAdLoaded keeps the single call from the first load.
        assertEquals(1, loaded);
    }

    @Test
    public void rotationFetchesWhenThePreloadHasNoImageAndTracksOnce() throws Exception {
        // The preloaded next ad from patchy.example has a missing image, so rotation fetches
        // another ad (b6, blue) and never tracks the broken b5.
        loadAndShow("patchy.example");
        StandIns.waitForRequest("adserver.example/media/missing.png");
        StandIns.advance(15_000);
        waitFor(() -> shownColor() == Color.BLUE);
        StandIns.advance(1000);
        assertEquals(1, impressions("b6"));
        assertEquals(0, impressions("b5"));
    }

    @Test
    public void loadingAgainKeepsOneRefreshCycle() throws Exception {
        loadAndShow("shop.example");
        StandIns.advance(5_000);
        // A second load mid-cycle must replace the refresh cycle, not add a second one: 30 s later
        // exactly two more impressions are expected.
        banner.loadAd("shop.example", listener);
        waitFor(() -> loaded == 2);
        waitFor(() -> impressions("b3") == 1);
        int seen = requests(TRACK).size();
        StandIns.advance(30_000);
        // Waits for the two, then one extra second, so a second cycle's extra tracking would raise
        // the count.
        waitFor(() -> requests(TRACK).size() >= seen + 2);
        StandIns.advance(1000);
        assertEquals(seen + 2, requests(TRACK).size());
    }

    @Test
    public void destroyStopsRefreshAndLoadWorksAgain() throws Exception {
        loadAndShow("shop.example");
        StandIns.waitForRequest("adserver.example/media/banner-green.png");
        // After destroy, 45 s pass with no new request and the red ad left in place.
        banner.destroy();
        int seen = StandIns.server().requests().size();
        StandIns.advance(45_000);
        assertEquals(seen, StandIns.server().requests().size());
        assertEquals(Color.RED, shownColor());

        // The same object can load again after destroy, and rotation resumes.
        banner.loadAd("shop.example", listener);
        waitFor(() -> loaded == 2);
        waitFor(() -> impressions("b3") == 1);
        assertEquals(Color.BLUE, shownColor());
    }
}
