/*
 * Builds toasts from the app's own toast_layout. makeText inflates the layout, puts the message in
 * its toast_message TextView and shows it near the bottom of the screen. The resource-id overload
 * resolves the string first and then delegates to makeText.
 */
package com.kg.kgsolutions.prioritylist.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;

public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}
	
	// the context assigned to each toast is changed to the application context
	// instead of the one from the Activity that spawned the Toast
	public static CustomToast makeText(Context c, CharSequence message, int duration) {
		
		View v = getToastLayout(c);
		TextView tv = (TextView) v.findViewById(R.id.toast_message);

		// The toast holds the application context, while the view is inflated from the caller's
		// context, so the view takes the caller's theme.
		CustomToast t = new CustomToast(c.getApplicationContext());
		
		// 30 is the vertical offset in pixels from the bottom edge.
		t.setGravity(Gravity.BOTTOM, 0, 30);
		t.setDuration(duration);
		t.setView(v);

		tv.setText(message);
		
		return t;
		
	}
	
	public static CustomToast makeText(Context c, int resId, int duration) {

		return makeText(c, c.getResources().getString(resId), duration);
	}
	
	@SuppressLint("InflateParams")
	private static View getToastLayout(Context c) {

		// convert Context to Activity
		Activity activity = null;
        if (c instanceof Activity) {
            activity = (Activity) c;
        } else if (c instanceof ContextWrapper) {
        }

		// set the view
		LayoutInflater inflater = LayoutInflater.from(c);
		View v;
		// With an Activity, the layout is inflated against its toast_root view; any other context
		// inflates it with no parent.
		if(activity != null) {
			ViewGroup toast_root = (ViewGroup) activity.findViewById(R.id.toast_root);
			v = inflater.inflate(R.layout.toast_layout, toast_root);
		} else {
			v = inflater.inflate(R.layout.toast_layout, null);
		}
		
		return v;
	}
	
}
