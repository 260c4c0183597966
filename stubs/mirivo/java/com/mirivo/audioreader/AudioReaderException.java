/*
 * Stand-in for the audio-jack reader SDK's error, which can't be had here: a reader status code
 * (see AudioReader). An IOException, as the SDK's.
 */
package com.mirivo.audioreader;

import java.io.IOException;

public class AudioReaderException extends IOException {

	private final int statusCode;

	public AudioReaderException(int statusCode) {
		super("Audio reader status " + statusCode);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
