/*
 * Static helpers that read and check form input from EditText fields, returning plain booleans
 * rather than throwing.
 */
package com.ixlero.core;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

public class DataUtils
{
	/**
	 * Returns the trimmed text, or an empty string when edt is null.
	 */
	public static String getTextInEdt(EditText edt)
	{
		String text = "";
		if (edt != null)
		{
			text = edt.getText().toString().trim();
		}
		return text;
	}

	public static void resetErrorOfEdt(EditText... edts)
	{
		for (int i = 0; i < edts.length; i++)
		{
			// Every element must be non-null, or this throws NullPointerException.
			edts[i].setError(null);
		}
	}

	public static boolean validateEmail(String email)
	{
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			return false;
		} else
		{
			return true;
		}
	}

	public static boolean validateMobile(String s)
	{
		// Accepts 10 to 13 digits only, so "0912345678" passes and "+8491234567" fails on the plus
		// sign.
		if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)
				&& (s.length() >= 10 && s.length() <= 13))
		{
			return true;
		}
		return false;
	}

	public static boolean validateAmount(String s)
	{
		try
		{
			// Digit strings too large for an int make parseInt throw, which is caught and yields
			// false; "0" fails the > 0 test.
			if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)
					&& (Integer.parseInt(s) > 0))
			{
				return true;
			}
		} catch (Exception e)
		{

		}
		return false;
	}

}
