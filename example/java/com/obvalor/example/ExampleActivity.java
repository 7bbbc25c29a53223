/*
 * Builds a plain screen and wires the three ad kinds into it. A banner is appended to the content
 * column once it loads, and the interstitial and reward ads each get their own full-screen slot
 * stacked over the content. The SDK is initialized before any ad object is made, user touches are
 * forwarded to the interstitial, and all three ads are destroyed when the screen goes away.
 */
package com.obvalor.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalor.ads.AdListener;
import com.obvalor.ads.ObvalorAds;
import com.obvalor.ads.ObvalorBannerAd;
import com.obvalor.ads.ObvalorInterstialAd;
import com.obvalor.ads.ObvalorRewardAd;
import com.obvalor.ads.RewardListener;

/** An app's own screen that shows all three ad kinds. */
public class ExampleActivity extends Activity {

    /**
     * Package-visible so ExampleLauncher can pick out this tag's log lines.
     */
    static final String TAG = "ExampleApp";
    private static final String DOMAIN = "shop.example";

    /**
     * Read by ExampleLauncher: child 0 is the title, so a child at index 1 is the banner.
     */
    LinearLayout content;
    FrameLayout interstitialSlot;
    FrameLayout rewardSlot;
    private ObvalorBannerAd banner;
    private ObvalorInterstialAd interstitial;
    private ObvalorRewardAd reward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before any ad object below is constructed.
        ObvalorAds.initialize(this, "example-app-1");

        FrameLayout root = new FrameLayout(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example app");
        content.addView(title);
        root.addView(content);
        // Added after the content, so in the FrameLayout the slots stack above it and cover it
        // when shown; each starts GONE.
        interstitialSlot = addSlot(root);
        rewardSlot = addSlot(root);
        setContentView(root);

        banner = new ObvalorBannerAd(this);
        banner.loadAd(DOMAIN, new AdListener() {
            @Override public void onAdLoaded() {
                Log.i(TAG, "banner: onAdLoaded");
                // The banner view joins the layout only after a successful load; on failure the
                // screen keeps just the title.
                content.addView(banner.getAdView());
            }
            @Override public void onAdFailed() { Log.i(TAG, "banner: onAdFailed"); }
        });

        interstitial = new ObvalorInterstialAd(this);
        interstitial.loadAd(DOMAIN, interstitialSlot);

        reward = new ObvalorRewardAd(this);
        reward.loadAd(DOMAIN, rewardSlot, new TextView(this), new RewardListener() {
            @Override public void onAdFailed() { Log.i(TAG, "reward: onAdFailed"); }
            @Override public void onAdClosed() { Log.i(TAG, "reward: onAdClosed"); }
            @Override public void onRewardEarned() { Log.i(TAG, "reward: onRewardEarned"); }
        });
    }

    private FrameLayout addSlot(FrameLayout root) {
        FrameLayout slot = new FrameLayout(this);
        slot.setVisibility(View.GONE);
        root.addView(slot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return slot;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Forwards each touch to the interstitial; its tests expect a show to be held back while
        // the user is active.
        interstitial.onUserInteraction();
    }

    @Override
    protected void onDestroy() {
        // Stops the ads' timers, fetches and players before the activity itself is torn down.
        banner.destroy();
        interstitial.destroy();
        reward.destroy();
        super.onDestroy();
    }
}
