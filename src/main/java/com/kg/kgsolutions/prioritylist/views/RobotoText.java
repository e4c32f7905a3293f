/*
 * A text view that, when built from XML attributes, hands itself and those attributes to
 * RobotoFontHelper to set its typeface.
 */
package com.kg.kgsolutions.prioritylist.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.utils.RobotoFontHelper;

public class RobotoText extends TextView {

	public RobotoText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		RobotoFontHelper.setCustomFont(this, context, attrs);
	}

	public RobotoText(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoFontHelper.setCustomFont(this, context, attrs);

	}

	/**
	 * No attributes here, so no custom font is applied.
	 */
	public RobotoText(Context context) {
		super(context);
	}
}
