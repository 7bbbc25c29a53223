package com.obvalor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObvalorBannerAdTest {

    private ObvalorBannerAd banner;
    private int loaded;
    private int failed;
    private final AdListener listener = new AdListener() {
        @Override public void onAdLoaded() { loaded++; }
        @Override public void onAdFailed() { failed++; }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.freshServer();
        banner = new ObvalorBannerAd(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        banner.destroy();
    }

    @Test
    public void loadShowsTheAdImageAndTracksOneImpression() throws Exception {
        banner.loadAd("shop.example", listener);
        StandIns.waitFor(() -> loaded > 0);
        ImageView image = banner.getAdView().findViewById(R.id.ad_image);
        BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
        assertNotNull(shown);
        assertEquals(Color.RED, shown.getBitmap().getPixel(0, 0));
        assertEquals("AD", ((TextView) banner.getAdView().findViewById(R.id.ad_badge)).getText().toString());
        StandIns.waitFor(() -> StandIns.requests("adserver.example/track.php").size() > 0);
        assertEquals(1, loaded);
        assertEquals(0, failed);
        assertEquals(1, StandIns.requests("adserver.example/track.php?ad_id=b1&device_id=" + StandIns.DEVICE_ID).size());
    }
}
