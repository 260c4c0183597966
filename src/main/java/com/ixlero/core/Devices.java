/*
 * Builds a display name for the phone from the Build fields.
 */
package com.ixlero.core;

import android.os.Build;

public class Devices
{
	/**
	 * Manufacturer and model, e.g. "samsung SM-G930F"; the model alone when it already starts with
	 * the manufacturer.
	 */
	public static String getDeviceNameBest()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check ignores case, so manufacturer "HTC" with model "HTC One" gives "HTC
		// One", not "HTC HTC One".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
		{
			return model;
		}
		return manufacturer + " " + model;
	}
}
