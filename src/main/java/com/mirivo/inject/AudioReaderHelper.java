/*
 * Runs one blocking firmware update on the shared AudioReader, powering it on before the update
 * and off after it.
 */
package com.mirivo.inject;

import android.app.Activity;
import android.content.Context;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderManager;

import java.io.IOException;

public class AudioReaderHelper {

	/**
	 * Flashes the firmware into the audio reader. Blocks; runs inside the task's onExecute.
	 */
	public static void updateFirmware(Activity activity, AudioReaderTask task, AudioReader.FirmwareInformation fwInfo)
			throws IOException {
		Context context = activity.getApplicationContext();
		// One AudioReader at a time, as the other reader tasks
		synchronized (context) {
			AudioReader reader = AudioReaderManager.getReader(context);
			try {
				reader.powerOn();
				reader.updateFirmware(fwInfo);
				reader.powerOff();
			} finally {
				reader.close();
			}
		}
	}
}
