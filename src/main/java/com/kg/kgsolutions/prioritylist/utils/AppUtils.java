/*
 * Static helpers for the app: building intents, formatting dates and times, and copying one task
 * row between a Cursor, Bundle, ContentValues and edit Intent under the same column keys. The
 * session-key helpers return reversed string literals and a random token. The XOR pair encodes
 * text with a repeating key and then Base64, and decoding undoes those two steps. Key names in the
 * copy methods must match the database columns, since each Cursor read goes through
 * getColumnIndex.
 */
package com.kg.kgsolutions.prioritylist.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;

import com.kg.kgsolutions.prioritylist.R;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;

public class AppUtils {

	@SuppressWarnings("unused")
	public static final String TAG_IAB = "priority_list_iab";
	@SuppressWarnings("unused")
	public static final String TAG = "priority_list";
	public static final boolean inDebugMode = false;

	/**
	 * Activity.class serves as the "no target" value and an empty action as "no action"; for
	 * example buildIntent(c, Activity.class, "") returns a bare Intent with neither set.
	 */
	public static Intent buildIntent(Context c, Class<? extends Activity> location, String action) {
		Intent i = new Intent();
		if(!location.equals(Activity.class)) {
			i.setClass(c, location);
		}
		if(!action.equals("")) {
			i.setAction(action);
		}

		return i;
	}

	/**
	 * There is no overflow check; for example a scalar of 5 with a dimension of 60000 gives
	 * 300000.
	 */
	public static long calculateMillis(long scalar, long timeDimension) {

		return scalar * timeDimension;
	}

	public static String formatDate(Context c, long date) {

		return DateUtils
				.formatDateTime(c, date, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	public static String formatTime(Context c, long date) {

		return DateUtils.formatDateTime(c, date, DateUtils.FORMAT_SHOW_TIME);
	}

	public static String buildNotificationSnoozeText(Context c, Calendar next_alert, int snooze_string) {

		// The snooze message is the resource text, a space, then the alert's clock time, so the
		// time format follows formatTime.
		return buildNotificationToastText(c, snooze_string) + " " + AppUtils.formatTime(c, next_alert.getTimeInMillis());
	}

	public static String buildNotificationToastText(Context c, int stringResource) {

		return c.getResources().getString(stringResource);
	}

	/**
	 * Copies only seven columns, leaving out the completion and modification columns. The cursor
	 * must be positioned on a row that has all seven.
	 */
	public static ContentValues addAllToContentValues(Cursor cbi) {
		ContentValues cv = new ContentValues();
		cv.put("_id", cbi.getLong(cbi.getColumnIndex("_id")));
		cv.put("noteName", cbi.getString(cbi.getColumnIndex("noteName")));
		cv.put("noteDeets", cbi.getString(cbi.getColumnIndex("noteDeets")));
		cv.put("noteRank", cbi.getInt(cbi.getColumnIndex("noteRank")));
		cv.put("noteSubrank", cbi.getInt(cbi.getColumnIndex("noteSubrank")));
		cv.put("noteCreationDate", cbi.getLong(cbi.getColumnIndex("noteCreationDate")));
		cv.put("noteInList", cbi.getInt(cbi.getColumnIndex("noteInList")));

		return cv;
	}

	/**
	 * Mirrors the Cursor overload. Keys absent from the Bundle come back as 0 for numbers and null
	 * for strings rather than failing.
	 */
	public static ContentValues addAllToContentValues(Bundle cbi) {
		ContentValues cv = new ContentValues();
		cv.put("_id", cbi.getLong("_id"));
		cv.put("noteName", cbi.getString("noteName"));
		cv.put("noteDeets", cbi.getString("noteDeets"));
		cv.put("noteRank", cbi.getInt("noteRank"));
		cv.put("noteSubrank", cbi.getInt("noteSubrank"));
		cv.put("noteCreationDate", cbi.getLong("noteCreationDate"));
		cv.put("noteInList", cbi.getInt("noteInList"));

		return cv;
	}

	/**
	 * Unlike the ContentValues copies, this also carries noteCompleted, so a Bundle built here
	 * holds eight keys.
	 */
	public static Bundle addAllToBundle(Cursor cbi) {
		Bundle args = new Bundle();
		args.putLong("_id", cbi.getInt(cbi.getColumnIndex("_id")));
		args.putString("noteName", cbi.getString(cbi.getColumnIndex("noteName")));
		args.putString("noteDeets", cbi.getString(cbi.getColumnIndex("noteDeets")));
		args.putInt("noteRank", cbi.getInt(cbi.getColumnIndex("noteRank")));
		args.putInt("noteSubrank", cbi.getInt(cbi.getColumnIndex("noteSubrank")));
		args.putLong("noteCompleted", cbi.getLong(cbi.getColumnIndex("noteCompleted")));
		args.putLong("noteCreationDate",
				cbi.getLong(cbi.getColumnIndex("noteCreationDate")));
		args.putInt("noteInList", cbi.getInt(cbi.getColumnIndex("noteInList")));

		return args;
	}

	public static final String MARKET_URI_EXTERNAL = "https://play.google.com/store/apps/details?id=com.kg.kgsolutions.prioritylist";
	public static final String MARKET_URI_INTERNAL = "market://details?id=com.kg.kgsolutions.prioritylist";
	private static final String MAILTO = "mailto";
	public static final String EMAIL = "contact@app-developer.example";
	public static final String APP_LINK_SHORT = "http://goo.gl/jEb1aI";

	public static Intent setupEmailIntent(Context c) {
		// A SENDTO intent with a mailto URI limits the chooser to email apps and fills in the
		// recipient; the subject comes from a string resource.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(MAILTO, EMAIL, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, c.getResources().getString(R.string.about_email_subject));

		return emailIntent;
	}

	/**
	 * Carries nine task fields as extras under the EDIT_TASK action, so a receiver reads them back
	 * with the same keys.
	 */
	public static Intent buildEditIntent(Cursor c) {
		return new Intent()
		.putExtra("_id",						c.getLong(c.getColumnIndex("_id")))
		.putExtra("noteName",					c.getString(c.getColumnIndex("noteName")))
		.putExtra("noteDeets",					c.getString(c.getColumnIndex("noteDeets")))
		.putExtra("noteRank",					c.getInt(c.getColumnIndex("noteRank")))
		.putExtra("noteSubrank",				c.getInt(c.getColumnIndex("noteSubrank")))
		.putExtra("noteCompleted",				c.getLong(c.getColumnIndex("noteCompleted")))
		.putExtra("noteCreationDate",			c.getLong(c.getColumnIndex("noteCreationDate")))
		.putExtra("noteModificationDate",		c.getLong(c.getColumnIndex("noteModificationDate")))
		.putExtra("noteInList",					c.getInt(c.getColumnIndex("noteInList")))
		.setAction("com.kg.kgsolutions.prioritylist.EDIT_TASK");
	}

	/**
	 * Same nine extras, read from a Bundle. A Bundle built by addAllToBundle lacks
	 * noteModificationDate, so that extra becomes 0.
	 */
	public static Intent buildEditIntent(Bundle b) {
		return new Intent()
		.putExtra("_id",						b.getLong("_id"))
		.putExtra("noteName",					b.getString("noteName"))
		.putExtra("noteDeets",					b.getString("noteDeets"))
		.putExtra("noteRank",					b.getInt("noteRank"))
		.putExtra("noteSubrank",				b.getInt("noteSubrank"))
		.putExtra("noteCompleted",				b.getLong("noteCompleted"))
		.putExtra("noteCreationDate",			b.getLong("noteCreationDate"))
		.putExtra("noteModificationDate",		b.getLong("noteModificationDate"))
		.putExtra("noteInList",					b.getInt("noteInList"))
		.setAction("com.kg.kgsolutions.prioritylist.EDIT_TASK");
	}

	// key parts are stored reversed
	public static String getSessionPublicFirstKey() {
		String sessionKey = "bbJQV/rr6O5R77AjJT0kutDEGAZ1iD2K0PgpoL8P2HnYf+NtFFfCgSrejHrGfVSKumAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
		// Each getter returns its literal reversed, so a replacement key part must be stored in
		// reversed form.
		return new StringBuilder(sessionKey).reverse().toString();
	}

	public static String getSessionPublicSecondKey() {
		String sessionKey = "GwJuv5usjyXU6Em51KOW7/gbe1FfNl4+7T5ngdwBfvzw1g8/BFfhYP4gD7Z6vGs6cJWOKfeZcQ5xzlPpHP67QhGY/wdgfL3RjbkMTEqUoFc9TyAvNS5r/hlX1X7qC3i/tR237fnNMLoOC";
		return new StringBuilder(sessionKey).reverse().toString();
	}

	public static String getSessionPublicThirdKey() {
		String sessionKey = "BAQADIQR0pxFxteaB51JDjkOOY2uRfT1Zyk6g9PEaLYohWa6/D4oaqwIbO4qa7slOJmkO+eyjgCjLzPp1VNCgqS1Sfm7yKBq7CuvvEjW7p04zohi4LMso2Q4QZGthB+Dhw544zT8c0BCf";
		return new StringBuilder(sessionKey).reverse().toString();
	}

	@SuppressLint("TrulyRandom")
	public static String getSessionKey() {
		// 130 random bits written in base 32 give at most 26 characters (130 / 5 bits per digit),
		// and fewer when the leading bits are zero.
		SecureRandom rand = new SecureRandom();
		return new BigInteger(130, rand).toString(32);
	}

	public static String xorEncrypt(String msg, String key) {
		
		// getBytes() and new String() use the platform default charset, so encoding and decoding
		// must use the same charset for the text to round-trip.
		byte[] original = msg.getBytes();
		int original_length = original.length;
		byte[] key_bytes = key.getBytes();
		int key_length = key_bytes.length - 1;
		byte[] encrypted = new byte[original_length];
		
		for(int i=0; i<original_length; i++) {
			// XOR with the same cycling key bytes is its own inverse, which is why xorDecrypt
			// repeats this loop on the Base64-decoded bytes.
			encrypted[i] = (byte) (original[i] ^ key_bytes[i%key_length]);
		}
		String s = new String(Base64.encode(encrypted, Base64.DEFAULT));
		return s;
		
	}

	public static String xorDecrypt(String encrypted, String key) {

		byte[] original = Base64.decode(encrypted, Base64.DEFAULT);
		int original_length = original.length;
		byte[] key_bytes = key.getBytes();
		int key_length = key_bytes.length - 1;
		byte[] decrypted = new byte[original_length];
		
		for(int i=0; i<original_length; i++) {
			decrypted[i] = (byte) (original[i] ^ key_bytes[i%key_length]);
		}
		String s = new String(decrypted);
		return s;
	}

}
