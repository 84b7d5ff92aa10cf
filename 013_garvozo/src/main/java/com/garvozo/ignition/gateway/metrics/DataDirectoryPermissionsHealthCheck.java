/*
 * A critical health check that reports unhealthy when the given directory is null or not writable,
 * with the directory's absolute path in the message. The label forms both its id and its localized
 * title.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;

import java.io.File;
import java.nio.file.Files;

public class DataDirectoryPermissionsHealthCheck extends HealthCheck implements CriticalHealthCheck {

    private final File dir;
    private final String label;

    public DataDirectoryPermissionsHealthCheck(File dir, String label) {
        this.dir = dir;
        this.label = label;
    }

    public String id() {
        // For example, label "Data" yields the id "host.permissions.data".
        return "host.permissions." + label.toLowerCase();
    }

    @Override
    public String getTitle() {
        return BundleUtil.i18n("Status.Problems.DirPermissions.Title", label);
    }

    @Override
    public String getResolutionText() {
        return BundleUtil.i18n("Status.Problems.DirPermissions.Resolution");
    }

    @Override
    protected Result check() {
        // A missing or read-only directory makes Files.isWritable return false, so both cases
        // report unhealthy.
        if (dir != null && Files.isWritable(dir.toPath())) {
            return Result.healthy();
        } else {
            assert dir != null;
            return Result.unhealthy(BundleUtil.i18n("Status.Problems.DirPermissions.Description", dir.getAbsolutePath()));
        }
    }


}
