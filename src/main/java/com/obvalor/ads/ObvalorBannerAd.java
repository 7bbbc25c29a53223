/*
 * Shows banner ads from an ad server and rotates them on a timer. Requests run on new background
 * threads, and view work is posted to the main looper. The first ad inflates the banner view,
 * tracks an impression, loads its image and slides the view up. Once an ad is on screen, the next
 * ad's JSON and bitmap are fetched and kept in the preloaded fields, so a refresh can swap ads
 * with a crossfade without waiting. loadAd starts the fetch and the refresh cycle, and destroy
 * stops the timer and shimmer and drops the preloaded ad.
 */
package com.obvalor.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class ObvalorBannerAd {

    /**
     * Bound to the main looper, so the refresh runnable can touch views;
     * removeCallbacksAndMessages(null) clears only this handler's posts, not the one-off Handlers
     * created elsewhere.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable;
    /**
     * Null until the first successful response is handled on the main thread; several failure
     * paths check it to decide whether the listener is told.
     */
    private View adView;
    private ImageView adImage;
    private View shimmerView;
    private TextView adBadge;
    private final Context context;

    // 🔐 Thread-safe lifecycle flag
    private volatile boolean isDestroyed = false;

    // ==========================================
    // 🟢 DYNAMIC TWEAKS: CHANGE THESE TO ALTER THE EXPERIENCE
    // ==========================================
    private static final int REFRESH_INTERVAL_MS = 15000; // Time between cycles (e.g., 60000 = 1 min)
    /**
     * Split evenly between fade-out and fade-in, so 500 gives 250 ms each.
     */
    private static final int CROSSFADE_DURATION_MS = 500; // How fast the image swap fades (lower = snappier)
    private static final int SLIDE_UP_DURATION_MS = 400;  // How fast the initial banner slides up
    private static final int SHIMMER_DURATION_MS = 1200;  // How fast the loading shine moves
    /**
     * Used for the ad request and for the preload image download; the read timeout applies only to
     * the JSON request.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;  // Network timeout
    private static final int READ_TIMEOUT_MS = 10000;     // Network timeout
    // ==========================================

    private ValueAnimator shimmerAnimator;
    /**
     * Chooses slide-up or crossfade in applyAdToView, and whether fetchBannerAd tracks the
     * impression itself.
     */
    private boolean isFirstLoad = true;

    // For ad rotation - preload next ad while showing current
    private org.json.JSONObject preloadedAdData = null;
    /**
     * Paired with preloadedAdData; a refresh uses the preload only when both are non-null.
     */
    private android.graphics.Bitmap preloadedBitmap = null;
    /**
     * Set on the calling thread and cleared on the worker thread, so at most one preload runs at a
     * time.
     */
    private volatile boolean isPreloading = false;

    /**
     * The context is used for inflation, display metrics, ANDROID_ID and starting the click
     * intent.
     */
    public ObvalorBannerAd(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null until the first ad response has been handled, so callers attach the view only
     * after onAdLoaded.
     */
    public View getAdView() {
        return adView;
    }

    private String getDeviceId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Fire-and-forget GET: opening and closing the input stream sends the request without reading
     * the body, and all errors are ignored.
     */
    private void trackImpression(String adId) {
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                String apiUrl = "https://adserver.example/track.php?ad_id=" +
                        adId + "&device_id=" + java.net.URLEncoder.encode(getDeviceId(), "UTF-8");
                java.net.URL url = new java.net.URL(apiUrl);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.getInputStream().close();
            } catch (Exception e) {
                // ignore tracking errors
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * An empty return tells the click handler to open the ad's raw redirect instead.
     */
    private String getClickTrackingUrl(String adId) {
        try {
            return "https://adserver.example/click.php?ad_id=" +
                    adId + "&device_id=" + java.net.URLEncoder.encode(getDeviceId(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Resets the flags, so a destroyed banner can be loaded again, and drops an earlier refresh
     * cycle. It fetches now, then schedules a refresh every REFRESH_INTERVAL_MS (15000 ms).
     */
    public void loadAd(String domain, AdListener listener) {
        // isDestroyed is cleared before fetching so the fetch's posted callback is not dropped,
        // and old callbacks are removed so repeated calls do not stack refresh timers.
        isDestroyed = false;
        refreshHandler.removeCallbacksAndMessages(null);
        // The next ad shown slides up and calls onAdLoaded again.
        isFirstLoad = true;
        fetchBannerAd(domain, listener);

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning here also stops the reposting, which ends the cycle.
                if (isDestroyed) return;
                // Rotates only while the view and its ancestors are visible and attached, but
                // keeps rescheduling so rotation resumes once it is shown again.
                if (adView != null && adView.isShown()) {
                    showPreloadedOrFetch(domain, listener);
                }
                refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        };
        // The first refresh runs 15000 ms after loading, then 30000, 45000 and so on.
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    private void showPreloadedOrFetch(String domain, AdListener listener) {
        // An ad whose image is missing or failed to decode has a null bitmap, which falls back to
        // a fresh fetch.
        if (preloadedAdData != null && preloadedBitmap != null) {
            org.json.JSONObject json = preloadedAdData;
            android.graphics.Bitmap bitmap = preloadedBitmap;
            // Cleared before the post so the next refresh cannot reuse this ad and preloadNextAd
            // can fill the slots again.
            preloadedAdData = null;
            preloadedBitmap = null;

            String ad_id = json.optString("ad_id");
            String redirect = json.optString("redirect");

            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked again when the post runs, because destroy may be called in between.
                if (isDestroyed) return;
                applyAdToView(bitmap, ad_id, redirect, listener);
            });

            // Starts buffering the following ad as soon as this one is taken.
            preloadNextAd(domain);
        } else {
            fetchBannerAd(domain, listener);
        }
    }

    private void preloadNextAd(String domain) {
        // Skips when a preload is already running or the banner is destroyed.
        if (isPreloading || isDestroyed) return;
        isPreloading = true;

        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            java.io.BufferedReader in = null;
            try {
                // The timestamp makes each request URL different, so a cache cannot return the
                // previous ad.
                String apiUrl = "https://adserver.example/get_ad.php?domain=" + domain + "&type=banner&nocache="
                        + System.currentTimeMillis();
                java.net.URL url = new java.net.URL(apiUrl);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");

                if (conn.getResponseCode() != 200) {
                    isPreloading = false;
                    return;
                }

                in = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line breaks, so the body is joined into one string before JSON
                // parsing.
                while ((line = in.readLine()) != null) { response.append(line); }

                org.json.JSONObject json = new org.json.JSONObject(response.toString());
                // optString returns an empty string when status is missing, so such a response
                // stores nothing.
                if (json.optString("status").equals("1")) {
                    // The JSON is stored before the image is downloaded; if the image is missing
                    // or fails, the bitmap stays null and the pair is not used.
                    preloadedAdData = json;
                    String imageUrl = json.optString("image");
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        java.net.HttpURLConnection imgConn = null;
                        try {
                            java.net.URL imgUrl = new java.net.URL(imageUrl);
                            imgConn = (java.net.HttpURLConnection) imgUrl.openConnection();
                            imgConn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                            java.io.InputStream imgIn = imgConn.getInputStream();
                            // decodeStream returns null for data it cannot decode, which has the
                            // same effect as a failed download.
                            preloadedBitmap = android.graphics.BitmapFactory.decodeStream(imgIn);
                            imgIn.close();
                        } catch (Exception e) {
                            preloadedBitmap = null;
                        } finally {
                            if (imgConn != null) imgConn.disconnect();
                        }
                    }
                }

            } catch (Exception e) {
                // Drops the JSON on a network or parse error so a half-filled preload is not used.
                preloadedAdData = null;
            } finally {
                try { if (in != null) in.close(); if (conn != null) conn.disconnect(); } catch (Exception e) {}
                // Runs on every path, including the early non-200 return, so the next preload can
                // start.
                isPreloading = false;
            }
        }).start();
    }

    /**
     * Fetches one ad in the background, then on the main thread builds the view if needed, loads
     * the image and starts preloading.
     */
    private void fetchBannerAd(String domain, AdListener listener) {
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            java.io.BufferedReader in = null;
            try {
                String apiUrl = "https://adserver.example/get_ad.php?domain=" + domain + "&type=banner&nocache="
                        + System.currentTimeMillis();
                java.net.URL url = new java.net.URL(apiUrl);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");

                int code = conn.getResponseCode();
                if (code != 200) {
                    // Failure is reported only while no view exists, so a failed refresh leaves
                    // the current ad on screen without a callback.
                    if (listener != null && adView == null)
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::onAdFailed);
                    return;
                }

                in = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) { response.append(line); }

                org.json.JSONObject json = new org.json.JSONObject(response.toString());
                if (json.optString("status").equals("1")) {
                    String image = json.optString("image");
                    String redirect = json.optString("redirect");
                    String ad_id = json.optString("ad_id");

                    // View creation, animation and the image task run on the main thread.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        try {
                            if (isDestroyed) return;

                            initAdViewIfNeeded();
                            // A rotated ad's impression is tracked when it is applied.
                            if (isFirstLoad) trackImpression(ad_id);

                            // When the task yields a null bitmap, nothing is applied and no
                            // listener method is called.
                            new ImageLoadTask(image, null) {
                                @Override
                                protected void onPostExecute(android.graphics.Bitmap bitmap) {
                                    if (bitmap != null && !isDestroyed) {
                                        applyAdToView(bitmap, ad_id, redirect, listener);
                                    }
                                }
                            }.execute();

                            // The preload starts alongside the image load, not after the ad is
                            // displayed.
                            preloadNextAd(domain);

                        } catch (Exception e) {
                            // Exceptions in the main-thread block are reported only while the
                            // first ad has not been shown.
                            if (listener != null && isFirstLoad) listener.onAdFailed();
                        }
                    });
                } else {
                    if (listener != null && adView == null)
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::onAdFailed);
                }
            } catch (Exception e) {
                if (listener != null && adView == null)
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::onAdFailed);
            } finally {
                // Closes the reader and disconnects on every path, ignoring close errors.
                try { if (in != null) in.close(); if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Inflates with no parent, so the caller must add adView to a container, and starts the
     * shimmer so a loading state shows until an image is applied.
     */
    private void initAdViewIfNeeded() {
        if (adView == null) {
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
            adView = inflater.inflate(R.layout.obvalor_banner, null);
            adImage = adView.findViewById(R.id.ad_image);
            shimmerView = adView.findViewById(R.id.shimmer_view);
            adBadge = adView.findViewById(R.id.ad_badge);

            android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
            // The alpha byte 0x66 is 102 of 255, about 40% opaque black.
            badgeBg.setColor(android.graphics.Color.parseColor("#66000000"));
            // Converts 4 dp to pixels: at density 3.0 the radius is 12 px.
            badgeBg.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
            adBadge.setBackground(badgeBg);

            startShimmerAnimation();
        }
    }

    private void applyAdToView(android.graphics.Bitmap bitmap, String ad_id, String redirect, AdListener listener) {
        // Covers the preload path, which can apply an ad without going through fetchBannerAd's
        // view setup.
        if (adView == null) initAdViewIfNeeded();
        if (adImage == null) adImage = adView.findViewById(R.id.ad_image);

        // Ends the loading placeholder; on later rotations the shimmer is already stopped and
        // these calls change nothing.
        stopShimmerAnimation();
        if (shimmerView != null) shimmerView.setVisibility(View.GONE);

        if (isFirstLoad) {
            adImage.setImageBitmap(bitmap);
            adImage.setAlpha(1f);

            // DYNAMIC TWEAK: Slide up animation seamlessly receiving the custom SLIDE_UP_DURATION_MS
            TranslateAnimation slideUp = new TranslateAnimation(0, 0, adView.getHeight() > 0 ? adView.getHeight() : 200, 0);
            slideUp.setDuration(SLIDE_UP_DURATION_MS);
            slideUp.setFillAfter(true);
            adView.startAnimation(slideUp);

            // Flipped before onAdLoaded, so every later apply takes the crossfade branch.
            isFirstLoad = false;
            if (listener != null) listener.onAdLoaded();

        } else {
            // DYNAMIC TWEAK: Crossfade animation seamlessly receiving the custom CROSSFADE_DURATION_MS
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(adImage, "alpha", 1f, 0f);
            // 500 * 0.5 gives 250 ms out and 250 ms in, and the bitmap is swapped at the fully
            // transparent midpoint.
            fadeOut.setDuration((long) (CROSSFADE_DURATION_MS * 0.5));
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    adImage.setImageBitmap(bitmap);
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(adImage, "alpha", 0f, 1f);
                    fadeIn.setDuration((long) (CROSSFADE_DURATION_MS * 0.5));
                    fadeIn.start();
                }
            });
            fadeOut.start();

            // Rotated ads are tracked here; the first ad was tracked in fetchBannerAd before its
            // image loaded.
            trackImpression(ad_id);
        }

        // Replaced on every apply, so a click opens the ad now shown; NEW_TASK lets the intent
        // start from a non-Activity context, and a failure such as no matching activity is
        // ignored.
        adView.setOnClickListener(v -> {
            try {
                String clickUrl = getClickTrackingUrl(ad_id);
                String finalUrl = clickUrl.isEmpty() ? redirect : clickUrl;
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(finalUrl));
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {}
        });
    }

    /**
     * Each 1200 ms cycle the grey value follows sin(2πp)*30+40: 40 at p=0, 70 at p=0.25, 10 at
     * p=0.75, then restarts.
     */
    private void startShimmerAnimation() {
        if (shimmerView == null) return;

        shimmerAnimator = ValueAnimator.ofFloat(0f, 1f);
        // DYNAMIC TWEAK: Shimmer sweeping speed, seamlessly receiving custom SHIMMER_DURATION_MS
        shimmerAnimator.setDuration(SHIMMER_DURATION_MS);
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.setRepeatMode(ValueAnimator.RESTART);

        shimmerAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            int grey = (int) (Math.sin(progress * Math.PI * 2) * 30 + 40);
            shimmerView.setBackgroundColor(Color.argb(255, grey, grey, grey));
        });

        shimmerAnimator.start();
    }

    private void stopShimmerAnimation() {
        // Nulling after cancel lets stop be called repeatedly and lets a later start create a
        // fresh animator.
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            shimmerAnimator = null;
        }
    }

    /**
     * The flag is set first so pending posts and running callbacks return early; the view is not
     * removed from its parent, and a later loadAd can restart the banner.
     */
    public void destroy() {
        isDestroyed = true;
        refreshHandler.removeCallbacksAndMessages(null);
        stopShimmerAnimation();
        if (preloadedBitmap != null) {
            preloadedBitmap.recycle();
            preloadedBitmap = null;
        }
        preloadedAdData = null;
    }
}
