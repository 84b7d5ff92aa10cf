/*
 * Lists datasource connection states; toString returns bundle text keyed by constant name, for
 * example enums.DatasourceStatus.VALID for VALID.
 */
package com.garvozo.ignition.common.datasource;

import com.garvozo.ignition.common.BundleUtil;

public enum DatasourceStatus {
    CONNECTING, VALID, FAULTED, DISABLED, RECONNECTING, SHUTDOWN;

    @Override
    public String toString() {
        return BundleUtil.get().getString("enums.DatasourceStatus." + name());
    }
}
