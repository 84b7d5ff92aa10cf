/*
 * Byte widths of the fixed fields of a CIP Multiple Service Packet request, which ReadOptimizer
 * uses to estimate request sizes.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.optimizer;

interface CipSizes {

    int CIP_SEQUENCE_COUNT = 2; // UINT
    int SERVICE = 1; // USINT
    int MULTI_SERVICE_PATH_SIZE_AND_SEGMENTS = 5;

    int NUMBER_OF_SERVICES = 2; // UINT
    int OFFSET_LIST_MULTIPLIER = 2; // + (NUM_SVC * UINT)
    int DATA_STRUCTURED = 2; // UINT
    int DATA_TAG_TYPE = 2; // UINT
    int DATA_ELEMENT_COUNT = 2; // UINT

    /**
     * 2 + 1 + 5 + 2 = 10 bytes. The 2-byte offset entry for each service is added separately.
     */
    int MULTIPLE_SERVICE_PACKET_BASE = CIP_SEQUENCE_COUNT +
            SERVICE +
            MULTI_SERVICE_PATH_SIZE_AND_SEGMENTS +
            NUMBER_OF_SERVICES;
}
