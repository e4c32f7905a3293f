/*
 * A toggle button whose text colour follows the app theme: the constructor picks a colour resource
 * from the theme name and applies it, and every later check change applies that same colour again.
 */
package com.kg.kgsolutions.prioritylist.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;

public class CustomToggleButton extends ToggleButton {

	private int normalColour;

	public CustomToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String theme = ActivityPrefHandler.getTheme(context);

        if (theme.equals("Material")) {
            normalColour = context.getResources().getColor(R.color.font_light);
        } else if (theme.equals("Light")) {
            normalColour = context.getResources().getColor(R.color.font_light);
        } else if (theme.equals("Dark")) {
            normalColour = context.getResources().getColor(R.color.font);
        }
        // The superclass constructor's setChecked ran before normalColour was set, so it is applied here.
        super.setTextColor(normalColour);
	}
	
	/**
	 * Sets normalColour again after each state change; for a theme name other than the three
	 * matched, normalColour stays 0.
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		super.setTextColor(normalColour);
	}

}
