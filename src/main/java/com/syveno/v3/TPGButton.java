package com.syveno.v3;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A button whose text is drawn at a share of its height, in a face of its own.
 */
public class TPGButton extends Button {

	private float textScale = 0.5f;

	public TPGButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The text height as a share of the button's height. */
	public void setTextScale(float textScale) {
		this.textScale = textScale;
		applyTextScale(getHeight());
	}

	public void setCustomTypeface(Typeface typeface) {
		setTypeface(typeface);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyTextScale(h);
	}

	private void applyTextScale(int height) {
		if (height > 0)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, height * textScale);
	}
}
