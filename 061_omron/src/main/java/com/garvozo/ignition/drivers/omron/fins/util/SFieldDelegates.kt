/*
 * Overloads that pick the matching delegate for each persistent field type, so a record property
 * can be declared as "by field(someField)".
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.StringField

fun field(field: BooleanField) = BooleanFieldDelegate(field)
fun field(field: IntField) = IntFieldDelegate(field)
fun field(field: LongField) = LongFieldDelegate(field)
fun field(field: StringField) = StringFieldDelegate(field)
