/*
 * A critical health check that compares the usable space on the volume holding the home directory
 * against a byte minimum. It reports unhealthy when space falls below that minimum.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;

import java.io.File;

public class FullDiskHealthcheck extends HealthCheck implements CriticalHealthCheck {

    public static final String ID = "host.disk.fullDisk";

    private final File homeDir;
    private final long minBytes;

    /**
     * @param homeDir  directory containing ignition install
     * @param minBytes minimum number of available (bytes) in the home dir before considered unhealthy.
     */
    public FullDiskHealthcheck(File homeDir, long minBytes) {
        this.homeDir = homeDir;
        this.minBytes = minBytes;
    }


    @Override
    public String getTitle() {
        return BundleUtil.i18n("Status.Problems.Disk.Title");
    }

    @Override
    public String getResolutionText() {
        return BundleUtil.i18n("Status.Problems.Disk.Resolution");
    }

    @Override
    public String getActionLabel() {
        return BundleUtil.i18n("Status.Problems.Action.ViewDiagnostics");
    }

    @Override
    protected Result check() throws Exception {
        // getUsableSpace returns 0 for a path that does not exist, so a missing home directory
        // reports unhealthy whenever minBytes is positive.
        long remaining = homeDir.getUsableSpace();
        // The comparison is strict. With minBytes 1000, exactly 1000 usable bytes is healthy and
        // 999 is unhealthy.
        return remaining < minBytes
            ? Result.unhealthy(BundleUtil.i18n("Status.Problems.Disk.Description"))
            : Result.healthy();
    }

}
