/*
 * Callback through which an ad listener tells an activity whether to show its ad.
 */
package com.norrozo.custom;

public interface ActivityAdMobInterface {
    void displayAd(boolean adVisibility);
}
