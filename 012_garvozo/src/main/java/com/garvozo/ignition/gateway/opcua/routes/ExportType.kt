/*
 * Two export formats, CSV and JSON, as enum constants.
 */
package com.garvozo.ignition.gateway.opcua.routes

internal enum class ExportType {
    CSV, JSON
}
