/*
 * Callbacks a banner uses to report that an ad has loaded or failed.
 */
package com.obvalor.ads;

public interface AdListener {
    void onAdLoaded();
    void onAdFailed();
}
