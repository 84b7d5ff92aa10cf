package com.garvozo.ignition.gateway.datasource.config

import com.garvozo.ignition.common.datasource.DatabaseVendor
import com.garvozo.ignition.common.resourcecollection.ResourceType
import kotlin.jvm.JvmField

/**
 * This is a data class representing a JDBC Driver Resource.
 *
 * @param [type] An enum describing the kind of database this is
 * @param [defaultTranslator] A String representing the default translator class
 * @param [classname] A String of the java class name of the JDBC driver
 * @param [urlFormat] A String of the JDBC URL format to give to anyone using this driver
 * @param [urlInstructions] A String with simple instructions on the format of the JDBC URL
 * @param [defaultProps] A String of any extra JDBC properties to append to a JDBC URL
 * @param [defaultPropInstructions] A String with simple instructions on extra JDBC properties
 * @param [defaultValidationQuery] A String simple query to check to see if the db connection is live
 */
data class JdbcDriverResource(
    val type: DatabaseVendor = DatabaseVendor.GENERIC,
    val defaultTranslator: String? = null,
    val classname: String = "",
    val urlFormat: String = "",
    val urlInstructions: String = "",
    val defaultProps: String = "",
    val defaultPropInstructions: String = "",
    val defaultValidationQuery: String = "SELECT 1",
) {

    /**
     * Returns a modified copy and leaves this instance untouched, so callers must keep the
     * returned value; it is not a bean-style setter despite the name.
     */
    fun setDefaultTranslator(translator: String) = copy(defaultTranslator = translator)

    /**
     * Shared resource-type key for every driver resource, built from the "ignition" module id and
     * "database-driver" name.
     */
    companion object {
        // JvmField exposes RESOURCE_TYPE as a static field, so Java code reads it directly without
        // going through Companion.
        @JvmField
        val RESOURCE_TYPE = ResourceType("ignition", "database-driver")
    }
}
