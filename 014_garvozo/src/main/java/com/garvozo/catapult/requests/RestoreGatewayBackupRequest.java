package com.garvozo.catapult.requests;

/**
 * A class that wraps up the information necessary for a Gateway restore,
 * specifically the path to the target gwbk file and a boolean on whether to
 * disable the gateway after restoring.
 */
public class RestoreGatewayBackupRequest implements GcuRequest {

	private static long serialVersionId = 1;

	/**
	 * This is the data directory the backup is restored into. It can be changed after
	 * construction.
	 */
	private String dataDirPath;
	private String gwbkFilePath;
	/**
	 * When true, the gateway is left disabled after the restore.
	 */
	private boolean restoreDisabled;
	/**
	 * This is the only field fixed at construction, since it has no setter.
	 */
	private final String newGatewayName;

	public RestoreGatewayBackupRequest(String dataDir, String gwbkFilePath,
			boolean restoreDisabled, String newGatewayName) {

		this.dataDirPath = dataDir;
		this.gwbkFilePath = gwbkFilePath;
		this.restoreDisabled = restoreDisabled;
		this.newGatewayName = newGatewayName;

	}

	@Override
	public boolean shouldLog() {
		return true;
	}

	public String getDataDirPath() {
		return dataDirPath;
	}

	public void setDataDirPath(String dataDir) {
		this.dataDirPath = dataDir;
	}

	public String getGwbkFilePath() {
		return gwbkFilePath;
	}

	public void setGwbkFilePath(String gwbkFilePath) {
		this.gwbkFilePath = gwbkFilePath;
	}

	public boolean isRestoreDisabled() {
		return restoreDisabled;
	}

	public void setRestoreDisabled(boolean restoreDisabled) {
		this.restoreDisabled = restoreDisabled;
	}

	/**
	 * @return the newGatewayName
	 */
	public String getNewGatewayName() {
		return newGatewayName;
	}
}
