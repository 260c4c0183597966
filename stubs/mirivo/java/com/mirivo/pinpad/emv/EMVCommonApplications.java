/*
 * Stand-in for the pinpad SDK's list of applications both the card and the terminal support,
 * which can't be had here (see Pinpad).
 */
package com.mirivo.pinpad.emv;

public class EMVCommonApplications {

	private final EMVApplication[] applications;
	private final boolean confirmationRequired;

	public EMVCommonApplications(EMVApplication[] applications, boolean confirmationRequired) {
		this.applications = applications;
		this.confirmationRequired = confirmationRequired;
	}

	public EMVApplication[] getApplications() {
		return applications;
	}

	public boolean isConfirmationRequired() {
		return confirmationRequired;
	}
}
