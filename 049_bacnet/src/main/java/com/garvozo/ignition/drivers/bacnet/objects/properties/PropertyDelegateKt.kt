/*
 * Holds the package-wide logger and the attribute key under which each node's PropertyDelegate is
 * stored.
 */
@file:JvmName("PropertyDelegateKt")

package com.garvozo.ignition.drivers.bacnet.objects.properties

import com.garvozo.ignition.drivers.bacnet.AttributeKey
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger(PropertyDelegate::class.java)

internal val KEY_PROPERTY_DELEGATE = AttributeKey<PropertyDelegate>("propertyDelegate", PropertyDelegate::class.java)
