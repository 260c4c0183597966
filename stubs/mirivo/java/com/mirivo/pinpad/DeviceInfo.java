/*
 * Stand-in for the pinpad SDK's identification record, which can't be had here (see Pinpad).
 */
package com.mirivo.pinpad;

public class DeviceInfo {

	private final String serialNumber, firmwareName, applicationName, applicationVersion;

	public DeviceInfo(String serialNumber, String firmwareName, String applicationName, String applicationVersion) {
		this.serialNumber = serialNumber;
		this.firmwareName = firmwareName;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
	}

	public String getDeviceSerialNumber() {
		return serialNumber;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}
}
