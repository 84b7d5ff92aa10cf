/*
 * Publishes four bacnet4j enum Class objects as fields of a singleton, so callers can reach them
 * under their short names.
 */
package com.garvozo.ignition.drivers.bacnet.scripting.enums

import com.serotonin.bacnet4j.enums.DayOfWeek
import com.serotonin.bacnet4j.enums.MaxApduLength
import com.serotonin.bacnet4j.enums.MaxSegments
import com.serotonin.bacnet4j.enums.Month

@Suppress("PropertyName", "PropertyName", "PropertyName", "PropertyName")
object BacnetEnums {
    @JvmField
    val DayOfWeek: Class<DayOfWeek> = com.serotonin.bacnet4j.enums.DayOfWeek::class.java

    @JvmField
    val MaxApduLength = com.serotonin.bacnet4j.enums.MaxApduLength::class.java

    @JvmField
    val MaxSegments = com.serotonin.bacnet4j.enums.MaxSegments::class.java

    @JvmField
    val Month = com.serotonin.bacnet4j.enums.Month::class.java
}
