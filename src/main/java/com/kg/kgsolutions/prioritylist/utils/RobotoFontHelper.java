/*
 * Applies a custom typeface to a TextView. The attribute-set overload reads the font name from the
 * RobotoText styleable and passes it to the string overload, which looks the typeface up in
 * FontCache. A null name or a null cache result leaves the view's typeface unchanged.
 */
package com.kg.kgsolutions.prioritylist.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;

public class RobotoFontHelper {

	public static void setCustomFont(TextView textview, Context context, AttributeSet attrs) {

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoText, 0, 0);

		try {
			// first attribute of the RobotoText styleable holds the font name
			String font = typedArray.getString(R.styleable.RobotoText_fontName);
			setCustomFont(textview, font, context);
			
		} finally {
			// Recycling in finally releases the TypedArray even if reading or applying the font
			// throws.
			typedArray.recycle();
		}
	}
	
	@SuppressWarnings("SameParameterValue")
	public static void setCustomFont(TextView textview, String font, Context context) {
		
		if(font != null) {
			Typeface tf = FontCache.get(font, context);

			if(tf != null) {
				textview.setTypeface(tf);
			}
		}
		
	}
	
}
