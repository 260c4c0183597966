/*
 * Pairs a Bluetooth device with a flag saying whether it was found as low energy, and treats two
 * items as equal when their device addresses match.
 */
package com.mirivo.samples.pinpaddemo;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceItem {
	private BluetoothDevice mBtDevice;
	private boolean mLowEnergy;

	public BluetoothDeviceItem(BluetoothDevice device, boolean lowEnergy) {
		mBtDevice = device;
		mLowEnergy = lowEnergy;
	}

	/**
	 * The one-argument form marks the device as not low energy.
	 */
	public BluetoothDeviceItem(BluetoothDevice device) {
		this(device, false);
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBtDevice;
	}
	
	public boolean isLowEnergy() {
		return mLowEnergy;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		// Items with the same address are equal even when their low-energy flags differ, which is
		// what lets the list adapter replace an entry rather than duplicate it.
		return mBtDevice.getAddress().equals(((BluetoothDeviceItem) o).getBluetoothDevice().getAddress());
	}
	
	@Override
	public String toString() {
		return new StringBuffer()
			.append("BluetoothDeviceItem [")
			.append("Name=" + mBtDevice.getName())
			.append(",Address=" + mBtDevice.getAddress())
			.append(",Paired=" + (mBtDevice.getBondState() == BluetoothDevice.BOND_BONDED))
			.append(",isLowEnergy=" + isLowEnergy())
			.append("]").toString();
	}
}
