/*
 * A compound view that inflates a layout holding a circle image and a letter label, sizes the
 * circle and sets the letter from XML attributes, then tints the circle's background shape. The
 * attribute-reading constructor fills the fields first and init applies them. After that,
 * setFirstLetter and setCircleColor change the letter and color at run time.
 */
package com.norrozo.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;

public class ContactImageView extends RelativeLayout{

	private Context context;
	private RelativeLayout circleContainer;
	private ImageView circleView;
	private TextView txtFirstLetter;
	private int circleColorId, circleWidth , circleHeight, circleTextSize;
	private String firstLetterStr;

	public ContactImageView(Context context) {
		super(context);
		init(context);
	}

	public ContactImageView(Context context, AttributeSet attrs){
		super(context, attrs);

		// getIndexCount visits only the attributes actually set in XML, so any attribute left out
		// keeps its field default: 0 for sizes and color, null for the letter.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ContactImageView);
		int attr, attrCount = typedArray.getIndexCount();
		for (int i = 0; i < attrCount; i++) {
			attr = typedArray.getIndex(i);
			// indexes within R.styleable.ContactImageView
			switch (attr) {
			case R.styleable.ContactImageView_civWidth:
				circleWidth = (int)typedArray.getDimension(attr, 0);
				break;
			case R.styleable.ContactImageView_civHeight:
				circleHeight = (int)typedArray.getDimension(attr, 0);
				break;
			case R.styleable.ContactImageView_civTextSize:
				circleTextSize = (int)typedArray.getDimension(attr, 0);
				break;
			case R.styleable.ContactImageView_civColor:
				circleColorId = typedArray.getColor(attr, 0);
				break;
			case R.styleable.ContactImageView_civLetter:
				firstLetterStr = typedArray.getString(attr);
				break;
			default:
				break;
			}
		}
		// The TypedArray goes back to the framework's pool here and must not be read after this
		// call.
		typedArray.recycle();

		// init has to run after the loop because it reads the fields the loop just filled.
		init(context);
	}

	public ContactImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		// Because this view is passed as the root, the inflated children are attached to it and
		// the call returns this same view.
		circleContainer = (RelativeLayout) inflate(getContext(), R.layout.view_contact_image,
				this);
		circleView = findViewById(R.id.circle);
		txtFirstLetter = findViewById(R.id.firstLetter);
		txtFirstLetter.setText(firstLetterStr);
		txtFirstLetter.setTextSize(circleTextSize);

		// The cast works only while the circle's parent in view_contact_image is a RelativeLayout;
		// a width or height of 0 comes from an attribute missing in XML.
		RelativeLayout.LayoutParams params = (LayoutParams) circleView.getLayoutParams();
		params.width = circleWidth;
		params.height = circleHeight;
		circleView.setLayoutParams(params);

		setCircleColor(circleColorId);
	}

	public void setFirstLetter(String firstLetter) {
		// The letter is upper-cased with the default locale; a null argument throws
		// NullPointerException.
		firstLetterStr = firstLetter.toUpperCase();
		txtFirstLetter.setText(firstLetterStr);
	}

	/**
	 * colorId is a resolved ARGB color value, not a resource id, since the constructor passes the
	 * result of getColor.
	 */
	public void setCircleColor(int colorId) {
		this.circleColorId = colorId;
		// The circle's background must be a LayerDrawable whose layer shape_id is a
		// GradientDrawable; any other background throws ClassCastException or
		// NullPointerException.
		GradientDrawable gd = (GradientDrawable)((LayerDrawable)circleView.getBackground()).findDrawableByLayerId(R.id.shape_id); 
		gd.setColor(colorId);
	}

}
