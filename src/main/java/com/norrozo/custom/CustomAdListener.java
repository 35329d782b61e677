/*
 * Ad listener that tells an ActivityAdMobInterface whether to show its ad view. A load asks it to
 * show the ad unless the app is the pro version, and any load failure asks it to hide the ad.
 * Open, leave-application and close events are ignored.
 */
package com.norrozo.custom;

import com.norrozo.data.ApplicationData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class CustomAdListener extends AdListener {

    private ActivityAdMobInterface adMobInterface;

    public CustomAdListener(ActivityAdMobInterface adMobInterface) {
        this.adMobInterface = adMobInterface;
    }

    @Override
    public void onAdLoaded()
    {
        boolean isProVersion = ApplicationData.getSharedInstance().isProVersion();
        AppDebugLog.println("isProVersion In onAdLoaded of CustomAdListener : " + isProVersion);
        // Pro status is read at load time, so a pro user gets displayAd(false) even though the ad
        // loaded.
        adMobInterface.displayAd(!isProVersion);
    }

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        // The reason text is only used in the log below; a code not listed leaves it empty.
        String errorReason="";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }

        adMobInterface.displayAd(false);
        AppDebugLog.println("errorCode In onAdFailedToLoad of CustomAdListener : " + errorCode+" : "+errorReason);
    }

    @Override
    public void onAdOpened() {  }

    @Override
    public void onAdLeftApplication()
    {
    }

    @Override
    public void onAdClosed() {  }
}
