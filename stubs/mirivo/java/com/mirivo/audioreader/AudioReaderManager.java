/*
 * Stand-in for the audio-jack reader SDK's entry point, which can't be had here. The run plugs
 * the simulated reader into the jack with plug(serialNumber) (null: nothing plugged in); each
 * getReader opens a fresh AudioReader on whatever is plugged in.
 */
package com.mirivo.audioreader;

import android.content.Context;

import java.io.IOException;

public class AudioReaderManager {

	private static volatile String plugged;

	/** The run: plugs a reader with this serial number into the jack (null unplugs it). */
	public static void plug(String serialNumber) {
		plugged = serialNumber;
	}

	public static AudioReader getReader(Context context) throws IOException {
		return new AudioReader(plugged);
	}
}
