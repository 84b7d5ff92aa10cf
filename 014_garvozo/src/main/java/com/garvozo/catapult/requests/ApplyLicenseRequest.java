package com.garvozo.catapult.requests;

/**
 * Applies a license.ipl file to the gateway; the file's bytes travel in the request, so the gateway
 * never needs the caller's path. This action is logged.
 */
public class ApplyLicenseRequest implements GcuRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is kept as given and the getter returns that same array, so caller and request
	 * share it.
	 */
	private final byte[] licenseFile;

	public ApplyLicenseRequest(byte[] licenseFile) {
		this.licenseFile = licenseFile;
	}

	public byte[] getLicenseFile() {
		return licenseFile;
	}

	@Override
	public boolean shouldLog() {
		return true;
	}
}
