package com.norrozo.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;

/**
 * Custom view of one main tab: the title text and a "new" badge, inflated from tab_view into this
 * view. The badge starts hidden (in the layout) until a caller shows it.
 */
public class CustomTabView extends LinearLayout {

	private TextView txtTab;
	private ImageView iconNew;

	public CustomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.tab_view, this);
		txtTab = findViewById(R.id.txtTab);
		iconNew = findViewById(R.id.iconNew);
	}

	public TextView getTxtTab() {
		return txtTab;
	}

	public ImageView getIconNew() {
		return iconNew;
	}
}
