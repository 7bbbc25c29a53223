/*
 * Shows full-screen rewarded ads inside a host FrameLayout, using a remote JSON ad service. loadAd
 * schedules a first fetch attempt after an initial delay and then repeating attempts on the
 * main-thread adHandler. Each fetch runs on its own background thread and posts the parsed ad back
 * to the main thread, where displayAd builds the overlay. displayAd then takes either a video path
 * (ExoPlayer, reward when playback ends, celebration, end card) or an image path (fixed countdown,
 * reward, celebration, automatic close). The static isAnyAdShowing flag is set when an ad is built
 * and cleared when closeAdWithFade's fade ends or destroy() runs, so fetch attempts are skipped
 * while an ad is up. Impressions, clicks and time on screen are reported by GET requests that
 * carry the device's ANDROID_ID.
 */
package com.obvalor.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ObvalorRewardAd {

    /**
     * The first fetch attempt comes 30 s after loadAd, and later attempts repeat every 45 s.
     */
    private static final int INITIAL_DELAY_MS = 30_000;
    private static final int REFRESH_INTERVAL_MS = 45_000;
    /**
     * The close control becomes usable 20 s after an ad appears.
     */
    private static final int CLOSE_TIMER_MS = 20_000;
    /**
     * An image ad grants its reward after 15 s. The reward overlay stays 2.5 s, fades take 0.4 s,
     * and the ad fetch uses 10 s for both its connect and its read timeout.
     */
    private static final int IMAGE_REWARD_MS = 15_000;
    private static final int CELEBRATION_DELAY_MS = 2500;
    private static final int FADE_DURATION_MS = 400;
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    /**
     * Host activity. Every view, dialog, intent and resource lookup in this class goes through it.
     */
    private final Activity activity;
    /**
     * Holds only the load and refresh runnables, so clearing it cancels the fetch schedule without
     * touching the celebration or progress handlers.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one player exists at a time. It is released and nulled before a new ad, on close, on
     * destroy and when video setup throws, and the progress updater stops reposting once it is
     * null.
     */
    private ExoPlayer player;
    /**
     * Kept as fields so a new ad can cancel the previous ad's timers and destroy() can cancel
     * them.
     */
    private CountDownTimer closeTimer;
    private CountDownTimer imageAutoCloseTimer;
    /**
     * Reposts itself after each run, so it keeps going until adHandler is cleared by destroy() or
     * by another loadAd.
     */
    private Runnable refreshRunnable;
    /**
     * Reset for each ad in displayAd and set by the video end or the image timer. It decides
     * whether the back key and close button ask for confirmation or close at once.
     */
    private boolean rewardEarned = false;
    /**
     * Checked by the refresh runnables, the fetch result post, the celebration delay and the
     * progress updater, so work queued before destroy() does nothing once it runs.
     */
    private volatile boolean isDestroyed = false;

    /**
     * Starts true for every ad to match the player's initial volume of 0.
     */
    private boolean isMuted = true;
    /**
     * Recreated by each startVideoProgressUpdater call. stopVideoProgressUpdater removes whichever
     * runnable is stored here at the time.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    // ★ Shared flag — blocks showing another ad while one is on screen
    public static volatile boolean isAnyAdShowing = false;

    /**
     * Only stores the activity. Nothing is scheduled until loadAd is called.
     */
    public ObvalorRewardAd(Activity act) {
        this.activity = act;
    }

    /**
     * Sent URL-encoded with every impression, click and duration report.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(
                activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Fire-and-forget report on a new thread. Any failure is swallowed, so the ad flow never waits
     * on it or sees its errors.
     */
    private void trackImpression(String adId) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String api = "https://ads.example/track.php?ad_id=" + adId
                        + "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8");
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                // Opening the input stream sends the request and waits for the response. Closing
                // it at once discards the body, which is never read.
                conn.getInputStream().close();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Built on the calling thread, without a network call. Any exception while encoding, such as a
     * null device id, returns an empty string, and the click handlers then open the raw redirect
     * instead.
     */
    private String getClickTrackingUrl(String adId) {
        try {
            return "https://ads.example/click.php?ad_id=" + adId
                    + "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same fire-and-forget pattern as trackImpression, with the stay duration in whole seconds
     * added as a parameter.
     */
    private void trackAdDuration(String adId, long durationInSeconds) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String api = "https://ads.example/track_duration.php?ad_id=" + adId
                        + "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8")
                        + "&duration=" + durationInSeconds;
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.getInputStream().close();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Starts the fetch schedule. Attempts come at 30 s, then 75 s, 120 s and so on, and each one
     * fetches only when no ad is showing. Calling it again restarts the schedule from zero,
     * because the earlier callbacks are cleared first.
     */
    public void loadAd(String domain,
                       FrameLayout container,
                       TextView oldCloseBtn,
                       RewardListener listener) {

        // This is cleared so the same instance can be loaded again after destroy(). Callbacks
        // queued before destroy() were already removed from adHandler, and those of an earlier
        // loadAd are removed here.
        isDestroyed = false;
        adHandler.removeCallbacksAndMessages(null);

        // The first attempt also creates and posts the refresh runnable, so the refresh interval
        // is counted from the first attempt, not from loadAd.
        adHandler.postDelayed(() -> {
            if (isDestroyed) return;

            // Checked again on the main thread after the fetch, because an ad can appear while the
            // request is in flight.
            if (!isAnyAdShowing) {
                fetchAndShowAd(domain, container, listener);
            }

            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed) return;
                    if (!isAnyAdShowing) {
                        fetchAndShowAd(domain, container, listener);
                    }
                    // Reposting after every attempt, whether or not it fetched, keeps a fixed 45 s
                    // cadence. An ad that closes at 80 s is followed by the next attempt at 120 s.
                    adHandler.postDelayed(this, REFRESH_INTERVAL_MS);
                }
            };
            adHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);

        }, INITIAL_DELAY_MS);
    }

    /**
     * Network work for one ad on a new thread. A non-200 status, a status field other than "1", or
     * any exception ends it silently without calling the listener. onAdFailed fires only when
     * building the views throws on the main thread.
     */
    private void fetchAndShowAd(String domain, FrameLayout container, RewardListener listener) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            BufferedReader in = null;
            try {
                // The timestamp parameter makes every request URL different, so no cached reply is
                // reused.
                String api = "https://ads.example/get_ad.php?domain="
                        + domain + "&type=reward&nocache=" + System.currentTimeMillis();
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(CONNECT_TIMEOUT_MS);
                conn.setRequestMethod("GET");

                // getResponseCode sends the request. Only HTTP 200 goes on to read the body.
                int code = conn.getResponseCode();
                if (code != 200) return;

                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) response.append(line);

                JSONObject json = new JSONObject(response.toString());
                // optString turns a numeric status into its text form, so a reply with status 1
                // also passes.
                if (!json.optString("status").equals("1")) return;

                // Missing format, video, image, redirect and ad_id fields become empty strings.
                // The other fields fall back to the defaults given here.
                String format      = json.optString("format");
                String video       = json.optString("video");
                String image       = json.optString("image");
                String redirect    = json.optString("redirect");
                String ad_id       = json.optString("ad_id");
                String brandName   = json.optString("brand_name", "Your Brand");
                String adTitle     = json.optString("ad_title", "Explore Now");
                String adDesc      = json.optString("ad_description", "Check out our exciting new offers.");
                double rating      = json.optDouble("rating", 4.5);
                String downloads   = json.optString("downloads", "10M+");
                String thumbnail   = json.optString("thumbnail", "");

                // Views may only be touched on the main thread. The destroy flag, the shared flag
                // and the activity state are checked again there because they can change during
                // the network call.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (isDestroyed || isAnyAdShowing) return;
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        displayAd(container, format, video, image, redirect,
                                ad_id, brandName, adTitle, adDesc, rating, downloads,
                                thumbnail, listener);
                    } catch (Exception e) {
                        if (listener != null) listener.onAdFailed();
                    }
                });

            } catch (Exception ignored) {
            } finally {
                try {
                    if (in != null) in.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Builds the overlay in drawing order. Later children draw on top: media, gradient, spinner,
     * badge, sponsor line, reward text, mute button, progress bar, bottom info and close ring. The
     * method then hands the media area to the video or the image setup.
     */
    private void displayAd(FrameLayout container,
                           String format, String video, String image,
                           String redirect, String ad_id,
                           String brandName, String adTitle, String adDesc,
                           double rating, String downloads, String thumbnail,
                           RewardListener listener) {

        // Set before any view work, so refresh attempts that run while this ad is up do not fetch.
        isAnyAdShowing = true;
        rewardEarned = false;
        isMuted = true;
        trackImpression(ad_id);
        // This is in whole seconds of the clock the timers read. closeAdWithFade subtracts it from
        // the close time, so an ad shown at 1000 s and closed at 1037 s reports a duration of 37.
        long showTime = SystemClock.elapsedRealtime() / 1000;

        float d = activity.getResources().getDisplayMetrics().density;

        // Releasing the previous player before removeAllViews drops its PlayerView, so no orphaned
        // player keeps decoding.
        if (player != null) {
            player.release();
            player = null;
        }
        container.removeAllViews();

        container.setBackgroundColor(Color.BLACK);
        container.setVisibility(View.VISIBLE);
        // The container must hold focus for its key listener to receive the back key.
        container.setFocusableInTouchMode(true);
        container.requestFocus();
        container.setOnKeyListener((v, keyCode, event) -> {
            // Back acts on key release only. Before the reward it asks for confirmation. After the
            // reward it is consumed and does nothing, so the close button or end card are the only
            // ways out.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (!rewardEarned) {
                    showCloseConfirmation(container, listener, ad_id, showTime);
                }
                return true;
            }
            return false;
        });

        // The fade starts from alpha 0. closeAdWithFade restores alpha to 1 after its own fade,
        // and that keeps this fade-in visible on the next ad.
        container.setAlpha(0f);
        ObjectAnimator.ofFloat(container, "alpha", 0f, 1f).setDuration(FADE_DURATION_MS).start();

        // Media container
        FrameLayout mediaContainer = new FrameLayout(activity);
        mediaContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        container.addView(mediaContainer);

        // Dark gradient overlay
        View gradientView = new View(activity);
        // Tinted at the top and bottom and clear in the middle, so the badge, buttons and bottom
        // text sit over darker bands.
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#99000000"), Color.TRANSPARENT, Color.parseColor("#CC000000")}
        );
        gradientView.setBackground(gradient);
        gradientView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Full-screen and given the click handler below, so a tap anywhere on the media opens the
        // ad link. Views added after it sit above it and take their own taps.
        container.addView(gradientView);

        // Loading spinner
        ProgressBar spinner = new ProgressBar(activity);
        FrameLayout.LayoutParams spinParams = new FrameLayout.LayoutParams((int)(48*d), (int)(48*d));
        spinParams.gravity = Gravity.CENTER;
        spinner.setLayoutParams(spinParams);
        container.addView(spinner);

        // "AD" badge
        TextView adBadge = new TextView(activity);
        adBadge.setText("AD");
        adBadge.setTextColor(Color.WHITE);
        adBadge.setTextSize(10);
        adBadge.setTypeface(null, Typeface.BOLD);
        adBadge.setGravity(Gravity.CENTER);
        adBadge.setPadding((int)(8*d), (int)(2*d), (int)(8*d), (int)(2*d));
        GradientDrawable adBadgeBg = new GradientDrawable();
        adBadgeBg.setColor(Color.parseColor("#CCFF6600"));
        adBadgeBg.setCornerRadius(8 * d);
        adBadge.setBackground(adBadgeBg);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        badgeParams.gravity = Gravity.TOP | Gravity.START;
        badgeParams.setMargins((int)(12*d), (int)(36*d), 0, 0);
        adBadge.setLayoutParams(badgeParams);
        container.addView(adBadge);

        TextView sponsoredTxt = new TextView(activity);
        sponsoredTxt.setText("Sponsored by Sample Ads");
        sponsoredTxt.setTextColor(Color.parseColor("#AAAAAA"));
        sponsoredTxt.setTextSize(11);
        FrameLayout.LayoutParams spParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        spParams.gravity = Gravity.TOP | Gravity.START;
        spParams.setMargins((int)(50*d), (int)(37*d), 0, 0);
        sponsoredTxt.setLayoutParams(spParams);
        container.addView(sponsoredTxt);

        TextView rewardCountdownTxt = new TextView(activity);
        rewardCountdownTxt.setTextColor(Color.WHITE);
        rewardCountdownTxt.setTextSize(13);
        rewardCountdownTxt.setTypeface(null, Typeface.BOLD);
        rewardCountdownTxt.setGravity(Gravity.CENTER);
        rewardCountdownTxt.setPadding((int)(16*d), (int)(6*d), (int)(16*d), (int)(6*d));
        GradientDrawable rewardBg = new GradientDrawable();
        rewardBg.setColor(Color.parseColor("#99000000"));
        rewardBg.setCornerRadius(20 * d);
        rewardCountdownTxt.setBackground(rewardBg);
        FrameLayout.LayoutParams rcParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        rcParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        rcParams.setMargins(0, (int)(70*d), 0, 0);
        rewardCountdownTxt.setLayoutParams(rcParams);
        container.addView(rewardCountdownTxt);

        TextView muteBtn = new TextView(activity);
        muteBtn.setText("\uD83D\uDD07");
        muteBtn.setTextSize(18);
        muteBtn.setGravity(Gravity.CENTER);
        GradientDrawable muteBg = new GradientDrawable();
        muteBg.setShape(GradientDrawable.OVAL);
        muteBg.setColor(Color.parseColor("#66000000"));
        muteBtn.setBackground(muteBg);
        int muteBtnSize = (int)(36 * d);
        FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams(muteBtnSize, muteBtnSize);
        muteParams.gravity = Gravity.BOTTOM | Gravity.END;
        muteParams.setMargins(0, 0, (int)(16 * d), (int)(80 * d));
        muteBtn.setLayoutParams(muteParams);
        // Stays hidden unless the video path shows it.
        muteBtn.setVisibility(View.GONE);
        container.addView(muteBtn);

        View videoProgressBar = new View(activity);
        videoProgressBar.setBackgroundColor(Color.parseColor("#FF6600"));
        // Zero width at first. The progress updater widens it in pixels as playback advances.
        FrameLayout.LayoutParams progParams = new FrameLayout.LayoutParams(0, (int)(3 * d));
        progParams.gravity = Gravity.BOTTOM;
        videoProgressBar.setLayoutParams(progParams);
        videoProgressBar.setVisibility(View.GONE);
        container.addView(videoProgressBar);

        // Bottom ad info
        LinearLayout bottomLayout = new LinearLayout(activity);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(16 * d);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        bottomParams.gravity = Gravity.BOTTOM;
        // The bottom margin is the density-scaled padding plus 40 raw pixels.
        bottomParams.setMargins(pad, 0, pad, pad + 40);
        bottomLayout.setLayoutParams(bottomParams);

        TextView brandTxt = new TextView(activity);
        brandTxt.setText(brandName);
        brandTxt.setTextColor(Color.WHITE);
        brandTxt.setTextSize(14);
        brandTxt.setTypeface(null, Typeface.BOLD);
        bottomLayout.addView(brandTxt);

        TextView titleTxt = new TextView(activity);
        titleTxt.setText(adTitle);
        titleTxt.setTextColor(Color.WHITE);
        titleTxt.setTextSize(28);
        titleTxt.setTypeface(null, Typeface.BOLD);
        titleTxt.setMaxLines(2);
        titleTxt.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ttlParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ttlParams.setMargins(0, 6, 0, 0);
        titleTxt.setLayoutParams(ttlParams);
        bottomLayout.addView(titleTxt);

        TextView descTxt = new TextView(activity);
        descTxt.setText(adDesc);
        descTxt.setTextColor(Color.parseColor("#E0E0E0"));
        descTxt.setTextSize(14);
        descTxt.setMaxLines(2);
        descTxt.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, 6, 0, 20);
        descTxt.setLayoutParams(descParams);
        bottomLayout.addView(descTxt);

        LinearLayout buttonsLayout = new LinearLayout(activity);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Two children with weight 1 and a sum of 2, so each button takes half the row.
        buttonsLayout.setWeightSum(2f);

        TextView learnBtn = createButton("LEARN MORE", "#33000000", true);
        TextView installBtn = createButton("INSTALL NOW", "#1877F2", false);

        LinearLayout.LayoutParams btn1P = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        btn1P.setMargins(0, 0, 8, 0);
        learnBtn.setLayoutParams(btn1P);
        LinearLayout.LayoutParams btn2P = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        btn2P.setMargins(8, 0, 0, 0);
        installBtn.setLayoutParams(btn2P);

        buttonsLayout.addView(learnBtn);
        buttonsLayout.addView(installBtn);
        bottomLayout.addView(buttonsLayout);
        container.addView(bottomLayout);

        // Uses the click-tracking URL when one could be built and the server's redirect only when
        // it is empty.
        View.OnClickListener adClick = v -> {
            String clickUrl = getClickTrackingUrl(ad_id);
            openLink(clickUrl.isEmpty() ? redirect : clickUrl);
        };
        learnBtn.setOnClickListener(adClick);
        installBtn.setOnClickListener(adClick);
        gradientView.setOnClickListener(adClick);

        // Circular countdown close button
        int btnSize = (int)(36 * d);
        // Shown as a countdown ring that draws its own progress. It stays unclickable until
        // closeTimer finishes.
        CircularCountdownView closeBtn = new CircularCountdownView(activity);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(btnSize, btnSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.setMargins(0, (int)(32 * d), (int)(12 * d), 0);
        closeBtn.setLayoutParams(closeParams);
        closeBtn.setClickable(false);
        container.addView(closeBtn);
        closeBtn.startCountdown(CLOSE_TIMER_MS);

        // Only onFinish matters, so onTick is empty. Cancelling first keeps the previous ad's
        // timer from enabling a close button that has already been removed.
        if (closeTimer != null) closeTimer.cancel();
        closeTimer = new CountDownTimer(CLOSE_TIMER_MS, 50) {
            @Override
            public void onTick(long ms) { }

            @Override
            public void onFinish() {
                closeBtn.showCloseIcon();
                closeBtn.setClickable(true);
                // Before the reward, a tap asks for confirmation. After it, a tap closes at once.
                closeBtn.setOnClickListener(v -> {
                    if (!rewardEarned) {
                        showCloseConfirmation(container, listener, ad_id, showTime);
                    } else {
                        closeAdWithFade(container, listener, ad_id, showTime);
                    }
                });
            }
        }.start();

        // Video is used only when the format is "video" in any letter case and a video URL is
        // present. Every other case, including an empty format, takes the image path.
        if ("video".equalsIgnoreCase(format) && video != null && !video.isEmpty()) {
            setupVideoAd(mediaContainer, container, video, spinner, muteBtn,
                    videoProgressBar, rewardCountdownTxt, image, thumbnail,
                    brandName, adTitle, adDesc, rating, downloads,
                    redirect, ad_id, showTime, listener, d);
        } else {
            setupImageAd(mediaContainer, container, image, spinner,
                    rewardCountdownTxt, ad_id, showTime, listener);
            muteBtn.setVisibility(View.GONE);
            videoProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up a muted player that fills and crops the media area. READY removes the spinner and
     * starts the progress updater. ENDED grants the reward, runs the celebration and then shows
     * the end card. If setup throws, the player is released and no reward is granted, but the
     * close button still becomes usable after its timer.
     */
    private void setupVideoAd(FrameLayout mediaContainer, FrameLayout container,
                              String video, ProgressBar spinner,
                              TextView muteBtn, View videoProgressBar,
                              TextView rewardCountdownTxt,
                              String image, String thumbnail,
                              String brandName, String adTitle, String adDesc,
                              double rating, String downloads,
                              String redirect, String ad_id,
                              long showTime, RewardListener listener, float d) {

        try {
            player = new ExoPlayer.Builder(activity).build();
            player.setVolume(0f);

            PlayerView pv = new PlayerView(activity);
            pv.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            pv.setUseController(false);
            pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            pv.setPlayer(player);
            mediaContainer.addView(pv);

            muteBtn.setVisibility(View.VISIBLE);
            // Toggles between volume 0 and 1 and swaps the button glyph to match.
            muteBtn.setOnClickListener(v -> {
                isMuted = !isMuted;
                player.setVolume(isMuted ? 0f : 1f);
                muteBtn.setText(isMuted ? "\uD83D\uDD07" : "\uD83D\uDD0A");
            });

            videoProgressBar.setVisibility(View.VISIBLE);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // READY can be reported again after buffering. By then the spinner has no
                    // parent, so getParent() returns null and the call throws. The catch absorbs
                    // this.
                    if (state == Player.STATE_READY) {
                        try { ((ViewGroup) spinner.getParent()).removeView(spinner); } catch (Exception ignored) { }
                        startVideoProgressUpdater(container, videoProgressBar, rewardCountdownTxt);
                    }
                    if (state == Player.STATE_ENDED) {
                        stopVideoProgressUpdater();
                        // Set before the listener callback and the celebration, so a close from
                        // here on skips the confirmation.
                        rewardEarned = true;
                        if (listener != null) listener.onRewardEarned();
                        rewardCountdownTxt.setText("\u2705 Reward Earned!");

                        // The end card prefers the thumbnail as the brand icon and falls back to
                        // the main image. If both are empty, it draws the brand's initial.
                        String brandIcon = (thumbnail != null && !thumbnail.isEmpty())
                                ? thumbnail : image;

                        showRewardCelebration(container, () -> {
                            showEndCard(container, brandIcon, brandName, adTitle, adDesc,
                                    rating, downloads, redirect, ad_id, showTime, listener);
                        });
                    }
                }
            });

            // prepare starts loading. With playWhenReady set, playback begins as soon as the
            // player reaches READY.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(video));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);

        } catch (Exception e) {
            if (player != null) { player.release(); player = null; }
        }
    }

    /**
     * The image fills and crops the media area. The reward comes from a fixed timer, not from the
     * image load, so a slow or failed load still earns it after 15 s.
     */
    private void setupImageAd(FrameLayout mediaContainer, FrameLayout container,
                              String image, ProgressBar spinner,
                              TextView rewardCountdownTxt, String ad_id,
                              long showTime, RewardListener listener) {

        ImageView img = new ImageView(activity);
        img.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaContainer.addView(img);

        new ImageLoadTask(image, img) {
            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // Runs after the image task's own post-execute handling. The try absorbs a spinner
                // that has already been detached.
                try { ((ViewGroup) spinner.getParent()).removeView(spinner); } catch (Exception ignored) { }
            }
        }.execute();

        if (imageAutoCloseTimer != null) imageAutoCloseTimer.cancel();
        // Cancelling the previous timer keeps a stale timer from granting a reward on this ad.
        imageAutoCloseTimer = new CountDownTimer(IMAGE_REWARD_MS, 1000) {
            @Override
            public void onTick(long ms) {
                // Integer division plus one shows 15 on the first tick (about 14998 ms left) and 1
                // on the last (about 998 ms left), never 0.
                int secs = (int)(ms / 1000) + 1;
                rewardCountdownTxt.setText("\uD83C\uDF81 Reward in " + secs + "s");
            }
            @Override
            public void onFinish() {
                rewardEarned = true;
                if (listener != null) listener.onRewardEarned();
                rewardCountdownTxt.setText("\u2705 Reward Earned!");
                showRewardCelebration(container, () -> {
                    closeAdWithFade(container, listener, ad_id, showTime);
                });
            }
        }.start();
    }

    /**
     * Polls every 100 ms. The bar's width is the container's width times position over duration:
     * with 1080 px, 7500 ms into 30000 ms, that is 0.25 and 270 px. It has at least 1 px.
     */
    private void startVideoProgressUpdater(FrameLayout container, View progressBar, TextView rewardTxt) {
        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The player reports no positive duration until it is known, so the bar and text
                // wait but polling goes on.
                if (player != null && player.getDuration() > 0) {
                    float progress = (float) player.getCurrentPosition() / player.getDuration();
                    int width = (int)(container.getWidth() * progress);
                    ViewGroup.LayoutParams p = progressBar.getLayoutParams();
                    p.width = Math.max(1, width);
                    progressBar.setLayoutParams(p);

                    if (!rewardEarned) {
                        // Whole seconds are cut down, so 2900 ms left shows 2 s. The text stops
                        // updating once the reward is earned.
                        long remaining = (player.getDuration() - player.getCurrentPosition()) / 1000;
                        remaining = Math.max(0, remaining);
                        rewardTxt.setText("\uD83C\uDF81 Reward in " + remaining + "s");
                    }
                }
                // Stops reposting once the instance is destroyed or the player is released.
                if (!isDestroyed && player != null) {
                    progressHandler.postDelayed(this, 100);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Removes only the runnable stored now. A runnable replaced by a later start call is not
     * removed here.
     */
    private void stopVideoProgressUpdater() {
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Adds a full-screen card on top of the finished video's overlay and fades it in. The install
     * button opens the ad link, and CLOSE closes through the normal path. Returns without any view
     * work if the activity is finishing.
     */
    private void showEndCard(FrameLayout container, String brandIcon,
                             String brandName, String adTitle, String adDesc,
                             double rating, String downloads,
                             String redirect, String ad_id,
                             long showTime, RewardListener listener) {

        if (activity.isFinishing() || activity.isDestroyed()) return;

        float d = activity.getResources().getDisplayMetrics().density;

        LinearLayout endCard = new LinearLayout(activity);
        endCard.setOrientation(LinearLayout.VERTICAL);
        endCard.setGravity(Gravity.CENTER);
        endCard.setBackgroundColor(Color.parseColor("#FF111111"));
        endCard.setPadding((int)(24*d), (int)(40*d), (int)(24*d), (int)(24*d));
        endCard.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        if (brandIcon != null && !brandIcon.isEmpty()) {
            ImageView brandImg = new ImageView(activity);
            int imgSize = (int)(120 * d);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(imgSize, imgSize);
            imgParams.gravity = Gravity.CENTER;
            brandImg.setLayoutParams(imgParams);
            brandImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable imgBg = new GradientDrawable();
            imgBg.setCornerRadius(16 * d);
            imgBg.setColor(Color.parseColor("#333333"));
            brandImg.setBackground(imgBg);
            brandImg.setClipToOutline(true);
            endCard.addView(brandImg);
            new ImageLoadTask(brandIcon, brandImg).execute();
        } else {
            TextView brandInitial = new TextView(activity);
            // The first character of the brand name, upper-cased. An empty or null name falls back
            // to "A".
            String initial = (brandName != null && !brandName.isEmpty())
                    ? brandName.substring(0, 1).toUpperCase() : "A";
            brandInitial.setText(initial);
            brandInitial.setTextColor(Color.WHITE);
            brandInitial.setTextSize(48);
            brandInitial.setTypeface(null, Typeface.BOLD);
            brandInitial.setGravity(Gravity.CENTER);
            int imgSize = (int)(120 * d);
            LinearLayout.LayoutParams initParams = new LinearLayout.LayoutParams(imgSize, imgSize);
            initParams.gravity = Gravity.CENTER;
            brandInitial.setLayoutParams(initParams);
            GradientDrawable initBg = new GradientDrawable();
            initBg.setCornerRadius(16 * d);
            initBg.setColor(Color.parseColor("#FF6600"));
            brandInitial.setBackground(initBg);
            endCard.addView(brandInitial);
        }

        TextView brandTxt = new TextView(activity);
        brandTxt.setText(brandName);
        brandTxt.setTextColor(Color.WHITE);
        brandTxt.setTextSize(20);
        brandTxt.setTypeface(null, Typeface.BOLD);
        brandTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        bParams.setMargins(0, (int)(16*d), 0, 0);
        brandTxt.setLayoutParams(bParams);
        endCard.addView(brandTxt);

        // A rating of 4.5 gives five stars followed by "  4.5".
        String stars = getStarString(rating);
        TextView ratingTxt = new TextView(activity);
        ratingTxt.setText(stars + "  " + rating);
        ratingTxt.setTextColor(Color.parseColor("#FFD700"));
        ratingTxt.setTextSize(16);
        ratingTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rParams.setMargins(0, (int)(8*d), 0, 0);
        ratingTxt.setLayoutParams(rParams);
        endCard.addView(ratingTxt);

        TextView downloadsTxt = new TextView(activity);
        downloadsTxt.setText("\uD83D\uDCE5 " + downloads + " Downloads");
        downloadsTxt.setTextColor(Color.parseColor("#AAAAAA"));
        downloadsTxt.setTextSize(13);
        downloadsTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dParams.setMargins(0, (int)(4*d), 0, (int)(16*d));
        downloadsTxt.setLayoutParams(dParams);
        endCard.addView(downloadsTxt);

        TextView titleTxt = new TextView(activity);
        titleTxt.setText(adTitle);
        titleTxt.setTextColor(Color.WHITE);
        titleTxt.setTextSize(18);
        titleTxt.setGravity(Gravity.CENTER);
        titleTxt.setMaxLines(2);
        endCard.addView(titleTxt);

        TextView descTxt = new TextView(activity);
        descTxt.setText(adDesc);
        descTxt.setTextColor(Color.parseColor("#CCCCCC"));
        descTxt.setTextSize(14);
        descTxt.setGravity(Gravity.CENTER);
        descTxt.setMaxLines(3);
        LinearLayout.LayoutParams deParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        deParams.setMargins(0, (int)(8*d), 0, (int)(24*d));
        descTxt.setLayoutParams(deParams);
        endCard.addView(descTxt);

        TextView installBtn = new TextView(activity);
        installBtn.setText("INSTALL NOW");
        installBtn.setTextColor(Color.WHITE);
        installBtn.setTextSize(16);
        installBtn.setTypeface(null, Typeface.BOLD);
        installBtn.setGravity(Gravity.CENTER);
        installBtn.setPadding(0, (int)(14*d), 0, (int)(14*d));
        GradientDrawable installBg = new GradientDrawable();
        installBg.setColor(Color.parseColor("#1877F2"));
        installBg.setCornerRadius(12 * d);
        installBtn.setBackground(installBg);
        LinearLayout.LayoutParams inParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        inParams.setMargins(0, 0, 0, (int)(12*d));
        installBtn.setLayoutParams(inParams);
        installBtn.setOnClickListener(v -> {
            String clickUrl = getClickTrackingUrl(ad_id);
            openLink(clickUrl.isEmpty() ? redirect : clickUrl);
        });
        endCard.addView(installBtn);

        TextView closeEndBtn = new TextView(activity);
        closeEndBtn.setText("CLOSE");
        closeEndBtn.setTextColor(Color.parseColor("#AAAAAA"));
        closeEndBtn.setTextSize(14);
        closeEndBtn.setGravity(Gravity.CENTER);
        closeEndBtn.setPadding(0, (int)(10*d), 0, (int)(10*d));
        closeEndBtn.setOnClickListener(v -> closeAdWithFade(container, listener, ad_id, showTime));
        endCard.addView(closeEndBtn);

        endCard.setAlpha(0f);
        container.addView(endCard);
        ObjectAnimator.ofFloat(endCard, "alpha", 0f, 1f).setDuration(FADE_DURATION_MS).start();
    }

    /**
     * Vibrates for 200 ms, fades in a dark overlay, scales the check mark from 0.3 to full size,
     * and after 2.5 s removes the overlay and runs onComplete. If the activity is already
     * finishing, it returns before any of this, and onComplete is not run.
     */
    private void showRewardCelebration(FrameLayout container, Runnable onComplete) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        float d = activity.getResources().getDisplayMetrics().density;

        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // VibrationEffect exists from API 26. Older devices use the duration-only
                // overload. Any failure here, such as a missing vibrate permission, is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(200);
                }
            }
        } catch (Exception ignored) { }

        FrameLayout celebration = new FrameLayout(activity);
        celebration.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        celebration.setBackgroundColor(Color.parseColor("#CC000000"));

        LinearLayout celebContent = new LinearLayout(activity);
        celebContent.setOrientation(LinearLayout.VERTICAL);
        celebContent.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ccParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        celebContent.setLayoutParams(ccParams);

        TextView checkmark = new TextView(activity);
        checkmark.setText("\u2705");
        checkmark.setTextSize(64);
        checkmark.setGravity(Gravity.CENTER);
        celebContent.addView(checkmark);

        TextView rewardTxt = new TextView(activity);
        rewardTxt.setText("\uD83C\uDF89 Reward Earned!");
        rewardTxt.setTextColor(Color.WHITE);
        rewardTxt.setTextSize(24);
        rewardTxt.setTypeface(null, Typeface.BOLD);
        rewardTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rtParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rtParams.setMargins(0, (int)(16*d), 0, 0);
        rewardTxt.setLayoutParams(rtParams);
        celebContent.addView(rewardTxt);

        celebration.addView(celebContent);

        celebration.setAlpha(0f);
        // Added last, so it covers the ad and the close ring while it is shown.
        container.addView(celebration);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(celebration, "alpha", 0f, 1f);
        fadeIn.setDuration(300);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(checkmark, "scaleX", 0.3f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(checkmark, "scaleY", 0.3f, 1f);
        scaleX.setDuration(400);
        scaleY.setDuration(400);

        fadeIn.start();
        scaleX.start();
        scaleY.start();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This handler is not adHandler, so destroy() stops it through the flag.
            if (isDestroyed) return;
            try {
                container.removeView(celebration);
                if (onComplete != null) onComplete.run();
            } catch (Exception ignored) { }
        }, CELEBRATION_DELAY_MS);
    }

    /**
     * A dialog the user cannot cancel. One button only dismisses it, so the ad and its timers go
     * on unchanged. The other closes the ad with the reward still unearned.
     */
    private void showCloseConfirmation(FrameLayout container, RewardListener listener,
                                       String ad_id, long showTime) {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        new AlertDialog.Builder(activity)
                .setTitle("Close Ad?")
                .setMessage("Are you sure? You'll lose your reward!")
                .setPositiveButton("KEEP WATCHING", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setNegativeButton("CLOSE", (dialog, which) -> {
                    dialog.dismiss();
                    closeAdWithFade(container, listener, ad_id, showTime);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Reports the time on screen first: shown at 1000 s and closed at 1037 s, it reports 37. It
     * then stops the updater, image timer and player, clears the views and fades out the empty
     * black container.
     */
    private void closeAdWithFade(FrameLayout container, RewardListener listener,
                                 String ad_id, long showTime) {
        long stayDuration = (SystemClock.elapsedRealtime() / 1000) - showTime;
        trackAdDuration(ad_id, stayDuration);

        stopVideoProgressUpdater();
        // An image ad closed before its reward must not earn it later.
        if (imageAutoCloseTimer != null) imageAutoCloseTimer.cancel();
        if (player != null) { player.stop(); player.release(); player = null; }

        // Removing the views detaches the close ring, which stops its redraw loop through
        // onDetachedFromWindow.
        container.removeAllViews();
        container.setBackgroundColor(Color.BLACK);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(container, "alpha", 1f, 0f);
        fadeOut.setDuration(FADE_DURATION_MS);
        // The shared flag is cleared only when the fade ends, so a refresh attempt during the 0.4
        // s fade still skips fetching.
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // ★ Release the shared flag so the next ad cycle can show
                isAnyAdShowing = false;
                container.setVisibility(View.GONE);
                // Alpha goes back to 1 while hidden, so the next displayAd can fade in from 0
                // again.
                container.setAlpha(1f);
                container.setOnKeyListener(null);
                if (listener != null) listener.onAdClosed();
            }
        });
        fadeOut.start();
    }

    /**
     * Builds the white bold label used for the two overlay buttons, on a rounded background.
     * withBorder adds a white outline 2 raw pixels wide.
     */
    private TextView createButton(String text, String bgColor, boolean withBorder) {
        float d = activity.getResources().getDisplayMetrics().density;
        TextView btn = new TextView(activity);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(14);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, (int)(12*d), 0, (int)(12*d));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(bgColor));
        shape.setCornerRadius(12 * d);
        if (withBorder) shape.setStroke(2, Color.WHITE);
        btn.setBackground(shape);
        return btn;
    }

    /**
     * One star is added per whole point, plus another when the fraction is at least 0.3. So 4.2
     * gives 4, and 4.3 and 4.5 give 5. Ratings below 1 give none, and there is no upper cap. The
     * tiny margin absorbs the rounding of the subtraction, where 4.3 - 4 gives 0.29999...
     */
    private String getStarString(double rating) {
        int full = (int) rating;
        boolean half = (rating - full) + 1e-9 >= 0.3;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < full; i++) sb.append("\u2B50");
        if (half) sb.append("\u2B50");
        return sb.toString();
    }

    /**
     * Null or empty URLs and a finishing activity are ignored. Exceptions from startActivity, such
     * as having no app to handle the URL, are swallowed.
     */
    private void openLink(String url) {
        try {
            if (url != null && !url.isEmpty() && !activity.isFinishing()) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Stops the schedule, updater, timers and player. It does not touch the container or its views
     * and does not call the listener. The shared flag is static, so resetting it affects every
     * instance.
     */
    public void destroy() {
        isDestroyed = true;
        isAnyAdShowing = false;  // ★ Always reset the shared flag on destroy
        adHandler.removeCallbacksAndMessages(null);
        stopVideoProgressUpdater();
        if (closeTimer != null)        { closeTimer.cancel();        closeTimer = null; }
        if (imageAutoCloseTimer != null) { imageAutoCloseTimer.cancel(); imageAutoCloseTimer = null; }
        if (player != null)            { player.release();           player     = null; }
    }

    // ─────────────────────────── Circular Countdown View ─────────────────────

    private static class CircularCountdownView extends View {

        /**
         * Filled disc behind the ring. The arc and text paints follow.
         */
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint;
        private final Paint textPaint;
        private final RectF arcRect;

        /**
         * Holds the close timer's length until startCountdown sets it.
         */
        private long totalDuration = CLOSE_TIMER_MS;
        private long startTimeMs = 0;
        private boolean showClose = false;
        private boolean isRunning = false;

        /**
         * Used only for the redraw loop, so clearing it affects nothing outside this view.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public CircularCountdownView(Context context) {
            super(context);

            bgPaint.setColor(Color.parseColor("#99000000"));
            bgPaint.setStyle(Paint.Style.FILL);

            arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(Color.parseColor("#FF6600"));
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(5f);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            arcRect = new RectF();
        }

        /**
         * The view keeps its own start, on the clock closeTimer reads, and redraws every 30 ms. It
         * does not follow closeTimer.
         */
        public void startCountdown(long ms) {
            this.totalDuration = ms;
            this.startTimeMs = SystemClock.elapsedRealtime();
            this.showClose = false;
            this.isRunning = true;
            tick();
        }

        /**
         * While running it invalidates and reposts itself every 30 ms, about 33 redraws a second,
         * and each onDraw reads the clock again.
         */
        private void tick() {
            if (!isRunning) return;
            invalidate();
            handler.postDelayed(this::tick, 30);
        }

        /**
         * Ends the redraw loop and draws the close glyph from then on.
         */
        public void showCloseIcon() {
            this.showClose = true;
            this.isRunning = false;
            handler.removeCallbacksAndMessages(null);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Uses half of the smaller side, so the disc and glyphs stay inside a non-square view.
            // The disc is inset by 3 px.
            float r  = Math.min(cx, cy);

            canvas.drawCircle(cx, cy, r - 3, bgPaint);

            // Ascent is negative, so this centers the glyphs vertically. With an ascent of -20 and
            // a descent of 5, the baseline sits 7.5 px below the center.
            float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;

            if (showClose) {
                textPaint.setTextSize(r * 0.9f);
                canvas.drawText("\u2715", cx, textY, textPaint);
            } else {
                float pad = 5f;
                arcRect.set(pad, pad, getWidth() - pad, getHeight() - pad);

                long elapsed = SystemClock.elapsedRealtime() - startTimeMs;
                // The ring fills clockwise from the top: 5000 ms of 20000 sweeps 90°. The sweep is
                // capped at a full circle once the time has passed.
                float sweep  = Math.min(1f, (float)elapsed / totalDuration) * 360f;
                canvas.drawArc(arcRect, -90, sweep, false, arcPaint);

                // Remaining seconds are rounded up, so 19.2 s shows 20 and 0.4 s shows 1. The
                // value stays at 0 once the time has passed.
                int secs = Math.max(0, (int) Math.ceil((totalDuration - elapsed) / 1000.0));
                textPaint.setTextSize(r * 0.75f);
                canvas.drawText(String.valueOf(secs), cx, textY, textPaint);
            }
        }

        /**
         * Stops the loop when the view leaves the window, so the handler does not keep posting
         * redraws for a removed view.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            isRunning = false;
            handler.removeCallbacksAndMessages(null);
        }
    }
}
