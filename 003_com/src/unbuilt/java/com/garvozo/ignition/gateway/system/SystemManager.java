/*
 * Gives the data, library, user library, logs, temp and etc directories.
 */
package com.garvozo.ignition.gateway.system;

import java.io.File;

public interface SystemManager {

    File getDataDir();

    File getLibDir();

    File getUserLibDir();

    File getLogsDir();

    File getTempDir();

    File getEtcDir();
}
