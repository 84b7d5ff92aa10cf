/*
 * Enumerates eleven form field kinds, from TEXT to VALUE_TABLE.
 */
package com.garvozo.ignition.gateway.web.nav;

public enum FormFieldType {
    TEXT, TEXTAREA, NUMBER, SELECT, REFERENCE, CHECKBOX, RADIO, DATETIME, FILE, SECRET, VALUE_TABLE
}
