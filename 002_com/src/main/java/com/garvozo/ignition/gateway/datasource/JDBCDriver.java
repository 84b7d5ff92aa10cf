package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatabaseVendor;

/**
 * Describes a JDBC driver.
 */
public interface JDBCDriver {
    /**
     * @return the driver name.
     */
    String getName();

    /**
     * @return the driver description.
     */
    String getDescription();

    /**
     * @return the driver classname.
     */
    String getClassname();

    /**
     * @return the db vendor this driver interfaces with
     */
    DatabaseVendor getVendor();
}
