/*
 * getInstance hands out the single manager, created on the first call. connect finds the bonded
 * device by address, closes any current pinpad through disconnect, stores the new device and
 * Pinpad together under the instance lock, then calls the established listener. disconnect clears
 * both fields under the lock and closes outside it. Readers use getPinpad or the name and address
 * getters, which throw when nothing is connected.
 */
package com.mirivo.samples.pinpaddemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;
import java.util.Set;

/**
 * Owns the Bluetooth connection to the pinpad; one per process.
 */
public class PinpadManager {

	public interface OnConnectionEstablishedListener {
		void OnConnectionEstablished();
	}

	public interface OnConnectionClosedListener {
		void OnConnectionClosed();
	}

	private static PinpadManager sInstance;

	private BluetoothDevice mDevice;
	private Pinpad mPinpad;
	private OnConnectionEstablishedListener mEstablishedListener;
	private OnConnectionClosedListener mClosedListener;

	public static synchronized PinpadManager getInstance(Context context) {
		// The method lock makes concurrent first calls still create just one instance.
		if (sInstance == null) {
			sInstance = new PinpadManager();
		}
		return sInstance;
	}

	public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener listener) {
		mEstablishedListener = listener;
	}

	public void setOnConnectionClosedListener(OnConnectionClosedListener listener) {
		mClosedListener = listener;
	}

	/**
	 * Connects to a paired pinpad. Blocks, so it is called off the UI thread; the established
	 * listener is called on the calling thread.
	 */
	public void connect(String btAddress) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new IOException("Bluetooth is not supported");
		}
		BluetoothDevice device = null;
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice d : bonded) {
				// The compare ignores case, so an address typed in lower case still matches.
				if (d.getAddress().equalsIgnoreCase(btAddress)) {
					device = d;
				}
			}
		}
		// The check runs before disconnect, so an unknown address leaves an existing connection
		// untouched.
		if (device == null) {
			throw new IOException("Pinpad " + btAddress + " is not paired");
		}

		// The old pinpad is closed first, so the closed listener fires before the established one.
		disconnect();
		Pinpad pinpad = new Pinpad(device);
		synchronized (this) {
			mDevice = device;
			mPinpad = pinpad;
		}

		// Copied to a local, so setting the listener to null between the check and the call cannot
		// cause a NullPointerException; the same holds in disconnect.
		OnConnectionEstablishedListener listener = mEstablishedListener;
		if (listener != null) {
			listener.OnConnectionEstablished();
		}
	}

	/**
	 * Closes the connection, if there is one, and tells the closed listener.
	 */
	public void disconnect() {
		Pinpad pinpad;
		synchronized (this) {
			// The reference is taken and cleared in one locked step, so of two concurrent callers
			// only one gets the pinpad and close runs once, outside the lock.
			pinpad = mPinpad;
			mDevice = null;
			mPinpad = null;
		}
		if (pinpad == null) {
			return;
		}
		pinpad.close();
		OnConnectionClosedListener listener = mClosedListener;
		if (listener != null) {
			listener.OnConnectionClosed();
		}
	}

	/**
	 * The connected pinpad, or null.
	 */
	public synchronized Pinpad getPinpad() {
		return mPinpad;
	}

	/**
	 * Throws when no pinpad is connected.
	 */
	public String getBluetoothName() throws IOException {
		return connectedDevice().getName();
	}

	public String getBluetoothAddress() throws IOException {
		return connectedDevice().getAddress();
	}

	private synchronized BluetoothDevice connectedDevice() throws IOException {
		// mPinpad and mDevice are set and cleared together, so checking mPinpad also covers
		// mDevice.
		if (mPinpad == null) {
			throw new IOException("No pinpad connected");
		}
		return mDevice;
	}
}
