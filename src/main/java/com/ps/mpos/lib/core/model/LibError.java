/*
 * Turns a numeric status code into localized text by looking up a string resource by its name
 * through reflection.
 */
package com.ps.mpos.lib.core.model;

import android.content.Context;

import com.ps.mpos.lib.core.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class LibError {

	/**
	 * Server error or approval status code to its text: the string ERROR_<code> (two digits at
	 * least, so 1 is ERROR_01). Codes with no such string get error_try_again.
	 */
	public static String getErrorMsg(int code, Context ctx) {
		try {
			// Locale.US keeps ASCII digits in the field name on any device locale; 123 gives
			// ERROR_123, and -1 gives ERROR_-1, which can never be a field, so the fallback text
			// is returned.
			Field f = R.string.class.getField("ERROR_" + String.format(Locale.US, "%02d", code));
			return ctx.getString(f.getInt(null));
		} catch (NoSuchFieldException e) {
			return ctx.getString(R.string.error_try_again);
		} catch (IllegalAccessException e) {
			return ctx.getString(R.string.error_try_again);
		}
	}
}
