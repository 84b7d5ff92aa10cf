/*
 * Translates a driver-specific configuration property name into a dotted "section.property" key
 * for a given driver type, using a lookup table that is filled once when the class is initialised.
 * The static block registers each mapping through put, which lowercases the property name before
 * storing it. translatePropertyKey lowercases the caller's name the same way and then reads the
 * table, so property names match regardless of case while driver types must match exactly. A name
 * with no mapping for the given type is returned unchanged, so any non-null name yields a non-null
 * key. All writes to the table happen during class initialisation, and afterwards it is only read.
 */
package com.garvozo.ignition.gateway.opcua.scripting;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.List;

/**
 * Holds only static state and static methods, and the private constructor prevents instances.
 * Callers use it as DriverTranslations.translatePropertyKey(type, key).
 */
public class DriverTranslations {
    /**
     * The driver type strings come in two forms, short names such as "ModbusTcp" and fully
     * qualified type ids such as "com.garvozo.Dnp3DeviceType". Both must match the
     * caller's value exactly, because translatePropertyKey does not normalise the type.
     */
    private static final String AB_COMPACT_LOGIX = "CompactLogix";
    /**
     * ControlLogix and CompactLogix register almost the same names, but only ControlLogix
     * registers slotNumber. translatePropertyKey("CompactLogix", "slotNumber") therefore finds no
     * cell and returns "slotNumber" unchanged.
     */
    private static final String AB_CONTROL_LOGIX = "ControlLogix";
    /**
     * Its entries are registered with capitalised names such as "Hostname". Because put lowercases
     * them, callers can pass "hostname", "Hostname" or "HOSTNAME" and reach the same cell.
     */
    private static final String AB_LOGIX = "LogixDriver";
    /**
     * MicroLogix, SLC and PLC5 each register the same seven property names with identical targets,
     * so a lookup gives the same result for any of the three types.
     */
    private static final String AB_MICRO_LOGIX = "MicroLogix";
    private static final String AB_SLC = "SLC";
    private static final String AB_PLC5 = "PLC5";
    /**
     * The two DNP3 types register different property sets. For example "Timeout" exists only under
     * Dnp3Driver, so translatePropertyKey with the second DNP3 type and "Timeout" returns
     * "Timeout" unchanged.
     */
    private static final String DNP3_V1 = "Dnp3Driver";
    private static final String DNP3_V2 = "com.garvozo.Dnp3DeviceType";
    private static final String IEC_61850 = "com.garvozo.Iec61850DeviceType";
    private static final String MICRO_800 = "com.garvozo.Micro800DeviceType";
    private static final String MITSUBISHI = "com.garvozo.MitsubishiTcpDeviceType";
    /**
     * Modbus TCP and Modbus RTU over TCP register the same property names and targets. Modbus RTU
     * has no hostname, port, localAddress or concurrentRequests entries and instead registers
     * serial-line settings.
     */
    private static final String MODBUS_TCP = "ModbusTcp";
    private static final String MODBUS_RTU = "ModbusRtu";
    private static final String MODBUS_RTU_TCP = "ModbusRtuOverTcp";
    /**
     * The FINS TCP and UDP types share their finsSettings and requestOptimization entries. They
     * differ only in connectivity: TCP uses hostname and port, while UDP uses separate bind and
     * remote address and port pairs.
     */
    private static final String OMRON_FINS_TCP = "com.garvozo.FinsTcpDeviceType";
    private static final String OMRON_FINS_UDP = "com.garvozo.FinsUdpDeviceType";
    private static final String OMRON_NJ = "com.garvozo.omron.NjDriver";
    /**
     * The four Siemens types that follow are registered together by one loop in the static block,
     * so each one receives exactly the same eight mappings.
     */
    private static final String SIEMENS_S7300 = "S7300";
    private static final String SIEMENS_S7400 = "S7400";
    private static final String SIEMENS_S71200 = "S71200";
    private static final String SIEMENS_S71500 = "S71500";
    /**
     * A dotted string like this is still matched as an exact driver-type row key, the same as the
     * short names. It is not parsed or split into segments.
     */
    private static final String SIEMENS_SYMBOLIC = "com.garvozo.ignition.siemens";
    /**
     * The TCP and UDP driver types share the ports, address and message entries. Only TCP
     * registers localAddress, the timeouts and the write section, and only UDP registers the udp
     * section.
     */
    private static final String TCPDriver = "TCPDriver";
    private static final String UDPDriver = "UDPDriver";

    /**
     * Empty on purpose, since the class is a static lookup holder with no instance state.
     */
    private DriverTranslations() {

    }

    /**
     * Rows are driver types exactly as given, columns are lowercased property names, and values
     * are target keys. The field must be declared above the static block because static
     * initialisers run in textual order; otherwise put would dereference a null field and class
     * initialisation would fail. HashBasedTable.put replaces any earlier value in the same cell,
     * so two names that differ only by case under one type keep the later target.
     */
    private static final Table<String, String, String> PROPERTY_KEY_TRANSLATIONS = HashBasedTable.create();

    static {
        // Allen-Bradley
        // ControlLogix
        put(AB_CONTROL_LOGIX, "hostname", "connectivity.hostname");
        // Targets begin with a section prefix such as "connectivity." or "advanced.", followed by
        // the property name. Across the table the section is chosen per entry and cannot be
        // derived from the source name.
        put(AB_CONTROL_LOGIX, "localAddress", "connectivity.localAddress");
        put(AB_CONTROL_LOGIX, "timeout", "connectivity.timeout");
        put(AB_CONTROL_LOGIX, "path", "connectivity.path");
        put(AB_CONTROL_LOGIX, "disableAutomaticBrowse", "advanced.disableAutomaticBrowse");
        put(AB_CONTROL_LOGIX, "showStringArrays", "advanced.showStringArrays");
        // The target name can differ from the source name. translatePropertyKey("ControlLogix",
        // "pollRate") returns "advanced.statusPollRate", not "advanced.pollRate".
        put(AB_CONTROL_LOGIX, "pollRate", "advanced.statusPollRate");
        put(AB_CONTROL_LOGIX, "slotNumber", "advanced.slotNumber");
        put(AB_CONTROL_LOGIX, "concurrentRequests", "advanced.concurrentRequests");
        // CompactLogix
        put(AB_COMPACT_LOGIX, "hostname", "connectivity.hostname");
        put(AB_COMPACT_LOGIX, "localAddress", "connectivity.localAddress");
        put(AB_COMPACT_LOGIX, "timeout", "connectivity.timeout");
        put(AB_COMPACT_LOGIX, "path", "connectivity.path");
        put(AB_COMPACT_LOGIX, "disableAutomaticBrowse", "advanced.disableAutomaticBrowse");
        put(AB_COMPACT_LOGIX, "showStringArrays", "advanced.showStringArrays");
        put(AB_COMPACT_LOGIX, "pollRate", "advanced.statusPollRate");
        put(AB_COMPACT_LOGIX, "concurrentRequests", "advanced.concurrentRequests");
        // Logix Driver (CIP)
        put(AB_LOGIX, "Hostname", "connectivity.hostname");
        put(AB_LOGIX, "Port", "connectivity.port");
        put(AB_LOGIX, "LocalAddress", "connectivity.localAddress");
        put(AB_LOGIX, "Timeout", "connectivity.timeout");
        put(AB_LOGIX, "ConnectionPath", "connectivity.connectionPath");
        put(AB_LOGIX, "AutomaticRebrowseEnabled", "advanced.automaticRebrowseEnabled");
        put(AB_LOGIX, "IdentityRequestFrequency", "advanced.identityRequestFrequency");
        put(AB_LOGIX, "CipConnectionSize", "advanced.cipConnectionSize");
        put(AB_LOGIX, "CipConnectionTimeout", "advanced.cipConnectionTimeout");
        put(AB_LOGIX, "SlotNumber", "advanced.slotNumber");
        // Here "Concurrency" maps to the same target that other types reach through
        // "concurrentRequests", so different source names can converge on one target key.
        put(AB_LOGIX, "Concurrency", "advanced.concurrentRequests");
        // MicroLogix
        put(AB_MICRO_LOGIX, "hostname", "connectivity.hostname");
        put(AB_MICRO_LOGIX, "localAddress", "connectivity.localAddress");
        put(AB_MICRO_LOGIX, "timeout", "connectivity.timeout");
        put(AB_MICRO_LOGIX, "path", "connectivity.path");
        put(AB_MICRO_LOGIX, "disableProcessorBrowse", "advanced.disableProcessorBrowse");
        put(AB_MICRO_LOGIX, "useZeroTnsConnections", "advanced.useZeroTnsConnections");
        put(AB_MICRO_LOGIX, "browseCacheTimeout", "advanced.browseCacheTimeout");
        // SLC
        put(AB_SLC, "hostname", "connectivity.hostname");
        put(AB_SLC, "localAddress", "connectivity.localAddress");
        put(AB_SLC, "timeout", "connectivity.timeout");
        put(AB_SLC, "path", "connectivity.path");
        put(AB_SLC, "disableProcessorBrowse", "advanced.disableProcessorBrowse");
        put(AB_SLC, "useZeroTnsConnections", "advanced.useZeroTnsConnections");
        put(AB_SLC, "browseCacheTimeout", "advanced.browseCacheTimeout");
        // PLC5
        put(AB_PLC5, "hostname", "connectivity.hostname");
        put(AB_PLC5, "localAddress", "connectivity.localAddress");
        put(AB_PLC5, "timeout", "connectivity.timeout");
        put(AB_PLC5, "path", "connectivity.path");
        put(AB_PLC5, "disableProcessorBrowse", "advanced.disableProcessorBrowse");
        put(AB_PLC5, "useZeroTnsConnections", "advanced.useZeroTnsConnections");
        put(AB_PLC5, "browseCacheTimeout", "advanced.browseCacheTimeout");

        // DNP3
        put(DNP3_V1, "Hostname", "connectivity.hostname");
        put(DNP3_V1, "Port", "connectivity.port");
        put(DNP3_V1, "LocalAddress", "connectivity.localAddress");
        put(DNP3_V1, "SourceAddress", "connectivity.sourceAddress");
        put(DNP3_V1, "DestinationAddress", "connectivity.destinationAddress");
        put(DNP3_V1, "Timeout", "connectivity.timeout");
        put(DNP3_V1, "IntegrityPollInterval", "advanced.integrityPollInterval");
        put(DNP3_V1, "DirectOperateEnabled", "advanced.directOperateEnabled");
        // The source reads "Messages" but the target reads "Messaging", so both sides must be
        // copied exactly when adding entries. Neither can be derived from the other.
        put(DNP3_V1, "UnsolicitedMessagesEnabled", "advanced.unsolicitedMessagingEnabled");
        put(DNP3_V1, "MaxMessageFragmentSize", "advanced.maxMessageFragmentSize");
        put(DNP3_V1, "Retries", "advanced.retries");
        put(DNP3_V1, "TimeSynchronizationEnabled", "advanced.timeSynchronizationEnabled");
        // This entry is a full rename. A script passing "OutstationConformanceDefault" for
        // Dnp3Driver receives "advanced.implementationLevel".
        put(DNP3_V1, "OutstationConformanceDefault", "advanced.implementationLevel");
        // The default value type entries go to a separate "defaults." section and drop the
        // "DefaultValueType" suffix. For example "CounterDefaultValueType" becomes
        // "defaults.counter".
        put(DNP3_V1, "AnalogInputDefaultValueType", "defaults.analogInput");
        put(DNP3_V1, "AnalogInputFrozenDefaultValueType", "defaults.frozenAnalogInput");
        put(DNP3_V1, "AnalogOutputDefaultValueType", "defaults.analogOutput");
        put(DNP3_V1, "CounterDefaultValueType", "defaults.counter");
        put(DNP3_V1, "CounterFrozenDefaultValueType", "defaults.frozenCounter");
        put(DNP3_V1, "BinaryInputDefaultValueType", "defaults.binaryInput");
        put(DNP3_V1, "DoubleBitBinaryInputDefaultValueType", "defaults.doubleBitBinaryInput");
        put(DNP3_V1, "BinaryOutputDefaultValueType", "defaults.binaryOutput");

        put(DNP3_V2, "Hostname", "connectivity.hostname");
        put(DNP3_V2, "Port", "connectivity.port");
        put(DNP3_V2, "SourceAddress", "connectivity.sourceAddress");
        put(DNP3_V2, "DestinationAddress", "connectivity.destinationAddress");
        // The second DNP3 type splits its timeouts into response and keep-alive entries. It has no
        // plain "Timeout" row.
        put(DNP3_V2, "ResponseTimeout", "connectivity.responseTimeout");
        put(DNP3_V2, "KeepAliveTimeout", "connectivity.keepAliveTimeout");
        put(DNP3_V2, "IntegrityPollPeriod", "dataAcquisition.integrityPollPeriod");
        put(DNP3_V2, "Class1PollPeriod", "dataAcquisition.class1PollPeriod");
        put(DNP3_V2, "Class2PollPeriod", "dataAcquisition.class2PollPeriod");
        put(DNP3_V2, "Class3PollPeriod", "dataAcquisition.class3PollPeriod");
        put(DNP3_V2, "UnsolicitedEventClasses", "dataAcquisition.unsolicitedEventClasses");
        // Operation entries drop their "AnalogOutput" or "BinaryOutput" prefix and move it into
        // the section name. For example "AnalogOutputCommandMode" becomes
        // "analogOperation.commandMode".
        put(DNP3_V2, "AnalogOutputCommandMode", "analogOperation.commandMode");
        put(DNP3_V2, "AnalogOutputReadAfterOperate", "analogOperation.readAfterOperate");
        put(DNP3_V2, "AnalogOutputReadAfterOperateDelay", "analogOperation.readAfterOperateDelay");
        put(DNP3_V2, "BinaryOutputCommandMode", "binaryOperation.commandMode");
        put(DNP3_V2, "BinaryOutputReadAfterOperate", "binaryOperation.readAfterOperate");
        put(DNP3_V2, "BinaryOutputReadAfterOperateDelay", "binaryOperation.readAfterOperateDelay");
        put(DNP3_V2, "BinaryOutputTCC", "binaryOperation.tcc");
        put(DNP3_V2, "BinaryOutputOT", "binaryOperation.ot");
        put(DNP3_V2, "BinaryOutputCount", "binaryOperation.count");
        put(DNP3_V2, "BinaryOutputOnTime", "binaryOperation.onTime");
        put(DNP3_V2, "BinaryOutputOffTime", "binaryOperation.offTime");
        put(DNP3_V2, "AutoTimeSync", "advanced.autoTimeSync");
        put(DNP3_V2, "AppLayerDebugLogging", "advanced.appLayerDebugLogging");
        put(DNP3_V2, "PhysLayerDebugLogging", "advanced.physLayerDebugLogging");

        // IEC 61850
        put(IEC_61850, "hostname", "connectivity.hostname");
        put(IEC_61850, "port", "connectivity.port");
        put(IEC_61850, "requestTimeout", "connectivity.requestTimeout");
        // These entries sit under the "scd." section, separate from connectivity, even though
        // several of them concern how the host is found.
        put(IEC_61850, "useScdFile", "scd.useScdFile");
        put(IEC_61850, "useConfiguredHostname", "scd.useConfiguredHostname");
        put(IEC_61850, "useConfiguredOsiParams", "scd.useConfiguredOsiParams");
        put(IEC_61850, "iecName", "scd.iedName");
        put(IEC_61850, "accessPointName", "scd.accessPointName");
        // The client and server groups map to the same five field names under different sections.
        // Only the "client" or "server" prefix of the source name selects the section.
        put(IEC_61850, "clientAeQualifier", "clientParameters.aeQualifier");
        put(IEC_61850, "clientApTitle", "clientParameters.apTitle");
        put(IEC_61850, "clientPSel", "clientParameters.pSel");
        put(IEC_61850, "clientSSel", "clientParameters.sSel");
        put(IEC_61850, "clientTSel", "clientParameters.tSel");
        put(IEC_61850, "serverAeQualifier", "serverParameters.aeQualifier");
        put(IEC_61850, "serverApTitle", "serverParameters.apTitle");
        put(IEC_61850, "serverPSel", "serverParameters.pSel");
        put(IEC_61850, "serverSSel", "serverParameters.sSel");
        put(IEC_61850, "serverTSel", "serverParameters.tSel");
        put(IEC_61850, "useReportTimestamp", "advanced.useReportTimestamp");
        // The target "advanced.password" also appears under the symbolic Siemens type. The rows
        // differ, so the two entries occupy separate cells and do not overwrite each other.
        put(IEC_61850, "authenticationPassword", "advanced.password");

        // Micro 8xx
        put(MICRO_800, "hostname", "connectivity.hostname");
        put(MICRO_800, "port", "connectivity.port");
        put(MICRO_800, "localAddress", "connectivity.localAddress");
        put(MICRO_800, "timeout", "connectivity.timeout");
        put(MICRO_800, "writePriorityRatio", "advanced.writePriorityRatio");
        put(MICRO_800, "automaticRebrowseEnabled", "advanced.automaticRebrowseEnabled");
        put(MICRO_800, "cipConnectionSize", "advanced.cipConnectionSize");
        put(MICRO_800, "cipConnectionTimeout", "advanced.cipConnectionTimeout");
        // This source name is written "concurrency", while the Logix entry is "Concurrency". Both
        // lowercase to "concurrency", and the row key keeps them apart.
        put(MICRO_800, "concurrency", "advanced.concurrentRequests");

        // Mitsubishi TCP
        put(MITSUBISHI, "Hostname", "connectivity.hostname");
        put(MITSUBISHI, "Port", "connectivity.port");
        put(MITSUBISHI, "LocalAddress", "connectivity.localAddress");
        put(MITSUBISHI, "Timeout", "connectivity.timeout");
        put(MITSUBISHI, "Series", "deviceSettings.series");
        put(MITSUBISHI, "PcNumber", "deviceSettings.pcNumber");
        put(MITSUBISHI, "NetworkNumber", "deviceSettings.networkNumber");
        put(MITSUBISHI, "DestinationIOModuleNumber", "deviceSettings.destinationIoModuleNumber");
        put(MITSUBISHI, "DestinationModuleStationNumber", "deviceSettings.destinationModuleStationNumber");
        // For this type the request optimisation settings use capitalised source names.
        // Lowercasing in put lets callers match them regardless of case.
        put(MITSUBISHI, "MaxGapSize", "requestOptimization.maxGapSize");
        put(MITSUBISHI, "WritePriorityRatio", "requestOptimization.writePriorityRatio");

        // Modbus TCP
        put(MODBUS_TCP, "hostname", "connectivity.hostname");
        put(MODBUS_TCP, "port", "connectivity.port");
        put(MODBUS_TCP, "localAddress", "connectivity.localAddress");
        put(MODBUS_TCP, "communicationTimeout", "connectivity.communicationTimeout");
        // concurrentRequests is registered for Modbus TCP and Modbus RTU over TCP but not for
        // Modbus RTU. On that type the name is returned unchanged.
        put(MODBUS_TCP, "concurrentRequests", "requestOptimization.concurrentRequests");
        put(MODBUS_TCP, "maxHoldingRegistersPerRequest", "requestOptimization.maxHoldingRegistersPerRequest");
        put(MODBUS_TCP, "maxInputRegistersPerRequest", "requestOptimization.maxInputRegistersPerRequest");
        put(MODBUS_TCP, "maxCoilsPerRequest", "requestOptimization.maxCoilsPerRequest");
        put(MODBUS_TCP, "maxDiscreteInputsPerRequest", "requestOptimization.maxDiscreteInputsPerRequest");
        put(MODBUS_TCP, "spanGaps", "requestOptimization.spanGaps");
        put(MODBUS_TCP, "writeMultipleRegistersRequestAllowed", "writeRequests.writeMultipleRegistersRequestAllowed");
        put(MODBUS_TCP, "forceMultipleRegisterWritesEnabled", "writeRequests.forceMultipleRegisterWritesEnabled");
        put(MODBUS_TCP, "writeMultipleCoilsRequestAllowed", "writeRequests.writeMultipleCoilsRequestAllowed");
        put(MODBUS_TCP, "readMultipleRegistersRequestAllowed", "readRequests.readMultipleRegistersRequestAllowed");
        put(MODBUS_TCP, "readMultipleCoilsAllowed", "readRequests.readMultipleCoilsAllowed");
        put(MODBUS_TCP, "readMultipleDiscreteInputsAllowed", "readRequests.readMultipleDiscreteInputsAllowed");
        put(MODBUS_TCP, "reverseWordOrder", "advanced.reverseWordOrder");
        put(MODBUS_TCP, "zeroBasedAddressing", "advanced.zeroBasedAddressing");
        put(MODBUS_TCP, "reconnectAfterConsecutiveTimeouts", "advanced.reconnectAfterConsecutiveTimeouts");
        put(MODBUS_TCP, "maxRetryCount", "advanced.maxRetryCount");
        // The source name "reverseStringByteOrder" loses the word "String" in the target because
        // the section "stringHandling." already carries it.
        put(MODBUS_TCP, "reverseStringByteOrder", "stringHandling.reverseByteOrder");
        put(MODBUS_TCP, "rightJustifyStrings", "stringHandling.rightJustifyStrings");
        put(MODBUS_TCP, "readRawStrings", "stringHandling.readRawStrings");

        // Modbus RTU
        put(MODBUS_RTU, "serialPort", "connectivity.serialPort");
        put(MODBUS_RTU, "bitRate", "connectivity.bitRate");
        put(MODBUS_RTU, "dataBits", "connectivity.dataBits");
        put(MODBUS_RTU, "parity", "connectivity.parity");
        put(MODBUS_RTU, "stopBits", "connectivity.stopBits");
        put(MODBUS_RTU, "handshake", "connectivity.handshake");
        put(MODBUS_RTU, "communicationTimeout", "connectivity.communicationTimeout");
        put(MODBUS_RTU, "rs485Mode", "connectivity.rs485Mode");
        put(MODBUS_RTU, "maxHoldingRegistersPerRequest", "requestOptimization.maxHoldingRegistersPerRequest");
        put(MODBUS_RTU, "maxInputRegistersPerRequest", "requestOptimization.maxInputRegistersPerRequest");
        put(MODBUS_RTU, "maxCoilsPerRequest", "requestOptimization.maxCoilsPerRequest");
        put(MODBUS_RTU, "maxDiscreteInputsPerRequest", "requestOptimization.maxDiscreteInputsPerRequest");
        put(MODBUS_RTU, "spanGaps", "requestOptimization.spanGaps");
        put(MODBUS_RTU, "writeMultipleRegistersRequestAllowed", "writeRequests.writeMultipleRegistersRequestAllowed");
        put(MODBUS_RTU, "forceMultipleRegisterWritesEnabled", "writeRequests.forceMultipleRegisterWritesEnabled");
        put(MODBUS_RTU, "writeMultipleCoilsRequestAllowed", "writeRequests.writeMultipleCoilsRequestAllowed");
        put(MODBUS_RTU, "readMultipleRegistersRequestAllowed", "readRequests.readMultipleRegistersRequestAllowed");
        put(MODBUS_RTU, "readMultipleCoilsAllowed", "readRequests.readMultipleCoilsAllowed");
        put(MODBUS_RTU, "readMultipleDiscreteInputsAllowed", "readRequests.readMultipleDiscreteInputsAllowed");
        put(MODBUS_RTU, "reconnectAfterConsecutiveTimeouts", "advanced.reconnectAfterConsecutiveTimeouts");
        put(MODBUS_RTU, "reverseWordOrder", "advanced.reverseWordOrder");
        put(MODBUS_RTU, "zeroBasedAddressing2", "advanced.zeroBasedAddressing"); // source key carries a trailing 2 here
        put(MODBUS_RTU, "maxRetryCount", "advanced.maxRetryCount");
        put(MODBUS_RTU, "reverseStringByteOrder", "stringHandling.reverseByteOrder");
        put(MODBUS_RTU, "rightJustifyStrings", "stringHandling.rightJustifyStrings");
        put(MODBUS_RTU, "readRawStrings", "stringHandling.readRawStrings");

        // Modbus RTU over TCP
        put(MODBUS_RTU_TCP, "hostname", "connectivity.hostname");
        put(MODBUS_RTU_TCP, "port", "connectivity.port");
        put(MODBUS_RTU_TCP, "localAddress", "connectivity.localAddress");
        put(MODBUS_RTU_TCP, "communicationTimeout", "connectivity.communicationTimeout");
        put(MODBUS_RTU_TCP, "concurrentRequests", "requestOptimization.concurrentRequests");
        put(MODBUS_RTU_TCP, "maxHoldingRegistersPerRequest", "requestOptimization.maxHoldingRegistersPerRequest");
        put(MODBUS_RTU_TCP, "maxInputRegistersPerRequest", "requestOptimization.maxInputRegistersPerRequest");
        put(MODBUS_RTU_TCP, "maxCoilsPerRequest", "requestOptimization.maxCoilsPerRequest");
        put(MODBUS_RTU_TCP, "maxDiscreteInputsPerRequest", "requestOptimization.maxDiscreteInputsPerRequest");
        put(MODBUS_RTU_TCP, "spanGaps", "requestOptimization.spanGaps");
        put(MODBUS_RTU_TCP, "writeMultipleRegistersRequestAllowed", "writeRequests.writeMultipleRegistersRequestAllowed");
        put(MODBUS_RTU_TCP, "forceMultipleRegisterWritesEnabled", "writeRequests.forceMultipleRegisterWritesEnabled");
        put(MODBUS_RTU_TCP, "writeMultipleCoilsRequestAllowed", "writeRequests.writeMultipleCoilsRequestAllowed");
        put(MODBUS_RTU_TCP, "readMultipleRegistersRequestAllowed", "readRequests.readMultipleRegistersRequestAllowed");
        put(MODBUS_RTU_TCP, "readMultipleCoilsAllowed", "readRequests.readMultipleCoilsAllowed");
        put(MODBUS_RTU_TCP, "readMultipleDiscreteInputsAllowed", "readRequests.readMultipleDiscreteInputsAllowed");
        put(MODBUS_RTU_TCP, "reverseWordOrder", "advanced.reverseWordOrder");
        put(MODBUS_RTU_TCP, "zeroBasedAddressing", "advanced.zeroBasedAddressing");
        put(MODBUS_RTU_TCP, "reconnectAfterConsecutiveTimeouts", "advanced.reconnectAfterConsecutiveTimeouts");
        put(MODBUS_RTU_TCP, "maxRetryCount", "advanced.maxRetryCount");
        put(MODBUS_RTU_TCP, "reverseStringByteOrder", "stringHandling.reverseByteOrder");
        put(MODBUS_RTU_TCP, "rightJustifyStrings", "stringHandling.rightJustifyStrings");
        put(MODBUS_RTU_TCP, "readRawStrings", "stringHandling.readRawStrings");

        // Omron FINS/TCP
        put(OMRON_FINS_TCP, "hostname", "connectivity.hostname");
        put(OMRON_FINS_TCP, "port", "connectivity.port");
        put(OMRON_FINS_TCP, "localAddress", "connectivity.localAddress");
        put(OMRON_FINS_TCP, "timeout", "connectivity.timeout");
        // The network, node and unit entries for source and destination are registered identically
        // for the FINS UDP type below.
        put(OMRON_FINS_TCP, "sourceNetwork", "finsSettings.sourceNetwork");
        put(OMRON_FINS_TCP, "sourceNode", "finsSettings.sourceNode");
        put(OMRON_FINS_TCP, "sourceUnit", "finsSettings.sourceUnit");
        put(OMRON_FINS_TCP, "destinationNetwork", "finsSettings.destinationNetwork");
        put(OMRON_FINS_TCP, "destinationNode", "finsSettings.destinationNode");
        put(OMRON_FINS_TCP, "destinationUnit", "finsSettings.destinationUnit");
        put(OMRON_FINS_TCP, "concurrentRequests", "requestOptimization.concurrentRequests");
        put(OMRON_FINS_TCP, "maxRequestSize", "requestOptimization.maxRequestSize");
        put(OMRON_FINS_TCP, "maxGapSize", "requestOptimization.maxGapSize");
        put(OMRON_FINS_TCP, "writePriorityRatio", "requestOptimization.writePriorityRatio");

        // Omron FINS/UDP
        put(OMRON_FINS_UDP, "bindAddress", "connectivity.bindAddress");
        put(OMRON_FINS_UDP, "bindPort", "connectivity.bindPort");
        put(OMRON_FINS_UDP, "remoteAddress", "connectivity.remoteAddress");
        put(OMRON_FINS_UDP, "remotePort", "connectivity.remotePort");
        put(OMRON_FINS_UDP, "timeout", "connectivity.timeout");
        put(OMRON_FINS_UDP, "sourceNetwork", "finsSettings.sourceNetwork");
        put(OMRON_FINS_UDP, "sourceNode", "finsSettings.sourceNode");
        put(OMRON_FINS_UDP, "sourceUnit", "finsSettings.sourceUnit");
        put(OMRON_FINS_UDP, "destinationNetwork", "finsSettings.destinationNetwork");
        put(OMRON_FINS_UDP, "destinationNode", "finsSettings.destinationNode");
        put(OMRON_FINS_UDP, "destinationUnit", "finsSettings.destinationUnit");
        put(OMRON_FINS_UDP, "concurrentRequests", "requestOptimization.concurrentRequests");
        put(OMRON_FINS_UDP, "maxRequestSize", "requestOptimization.maxRequestSize");
        put(OMRON_FINS_UDP, "maxGapSize", "requestOptimization.maxGapSize");
        put(OMRON_FINS_UDP, "writePriorityRatio", "requestOptimization.writePriorityRatio");

        // Omron NJ Series
        put(OMRON_NJ, "Hostname", "connectivity.hostname");
        put(OMRON_NJ, "LocalAddress", "connectivity.localAddress");
        put(OMRON_NJ, "Timeout", "connectivity.timeout");
        put(OMRON_NJ, "Concurrency", "advanced.concurrentRequests");
        put(OMRON_NJ, "ConnectionSize", "advanced.connectionSize");
        // Only the Omron NJ type registers this name. Any other type returns it unchanged.
        put(OMRON_NJ, "DateTimeOffsetHours", "advanced.dateTimeOffsetHours");
        put(OMRON_NJ, "SlotNumber", "advanced.slotNumber");

        // Siemens - older style
        for (String type : List.of(SIEMENS_S7300, SIEMENS_S7400, SIEMENS_S71200, SIEMENS_S71500)) {
            // Each pass registers the same eight names for one type, giving 32 cells in total. An
            // entry added inside this loop applies to all four Siemens types at once.
            put(type, "hostname", "connectivity.hostname");
            put(type, "port", "connectivity.port");
            put(type, "localAddress", "connectivity.localAddress");
            put(type, "timeout", "connectivity.timeout");
            put(type, "pduSize", "advanced.pduSize");
            put(type, "rackNumber", "advanced.rackNumber");
            put(type, "cpuSlotNumber", "advanced.cpuSlotNumber");
            put(type, "reconnectAfterConsecutiveTimeouts", "advanced.reconnectAfterConsecutiveTimeouts");
        }

        // Siemens - symbolic
        put(SIEMENS_SYMBOLIC, "hostname", "connectivity.hostname");
        put(SIEMENS_SYMBOLIC, "port", "connectivity.port");
        put(SIEMENS_SYMBOLIC, "timeout", "connectivity.timeout");
        put(SIEMENS_SYMBOLIC, "deviceType", "deviceSettings.deviceType");
        put(SIEMENS_SYMBOLIC, "addressType", "deviceSettings.addressType");
        // The symbolic Siemens type places rack and slot under "deviceSettings.", while the loop
        // above places the older types' rack and slot entries under "advanced.".
        put(SIEMENS_SYMBOLIC, "rack", "deviceSettings.rack");
        put(SIEMENS_SYMBOLIC, "slot", "deviceSettings.slot");
        put(SIEMENS_SYMBOLIC, "writePriorityRatio", "requestOptimization.writePriorityRatio");
        put(SIEMENS_SYMBOLIC, "optimizeWrites", "advanced.optimizeWrites");
        put(SIEMENS_SYMBOLIC, "secureConnectionMode", "advanced.secureConnectionMode");
        put(SIEMENS_SYMBOLIC, "password", "advanced.password");
        put(SIEMENS_SYMBOLIC, "forceSecureConnection", "advanced.forceSecureConnection");

        // TCP Driver (Basic)
        put(TCPDriver, "ports", "connectivity.ports");
        put(TCPDriver, "address", "connectivity.address");
        put(TCPDriver, "localAddress", "connectivity.localAddress");
        put(TCPDriver, "connectTimeout", "connectivity.connectTimeout");
        put(TCPDriver, "inactivityTimeout", "connectivity.inactivityTimeout");
        put(TCPDriver, "messageDelimiterType", "message.messageDelimiterType");
        put(TCPDriver, "messageDelimiter", "message.messageDelimiter");
        put(TCPDriver, "fieldCount", "message.fieldCount");
        put(TCPDriver, "fieldDelimiter", "message.fieldDelimiter");
        // The write-back entries drop "writeBack" from their names and move it into the "write."
        // section.
        put(TCPDriver, "writeBackEnabled", "write.enabled");
        put(TCPDriver, "writeBackDelimiter", "write.delimiter");
        put(TCPDriver, "writeTimeout", "write.timeout");

        // UDP Driver (Basic)
        put(UDPDriver, "ports", "connectivity.ports");
        put(UDPDriver, "address", "connectivity.address");
        put(UDPDriver, "messageDelimiterType", "message.messageDelimiterType");
        put(UDPDriver, "messageDelimiter", "message.messageDelimiter");
        put(UDPDriver, "fieldCount", "message.fieldCount");
        put(UDPDriver, "fieldDelimiter", "message.fieldDelimiter");
        // The udp section appears only under the UDP driver type.
        put(UDPDriver, "messageBufferSize", "udp.bufferSize");
        put(UDPDriver, "multicast", "udp.multicast");
    }

    /**
     * Lowercases only the property name; the driver type and the target are stored exactly as
     * given. Both this method and translatePropertyKey call String.toLowerCase() with the default
     * locale, so stored and looked-up names are lowercased by the same rules within one run.
     */
    private static void put(String driverType, String propertyKey, String translatedPropertyKey) {
        PROPERTY_KEY_TRANSLATIONS.put(driverType, propertyKey.toLowerCase(), translatedPropertyKey);
    }

    /**
     * Example: translatePropertyKey("ModbusTcp", "HOSTNAME") lowercases the name to "hostname",
     * finds the cell and returns "connectivity.hostname". A null propertyKey throws
     * NullPointerException from toLowerCase before the table is consulted.
     */
    public static String translatePropertyKey(String driverType, String propertyKey) {
        // The name must be lowercased exactly as in put, or names with capital letters would never
        // match a stored column.
        String translated = PROPERTY_KEY_TRANSLATIONS.get(driverType, propertyKey.toLowerCase());
        // On a miss the caller's original string is returned with its original case. For example
        // ("ModbusTcp", "UnknownKey") yields "UnknownKey", not "unknownkey", and an unknown driver
        // type leaves every name unchanged.
        return translated != null ? translated : propertyKey;
    }

}
