package com.norrozo.network;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Told by ImageLoaderLatest, on the main thread, when a queued image download ends. The bitmap is
 * null when the download failed.
 */
public interface ImageLoaderInterface {

    void imageDownloaded(ImageView imgView, String url, Bitmap bitmap, ProgressBar progress);
}
