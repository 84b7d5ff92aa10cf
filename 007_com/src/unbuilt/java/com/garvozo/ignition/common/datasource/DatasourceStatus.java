/*
 * Status values whose toString returns localized text from bundle key
 * enums.DatasourceStatus.<NAME>; name() gives the stable identifier.
 */
package com.garvozo.ignition.common.datasource;

import com.garvozo.ignition.common.BundleUtil;

public enum DatasourceStatus {

    CONNECTING, VALID, FAULTED, DISABLED, RECONNECTING;

    public String toString() {
        return BundleUtil.get().getString("enums.DatasourceStatus." + name());
    }
    
}
