package com.garvozo.catapult.requests;

import com.garvozo.ignition.gateway.ssl.SslManager;

import java.io.File;

/**
 * Asks the gateway to write one of its SSL assets to a file. The gateway runs {@link #export}
 * itself, so the file must be writable by the gateway process. This action is logged.
 */
public abstract class ExportSslAssetRequest implements GcuRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setFile is called; subclasses write to whatever it holds when export runs.
	 */
	private File file;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Writes the asset to {@link #getFile()} using the gateway's SSL manager.
	 */
	public abstract void export(SslManager sslManager) throws Exception;

	@Override
	public boolean shouldLog() {
		return true;
	}
}
