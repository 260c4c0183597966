/*
 * Loads a font from the app's assets and swaps it into the platform Typeface class by reflection,
 * so text drawn with a default font afterward uses it. overrideFont builds the typeface and passes
 * it to replaceFont, which on Lollipop or later also installs a new system font map. Failures are
 * logged rather than thrown.
 */
package com.galvevik.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.ps.mpos.lib.util.Utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil
{
	static  String tag = "TypefaceUtil";

	public static Typeface overrideFont(Context context, String defaultFontNameToOverride,
			String customFontFileNameInAssets)
	{
		try
		{
			// createFromAsset throws when the asset can't be loaded; the catch turns that into a
			// logged error and a null return, so callers must check for null.
			Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

			replaceFont(defaultFontNameToOverride, customFontTypeface);

			return customFontTypeface; 
			
		} catch (Exception e)
		{
			System.err.println(e.getMessage());
			Utils.LOGE("", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
		}
		return null;
	}

	protected static void replaceFont(String defaultFontNameToOverride, Typeface customFontTypeface)
	{
		if (isVersionGreaterOrEqualToLollipop())
		{
			Map<String, Typeface> newMap = new HashMap<String, Typeface>();
			// The whole system font map is replaced, so after this call it holds only this
			// sans-serif entry and the name added below.
			newMap.put("sans-serif", customFontTypeface);

			try
			{
				// replace the system font map with one pointing to the custom typeface
				final Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
				staticField.setAccessible(true);
				// Passing null as the target works because the field is static; newMap is stored
				// by reference, so the later put still reaches the installed map.
				staticField.set(null, newMap);

				// also override the static default typeface field
				newMap.put(defaultFontNameToOverride, customFontTypeface);
				// The name must match a static Typeface field such as DEFAULT or SANS_SERIF; any
				// other name raises NoSuchFieldException, which is only logged, and the map stays
				// swapped.
				final Field defaultField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
				defaultField.setAccessible(true);
				defaultField.set(null, customFontTypeface);

			} catch (NoSuchFieldException e)
			{
				Utils.LOGE(tag, "Exception", e);

			} catch (IllegalAccessException e)
			{
				Utils.LOGE(tag, "Exception", e);
			}
		} else
		{

			try
			{
				// Before Lollipop only the named static field is replaced.
				final Field defaultField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
				defaultField.setAccessible(true);
				defaultField.set(null, customFontTypeface);

			} catch (NoSuchFieldException e)
			{
				Utils.LOGE(tag, "Exception", e);

			} catch (IllegalAccessException e)
			{
				Utils.LOGE(tag, "Exception", e);
			}
		}
	}

	private static boolean isVersionGreaterOrEqualToLollipop()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
