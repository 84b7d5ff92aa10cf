package com.garvozo.ignition.drivers.siemens.address;

/**
 * Contains the raw parts from an address string, as parsed out via regex.
 */
record RawAddressParts(
        String area,
        String index,
        String dataType,
        String offset,
        String length,
        String bit,
        String array
) { }
