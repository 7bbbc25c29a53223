/*
 * Callbacks for a reward ad's failure, closing and earned reward.
 */
package com.obvalor.ads;

public interface RewardListener {
    void onAdFailed();
    void onAdClosed();
    void onRewardEarned();
}
