/*
 * Exposes DatabaseConnectionResource.translator as one shared property-reference object,
 * identified by its name and JVM getter signature.
 */
package com.garvozo.ignition.gateway.datasource.config

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to [DatabaseConnectionResource.translator].
 */
internal object DatabaseConnectionResourceCompanionRESOURCETYPEMETAClosure3x2x1 : PropertyReference1Impl(
    DatabaseConnectionResource::class.java,
    "translator",
    "getTranslator()Ljava/lang/String;",
    0,
) {
    /**
     * The cast throws on null or on any receiver of another type.
     */
    override fun get(receiver: Any?): Any? = (receiver as DatabaseConnectionResource).translator
}
