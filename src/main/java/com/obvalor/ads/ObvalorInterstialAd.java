/*
 * Runs a timed interstitial ad inside a host FrameLayout: loadAd schedules a first attempt after
 * 10 s and then one every 30 s on a main-thread Handler. Each attempt is skipped while another ad
 * is showing, and postponed in 3 s steps while the user touched the app within the last 5 s.
 * Otherwise it shows ad JSON cached by a background preload, or fetches it on a worker thread and
 * posts the display back to the main thread. displayAd builds a spinner, a video or image view, a
 * Visit Now button and a circular countdown that becomes a close button after 5 s. Closing fades
 * the container out, clears the shared showing flag, reports how long the ad stayed up and starts
 * the next preload, while destroy stops all scheduled work.
 */
package com.obvalor.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * One instance serves one host Activity: view work and Handler callbacks run on the main looper,
 * and every network request runs on a newly started plain Thread.
 */
public class ObvalorInterstialAd {

    // ==========================================
    // --- Configuration Constants (changeable) ---
    // ==========================================
    private static final int INITIAL_DELAY_MS = 10000;      // 10 seconds after loadAd()
    /**
     * The recurring runnable reposts itself this long after each attempt, whether or not that
     * attempt showed an ad, so the interval does not count from when an ad is closed.
     */
    private static final int REFRESH_INTERVAL_MS = 30000;    // 30 seconds between ad attempts
    /**
     * Used by both the close timer and the countdown arc, so the X appears as the arc completes
     * its full circle.
     */
    private static final int CLOSE_TIMER_MS = 5000;          // 5 seconds before close button appears
    /**
     * Compared with the uptimeMillis gap since the last onUserInteraction call.
     */
    private static final int IDLE_THRESHOLD_MS = 5000;       // 5 seconds of user inactivity
    /**
     * Each retry is its own one-shot post and leaves the 30 s refresh schedule untouched; a retry
     * chain ends once an attempt gets past the idle check or bails on an earlier check.
     */
    private static final int SMART_RETRY_MS = 3000;          // Retry every 3s while user is active
    /**
     * Both timeouts apply to the ad JSON and image requests; the tracking calls set only a fixed 5
     * s connect timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * Shared by the fade-in in displayAd and the fade-out on close.
     */
    private static final int FADE_DURATION_MS = 400;

    // ==========================================
    // --- Fields ---
    // ==========================================
    private final Activity activity;
    /**
     * Holds the first-ad runnable, the refresh runnable and the smart retries, so a single
     * removeCallbacksAndMessages(null) in loadAd or destroy cancels all of them.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once the first attempt runs, then reposts itself through adHandler after each
     * attempt.
     */
    private Runnable refreshRunnable;
    /**
     * At most one player is held at a time; it is released before a new ad is built, when an ad is
     * closed, and in destroy.
     */
    private ExoPlayer player;
    /**
     * Kept so a new display or destroy can cancel a countdown that is still pending.
     */
    private CountDownTimer closeTimer;
    /**
     * Set by destroy and cleared by loadAd; every scheduled or posted display step checks it
     * before touching views.
     */
    private volatile boolean isActivityDestroyed = false;

    // Pre-loaded ad data
    private volatile JSONObject cachedAdData = null;
    /**
     * Filled only for non-video ads; the next image display uses it and clears it, and destroy
     * recycles it.
     */
    private Bitmap cachedBitmap = null;
    /**
     * Set before the worker starts and cleared in its finally block, so at most one preload runs
     * at a time; a call made during one is dropped, not queued.
     */
    private volatile boolean isPreloading = false;

    // Domain passed to the last loadAd() call
    private String currentDomain = "";

    // User idle tracking
    private volatile long lastUserInteractionTime = SystemClock.uptimeMillis();

    /**
     * Only stores the Activity; nothing is scheduled until loadAd is called.
     */
    public ObvalorInterstialAd(Activity act) {
        this.activity = act;
    }

    /**
     * Reads the Settings.Secure ANDROID_ID; if URL-encoding it fails, the callers' catch blocks
     * drop the tracking call or return an empty click URL.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fire-and-forget: the request runs on its own thread, the response body is never read, and
     * any failure is swallowed so display is never affected.
     */
    private void trackImpression(String adId) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String api = "https://ads-manager.example/track.php?ad_id=" + adId +
                        "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8");
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                // Opening the input stream is what sends the GET; closing it right away discards
                // the body.
                conn.getInputStream().close();
            } catch (Exception e) {
                // Silent fail
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * An empty result makes the click handlers open the ad's redirect URL directly instead of
     * going through the tracking URL.
     */
    private String getClickTrackingUrl(String adId) {
        try {
            return "https://ads-manager.example/click.php?ad_id=" + adId +
                    "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same pattern as trackImpression, with the stay time in whole seconds added as a parameter.
     */
    private void trackAdDuration(String adId, long durationInSeconds) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String api = "https://ads-manager.example/track_duration.php?ad_id=" + adId +
                             "&device_id=" + URLEncoder.encode(getDeviceId(), "UTF-8") +
                             "&duration=" + durationInSeconds;
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.getInputStream().close();
            } catch (Exception e) {
                // Silent fail
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Call this from the app's main Activity (or its touch listener)
     * to register user interaction. Pauses ad display while user is active.
     */
    public void onUserInteraction() {
        // Only the timestamp is stored, so an ad that is already on screen stays up; the next
        // attempt reads this value through isUserIdle.
        lastUserInteractionTime = SystemClock.uptimeMillis();
    }

    /**
     * Returns true if user has been idle for at least IDLE_THRESHOLD_MS.
     */
    private boolean isUserIdle() {
        // The interaction time starts at construction, so the first 5 s after construction count
        // as active. For example, an interaction at t = 0 makes the user idle from t = 5000 ms.
        // It reads the clock that adHandler's delays run on, so the 3 s retries and this rule agree.
        return (SystemClock.uptimeMillis() - lastUserInteractionTime) >= IDLE_THRESHOLD_MS;
    }

    // ==========================================
    // --- Pre-loading (background, no display) ---
    // ==========================================

    /**
     * Pre-loads the next ad data in a background thread.
     * Called when loadAd() starts and after each dismiss.
     * Only stores the text data and image bitmap — does NOT prepare video.
     */
    private void preloadAd(String domain) {
        // A destroyed instance never starts a preload, and a preload already in flight makes this
        // call a no-op.
        if (isPreloading || isActivityDestroyed) return;
        isPreloading = true;

        new Thread(() -> {
            HttpURLConnection conn = null;
            BufferedReader in = null;
            try {
                // The millisecond timestamp makes each URL unique, so no HTTP cache can return an
                // earlier ad.
                String api = "https://ads-manager.example/get_ad.php?domain=" + domain
                        + "&type=interstitial&nocache=" + System.currentTimeMillis();
                URL url = new URL(api);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");

                // A non-200 answer leaves any earlier unconsumed ad in the cache; the finally
                // block runs after this return as well.
                if (conn.getResponseCode() != 200) {
                    isPreloading = false;
                    return;
                }

                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators; the JSON parser treats line breaks as
                // whitespace, so nothing is lost.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }

                JSONObject json = new JSONObject(response.toString());
                // A missing status gives the empty string, so such a response is not cached at
                // all.
                if (json.optString("status").equals("1")) {
                    // Pre-download image bitmap
                    String format = json.optString("format");
                    String imageUrl = json.optString("image");
                    // optString returns an empty string rather than null, so the emptiness test is
                    // the one that filters a missing image URL; video ads skip the download
                    // because only image ads use the bitmap.
                    if (!"video".equalsIgnoreCase(format) && imageUrl != null && !imageUrl.isEmpty()) {
                        HttpURLConnection imgConn = null;
                        try {
                            imgConn = (HttpURLConnection) new URL(imageUrl).openConnection();
                            imgConn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                            imgConn.setReadTimeout(READ_TIMEOUT_MS);
                            InputStream imgStream = imgConn.getInputStream();
                            // decodeStream returns null for data it cannot decode; displayAd then
                            // sees no bitmap and loads the image itself.
                            cachedBitmap = BitmapFactory.decodeStream(imgStream);
                            imgStream.close();
                        } catch (Exception e) {
                            // The ad data is still cached after a failed download, so the image is
                            // fetched again when the ad is shown.
                            cachedBitmap = null;
                        } finally {
                            if (imgConn != null) imgConn.disconnect();
                        }
                    }
                    // Stored after its image, so a show never takes the data while its bitmap is
                    // still on the way.
                    cachedAdData = json;
                }
            } catch (Exception e) {
                // Any network or parse error empties the cache, dropping an earlier ad that was
                // not yet shown.
                cachedAdData = null;
            } finally {
                try {
                    if (in != null) in.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignored) {}
                isPreloading = false;
            }
        }).start();
    }

    // ==========================================
    // --- Main Load Logic ---
    // ==========================================

    /**
     * Call this once (e.g. in onCreate or onStart) with the adContainer.
     * It sets up the first delayed ad and then tries to show an ad every 30s.
     * User can still close ads — only auto-display is managed.
     * A later call replaces the schedule of the earlier one.
     */
    public void loadAd(String domain, FrameLayout container) {
        // Re-arms an instance that destroy had stopped.
        isActivityDestroyed = false;
        // Drops the first-ad, refresh and retry callbacks of an earlier call; worker threads and
        // the close timer already running are not affected.
        adHandler.removeCallbacksAndMessages(null);
        currentDomain = domain;

        // Pre-load first ad immediately in background so it's ready by 10s
        preloadAd(domain);

        // First ad: show after 10 seconds
        adHandler.postDelayed(() -> {
            if (isActivityDestroyed) return;
            tryShowAd(domain, container);

            // Set up recurring refresh every 30s
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed) return;
                    tryShowAd(domain, container);
                    // Reposted even when the attempt was skipped, so the cycle lasts until destroy
                    // or the next loadAd.
                    adHandler.postDelayed(this, REFRESH_INTERVAL_MS);
                }
            };
            adHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);

        }, INITIAL_DELAY_MS);
    }

    /**
     * Tries to show an ad. Bails if the activity is gone or another ad is showing;
     * the next refresh cycle tries again and a pre-loaded ad stays ready.
     * Skips if user is currently active (smart retry every 3s until idle).
     */
    private void tryShowAd(String domain, FrameLayout container) {
        if (isActivityDestroyed) return;
        // This static flag is also set and cleared by this class, so either another ad or this
        // interstitial already on screen blocks the attempt; no retry is posted here, and the next
        // refresh tries again.
        if (ObvalorRewardAd.isAnyAdShowing) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // Smart retry: if user is active, retry in 3s (without resetting 30s timer)
        if (!isUserIdle()) {
            // Example: a touch at t = 38 s makes the 40 s attempt see only 2 s of inactivity, so
            // it retries at 43 s, where 5 s have passed and the ad is shown.
            adHandler.postDelayed(() -> tryShowAd(domain, container), SMART_RETRY_MS);
            return;
        }

        // A live fetch does not fill the cache; only preloads do.
        if (cachedAdData != null) {
            showPreloadedAd(container, domain);
        } else {
            fetchAndShowAd(domain, container);
        }
    }

    private void showPreloadedAd(FrameLayout container, String domain) {
        JSONObject json = cachedAdData;
        // Taken before the state re-check, so an ad that is then not shown is discarded rather
        // than kept for later.
        cachedAdData = null; // Consume it

        // Covers a preload worker clearing the field between the caller's null check and this
        // read.
        if (json == null) {
            fetchAndShowAd(domain, container);
            return;
        }

        try {
            // Re-check state before displaying
            if (isActivityDestroyed || ObvalorRewardAd.isAnyAdShowing) return;
            if (activity.isFinishing() || activity.isDestroyed()) return;

            String format = json.optString("format");
            String video = json.optString("video");
            String image = json.optString("image");
            String redirect = json.optString("redirect");
            String ad_id = json.optString("ad_id");

            displayAd(container, format, video, image, redirect, ad_id, domain);

        } catch (Exception e) {
            // Fail silently — will retry next cycle
        }
    }

    /**
     * Same request as preloadAd but without the image download; the image is loaded at display
     * time instead.
     */
    private void fetchAndShowAd(String domain, FrameLayout container) {
        // Fallback: if pre-load wasn't ready, fetch now
        new Thread(() -> {
            HttpURLConnection conn = null;
            BufferedReader in = null;
            try {
                String api = "https://ads-manager.example/get_ad.php?domain=" + domain
                        + "&type=interstitial&nocache=" + System.currentTimeMillis();
                URL url = new URL(api);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");

                int responseCode = conn.getResponseCode();
                // A non-200 response simply means no ad this cycle.
                if (responseCode != 200) return;

                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }

                JSONObject json = new JSONObject(response.toString());
                if (json.optString("status").equals("1")) {
                    String format = json.optString("format");
                    String video = json.optString("video");
                    String image = json.optString("image");
                    String redirect = json.optString("redirect");
                    String ad_id = json.optString("ad_id");

                    // A separate main-looper Handler is used, so destroy's
                    // removeCallbacksAndMessages does not cancel this post; the
                    // isActivityDestroyed check inside stops it instead.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (isActivityDestroyed || ObvalorRewardAd.isAnyAdShowing) return;
                            if (activity.isFinishing() || activity.isDestroyed()) return;

                            displayAd(container, format, video, image, redirect, ad_id, domain);
                        } catch (Exception e) {
                            // Fail silently
                        }
                    });
                }

            } catch (Exception e) {
                // Fail silently
            } finally {
                try {
                    if (in != null) in.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    // ==========================================
    // --- Display Ad ---
    // ==========================================

    private void displayAd(FrameLayout container, String format, String video,
                           String image, String redirect, String ad_id, String domain) {

        // Raised before any view work, so attempts that run while this ad is up bail; it is
        // lowered at the end of the close fade or in destroy.
        ObvalorRewardAd.isAnyAdShowing = true;

        // The impression is reported as soon as display starts, before the image or video has
        // loaded.
        trackImpression(ad_id);
        final long showTime = SystemClock.elapsedRealtime() / 1000; // The clock closeTimer reads, in seconds

        // Clean up previous state
        if (player != null) {
            player.release();
            player = null;
        }
        container.removeAllViews();

        // --- Container setup ---
        container.setBackgroundColor(Color.parseColor("#CC000000"));
        container.setVisibility(View.VISIBLE);
        container.setFocusableInTouchMode(true);
        container.requestFocus();
        // The back key is consumed while the ad is up, which works only while the container holds
        // focus; the close handler removes this listener.
        container.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return false;
        });

        // --- Loading spinner ---
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by density; at density 2.0 the spinner is 96 px square.
        int spinnerSize = (int) (48 * density);
        ProgressBar spinner = new ProgressBar(activity);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.gravity = Gravity.CENTER;
        spinner.setLayoutParams(spinnerParams);
        container.addView(spinner);

        // --- Fade in entire container ---
        container.setAlpha(0f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(container, "alpha", 0f, 1f);
        fadeIn.setDuration(FADE_DURATION_MS);
        fadeIn.start();

        // --- Visit Now button ---
        Button visitButton = new Button(activity);
        visitButton.setText("Visit Now");
        visitButton.setAllCaps(false);
        visitButton.setTextColor(Color.WHITE);
        visitButton.setBackgroundColor(Color.parseColor("#FF6600"));
        visitButton.setPadding((int)(20*density), (int)(10*density), (int)(20*density), (int)(10*density));
        FrameLayout.LayoutParams visitParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        visitParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int margin = (int)(24 * density);
        visitParams.setMargins(0, 0, 0, margin);
        visitButton.setLayoutParams(visitParams);
        // Hidden until the image or video is ready, then revealed by the branch that loads the
        // media.
        visitButton.setVisibility(View.GONE);
        visitButton.setOnClickListener(v -> {
            // Prefers the tracking URL and opens the raw redirect only when that URL came back
            // empty.
            String clickUrl = getClickTrackingUrl(ad_id);
            openLink(clickUrl.isEmpty() ? redirect : clickUrl);
        });

        // Needs format "video", in any case, plus a non-empty video URL; otherwise the image
        // branch is tried, and with neither, only the spinner and the countdown are shown.
        if ("video".equalsIgnoreCase(format) && video != null && !video.isEmpty()) {
            try {
                player = new ExoPlayer.Builder(activity).build();

                PlayerView pv = new PlayerView(activity);
                pv.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                pv.setUseController(false);
                pv.setPlayer(player);
                container.addView(pv);

                // Both listeners react to every READY state; this one only removes the spinner,
                // and the later one also reveals the button.
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY) {
                            try { container.removeView(spinner); } catch (Exception ignored) {}
                        }
                    }
                });

                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(video));
                player.setMediaItem(mediaItem);
                player.prepare();
                // Playback starts on its own once enough media is buffered.
                player.setPlayWhenReady(true);

                // --- Click listener on the video view ---
                pv.setOnClickListener(v -> {
                    String clickUrl = getClickTrackingUrl(ad_id);
                    openLink(clickUrl.isEmpty() ? redirect : clickUrl);
                });

                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY) {
                            try { container.removeView(spinner); } catch (Exception ignored) {}
                            visitButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Added after the PlayerView so the FrameLayout draws the button on top of the
                // video.
                container.addView(visitButton);

            } catch (Exception e) {
                // The views already added stay in the container, and the ad can still be closed
                // through the countdown.
                if (player != null) { player.release(); player = null; }
            }
        } else if (image != null && !image.isEmpty()) {
            ImageView img = new ImageView(activity);
            img.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(img);

            // Use pre-loaded bitmap if available
            if (cachedBitmap != null) {
                img.setImageBitmap(cachedBitmap);
                cachedBitmap = null;
                try { container.removeView(spinner); } catch (Exception ignored) {}
                visitButton.setVisibility(View.VISIBLE);
            } else {
                // Fallback: load image
                new ImageLoadTask(image, img) {
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        visitButton.setVisibility(View.VISIBLE);
                        try { container.removeView(spinner); } catch (Exception ignored) {}
                    }
                }.execute();
            }

            img.setOnClickListener(v -> {
                String clickUrl = getClickTrackingUrl(ad_id);
                openLink(clickUrl.isEmpty() ? redirect : clickUrl);
            });
            // Added after the image so it sits above it.
            container.addView(visitButton);
        }

        // --- Circular Arc Countdown / Close Button ---
        int btnSize = (int)(44 * density);
        int btnMargin = (int)(16 * density);
        CircularCountdownView countdownView = new CircularCountdownView(activity);
        FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(btnSize, btnSize);
        closeBtnParams.gravity = Gravity.TOP | Gravity.END;
        closeBtnParams.setMargins(0, btnMargin + 24, btnMargin, 0);
        countdownView.setLayoutParams(closeBtnParams);
        // Not clickable until the close timer finishes.
        countdownView.setClickable(false);
        container.addView(countdownView);

        // Start the animated arc countdown
        countdownView.startCountdown(CLOSE_TIMER_MS);

        // Cancel previous close timer if still running
        if (closeTimer != null) closeTimer.cancel();

        // onTick is empty and only onFinish matters here. The arc view runs its own redraw loop
        // from the same CLOSE_TIMER_MS on the same clock, so both finish at about the same moment.
        closeTimer = new CountDownTimer(CLOSE_TIMER_MS, 50) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Fires after CLOSE_TIMER_MS: the arc view stops its loop and draws the X, and
                // only now can a click close the ad.
                countdownView.showCloseIcon();
                countdownView.setClickable(true);
                countdownView.setOnClickListener(v -> {
                    // Both times are truncated to whole seconds; shown at 100.9 s and closed at
                    // 108.2 s, the report is 108 - 100 = 8.
                    long adEndTime = SystemClock.elapsedRealtime() / 1000;
                    long stayDuration = adEndTime - showTime;
                    trackAdDuration(ad_id, stayDuration); // Fire the tracker before destroying the modal
                    
                    // Cleanup waits for the fade to end, so the ad stays visible while it fades.
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(container, "alpha", 1f, 0f);
                    fadeOut.setDuration(FADE_DURATION_MS);
                    fadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Cleared only after the fade, so an attempt that runs during the fade
                            // still bails.
                            ObvalorRewardAd.isAnyAdShowing = false;
                            container.setVisibility(View.GONE);
                            container.removeAllViews();
                            // Full opacity is restored, since the fade left the container at alpha
                            // 0.
                            container.setAlpha(1f);
                            container.setOnKeyListener(null);
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                            // Immediately pre-load the next ad in background
                            // so it's ready for the next cycle
                            preloadAd(domain);
                        }
                    });
                    fadeOut.start();
                });
            }
        }.start();
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; an empty or null URL, or a finishing Activity,
     * does nothing, and a failed start, such as no app to handle the link, is swallowed.
     */
    private void openLink(String url) {
        try {
            if (url != null && !url.isEmpty() && !activity.isFinishing()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Fail silently
        }
    }

    // ==========================================
    // --- Cleanup ---
    // ==========================================

    public void destroy() {
        // Stops every display step, including a fetch result already posted to the main looper,
        // which checks this flag.
        isActivityDestroyed = true;
        // Clears the shared flag, so later ad attempts are not blocked by this instance.
        ObvalorRewardAd.isAnyAdShowing = false;
        // Removes the first-ad runnable, the refresh loop and all pending smart retries.
        adHandler.removeCallbacksAndMessages(null);

        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (cachedBitmap != null) {
            // Frees the pixel memory; the field is nulled so the recycled bitmap can never be
            // shown.
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        cachedAdData = null;
    }

    // ==========================================
    // --- Inner class: CircularCountdownView ---
    // ==========================================

    /**
     * A View that draws a dark circle that gets filled with an orange arc
     * over the countdown duration. After countdown finishes, shows an X (close) icon.
     */
    private static class CircularCountdownView extends View {

        /**
         * Defaults only; startCountdown overwrites both timing fields.
         */
        private long totalDuration = CLOSE_TIMER_MS;
        private long startTimeMs = 0;
        private boolean showClose = false;
        private boolean isRunning = false;
        /**
         * Its own Handler, so showCloseIcon and onDetachedFromWindow clear only this view's redraw
         * loop and leave adHandler's callbacks alone.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Paint bgPaint;
        private final Paint arcPaint;
        private final Paint textPaint;
        private final RectF arcRect;

        /**
         * All paints and the arc rectangle are built once here and reused by every onDraw call.
         */
        public CircularCountdownView(Context context) {
            super(context);

            // Dark semi-transparent background
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.parseColor("#99000000"));
            bgPaint.setStyle(Paint.Style.FILL);

            // Orange arc
            arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(Color.parseColor("#FF6600"));
            arcPaint.setStyle(Paint.Style.STROKE);
            // A 6 px stroke; onDraw insets the arc rectangle by the same 6 px so the stroke stays
            // inside the view bounds.
            arcPaint.setStrokeWidth(6f);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);

            // Text for seconds and X icon
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            arcRect = new RectF();
        }

        /**
         * Start the countdown. The arc fills from 0° to 360°.
         */
        public void startCountdown(long durationMs) {
            this.totalDuration = durationMs;
            // The start time is taken from elapsedRealtime; onDraw measures elapsed time against
            // it on every frame.
            this.startTimeMs = SystemClock.elapsedRealtime();
            this.showClose = false;
            this.isRunning = true;
            tick();
        }

        /**
         * Only invalidates and reschedules itself; the arc position comes from the clock in
         * onDraw, so a delayed frame does not slow the countdown.
         */
        private void tick() {
            if (!isRunning) return;
            invalidate();
            handler.postDelayed(this::tick, 30); // ~33fps for smooth animation
        }

        /**
         * Stops the redraw loop first, so a pending tick cannot start it again, then redraws once
         * with the X.
         */
        public void showCloseIcon() {
            showClose = true;
            isRunning = false;
            handler.removeCallbacksAndMessages(null);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Half of the smaller side; for a 44 dp view at density 2.0 that is 88 / 2 = 44 px.
            float radius = Math.min(cx, cy);

            // Draw dark background circle
            canvas.drawCircle(cx, cy, radius - 3f, bgPaint);

            if (showClose) {
                // Draw X icon
                textPaint.setTextSize(radius * 0.9f);
                // Center text vertically using FontMetrics
                float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText("✕", cx, textY, textPaint);
            } else {
                // Draw orange arc
                float inset = 6f;
                arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);

                long elapsed = SystemClock.elapsedRealtime() - startTimeMs;
                // Clamped to 1 so the arc stops at a full circle; 2500 ms of a 5000 ms countdown
                // gives 0.5, a 180° sweep.
                float fraction = Math.min(1f, (float) elapsed / totalDuration);
                float sweepAngle = 360f * fraction;

                // -90 degrees = starts from top
                canvas.drawArc(arcRect, -90f, sweepAngle, false, arcPaint);

                // Also draw remaining seconds text
                int remainingSec = (int) Math.ceil((totalDuration - elapsed) / 1000.0);
                remainingSec = Math.max(0, remainingSec);
                textPaint.setTextSize(radius * 0.85f);
                float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(String.valueOf(remainingSec), cx, textY, textPaint);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            isRunning = false;
            handler.removeCallbacksAndMessages(null);
        }
    }
}
