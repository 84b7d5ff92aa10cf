/*
 * Gives picocli's version output a single line: the platform version string that BundleUtil
 * reports.
 */
package com.garvozo.ignition.gateway.secrets.cli.util;

import com.garvozo.ignition.common.BundleUtil;

import picocli.CommandLine;

public class PlatformVersionProvider implements CommandLine.IVersionProvider {

    @Override
    public String[] getVersion() {
        return new String[]{BundleUtil.get().getPlatformVersionString()};
    }

}
