/*
 * Callback reporting that the interstitial ad flow has ended, whether or not an ad was shown.
 */
package com.norrozo.custom;

public interface InterstitialAdInterface {
    void adClosed();
}
