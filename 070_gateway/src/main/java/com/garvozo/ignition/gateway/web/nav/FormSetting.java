/*
 * Seven constants named in camelCase, so name() returns strings like "fieldType" or "isNullable".
 */
package com.garvozo.ignition.gateway.web.nav;

public enum FormSetting {
    fieldType, category, choices, referenceType, label, isNullable, id
}
