/*
 * A subclass sets the ad unit id, an optional InterstitialAdInterface and the dialog flag, then
 * calls loadInterstitialAd; in the pro version nothing loads. With the dialog flag set, both a
 * finished load and a failed load lead into showInterstitialAd, which either shows the ad or
 * reports adClosed at once. Without the flag, the subclass decides when to call showInterstitialAd
 * itself. Closing a shown ad reports adClosed, or finishes the activity when no listener is set.
 */
package com.norrozo.custom;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrozo.data.ApplicationData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

/**
 * Base activity that loads an interstitial ad, can show a wait dialog while it loads, and reports
 * the end of the ad flow through InterstitialAdInterface.
 */
public class CustomActivity extends AppCompatActivity
{
    private ApplicationData appData;
    /**
     * Must be set before loadInterstitialAd, which hands it to the new ad.
     */
    private String interstitialAdUnitId;
    private InterstitialAd interstitialAd;
    private ProgressDialog pdialog;

    /**
     * When true, a wait dialog covers the load and the ad is shown as soon as loading ends.
     */
    private boolean isDialogShown;
    /**
     * Receives the end of the ad flow; when null, closing the ad finishes the activity instead.
     */
    private InterstitialAdInterface interstitialAdInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appData=ApplicationData.getSharedInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing here keeps a dialog from outliving the destroyed activity.
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    public void setInterstitialAdUnitId(String adUnitId)
    {
        this.interstitialAdUnitId=adUnitId;
    }
    public void setInterstitialAdInterface(InterstitialAdInterface adInterface)
    {
        this.interstitialAdInterface=adInterface;
    }
    public void setDialogShown(boolean displayDialog)
    {
        this.isDialogShown=displayDialog;
    }


    public void loadInterstitialAd()
    {
        if(!appData.isProVersion()) {

            if (isDialogShown) {
                showDialog(getResources().getString(R.string.alert_body_wait), "");
            }

            // Each call builds a fresh ad with its own listener, replacing any earlier ad.
            interstitialAd=null;
            interstitialAd = new InterstitialAd(CustomActivity.this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AppDebugLog.println("InterstitialAd  AdLoaded : ");
                    cancelDialog();

                    if(isDialogShown) {
                        showInterstitialAd();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    String reason = getErrorReason(errorCode);
                    AppDebugLog.println("InterstitialAd AdFailedToLoad : " + reason);

                    cancelDialog();

                    // The wait dialog flow ends here too, so the caller still learns of it.
                    if(isDialogShown) {
                        showInterstitialAd();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    cancelDialog();
                    AppDebugLog.println("In InterstitialAd Closed : ");

                    // Without a listener, closing the ad ends this activity.
                    if(interstitialAdInterface!=null)
                    {
                        interstitialAdInterface.adClosed();
                    }
                    else {
                        finish();
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    public void showInterstitialAd()
    {
        // Pro status is read again here, so a pro user still skips the ad even if it loaded
        // earlier.
        boolean isProVersion = ApplicationData.getSharedInstance().isProVersion();
        AppDebugLog.println("isProVersion In showInterstitialAd of CustomActivity : " + isProVersion);

        // Loaded and not pro shows the ad, with adClosed arriving later from onAdClosed; loaded
        // and pro reports adClosed at once; not loaded, including never requested, also reports
        // adClosed at once.
        if(interstitialAd!=null&&interstitialAd.isLoaded())
        {
            if(isProVersion)
            {
                if(interstitialAdInterface!=null)
                {
                    interstitialAdInterface.adClosed();
                }
            }
            else {
                interstitialAd.show();
            }
        }
        else {
            AppDebugLog.println("Interstitial ad not Loaded : "+interstitialAd);
            if(interstitialAdInterface!=null)
            {
                interstitialAdInterface.adClosed();
            }
        }
    }

    private void showDialog(String title, String msg) {
        if (!isFinishing()) {
            // An existing dialog is kept, so repeated calls do not stack dialogs; the dialog
            // cannot be cancelled by the user, so only cancelDialog or onDestroy removes it.
            if (pdialog == null) {
                pdialog = ProgressDialog.show(this, title, msg);
                pdialog.setCancelable(false);
            }
        }
    }

    /**
     * pdialog is cleared only if it was showing. Nothing happens while finishing; onDestroy then
     * dismisses it.
     */
    private void cancelDialog() {
        if (!isFinishing()) {
            if (pdialog != null) {
                if (pdialog.isShowing()) {
                    pdialog.dismiss();
                    pdialog = null;
                }
            }
        }
    }

    /**
     * Codes not listed give an empty string; the result is only logged.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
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
        return errorReason;
    }

}
