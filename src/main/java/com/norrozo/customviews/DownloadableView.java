package com.norrozo.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;

/**
 * An image with a loading spinner over it, inflated from downloadable_view into this view. The
 * spinner starts hidden (in the layout); the caller shows it while the image downloads.
 */
public class DownloadableView extends RelativeLayout {

	private ImageView imgView;
	private ProgressBar progress;

	public DownloadableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.downloadable_view, this);
		imgView = findViewById(R.id.imgView);
		progress = findViewById(R.id.progress);
	}

	public ImageView getImgView() {
		return imgView;
	}

	public ProgressBar getProgress() {
		return progress;
	}
}
