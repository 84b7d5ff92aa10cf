/*
 * Maps each supported device driver class name to a type label, nine capability flags, a simulator
 * flag, a communication timeout and an optional port. Each constant uses one of four constructors,
 * and each shorter constructor fills in defaults and delegates to the full one. Callers that hold
 * only a driver class name find the matching entry through getDeviceForClassName and then read its
 * settings through the getters.
 */
package com.garvozo.ignition.gateway.opcua.scripting;

import java.io.Serializable;

/**
 * Meta data for all OPC UA devices.
 */
@Deprecated
public enum MetaDevice implements Serializable {
    // Simulators
    DAIRYSIM("com.garvozo.xopc.drivers.sim.DairyDemoSimDriver", "DairyDemoSimulator"),
    /**
     * Like the other two simulator entries, this uses the two-argument constructor, which leaves
     * every capability flag false, sets useSim, and gives timeout 3000 with a null port.
     */
    GENERICSIM("com.garvozo.xopc.drivers.sim.SimDriver", "Simulator"),
    SLCSIM("com.garvozo.xopc.drivers.sim.SLCSimDriver", "SLCSimulator"),
    // Generic Allen-Bradley
    COMPACTLOGIX("com.garvozo.xopc.drivers.allenbradley.CompactLogixDriver", "CompactLogix",
            true, false, true, true, false, false, false, false, false),
    /**
     * The ControlLogix and CompactLogix entries each name their own driver class, so a lookup by
     * class name returns the matching entry.
     */
    CONTROLLOGIX("com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver", "ControlLogix",
            true, false, true, false, false, false, false, false, false),
    /**
     * Boolean arguments follow field order from useAB to useUdp; MicroLogix, PLC5 and SLC set
     * useAB and useBrowse, whereas the two Logix entries set useAB and useRequests instead.
     */
    MICROLOGIX("com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver", "MicroLogix",
            true, true, false, false, false, false, false, false, false),
    PLC5("com.garvozo.xopc.drivers.allenbradley.PLC5EthernetDriver", "PLC5",
            true, true, false, false, false, false, false, false, false),
    SLC("com.garvozo.xopc.drivers.allenbradley.SLCEthernetDriver", "SLC",
            true, true, false, false, false, false, false, false, false),
    // Modbus
    MODBUS("com.garvozo.xopc.drivers.modbus2.ModbusDriver2", "ModbusTcp",
            false, false, false, false, true, false, false, false, false, 2000, 502),
    // Modbus over TCP
    MODBUSRTU("com.garvozo.xopc.drivers.modbus2.ModbusOverTCPDriver", "ModbusRtuOverTcp",
            false, false, false, false, true, false, false, false, false, 2000, 502),
    // Siemens
    S71200("com.garvozo.xopc.drivers.siemens.S71200Driver", "S71200",
            false, false, false, false, false, true, false, false, false, 5000, 102),
    /**
     * Siemens entries pass their own timeout of 5000 and port 102 through the thirteen-argument
     * constructor; only useSiemens is set.
     */
    S7300("com.garvozo.xopc.drivers.siemens.S7300Driver", "S7300",
            false, false, false, false, false, true, false, false, false, 5000, 102),
    S7400("com.garvozo.xopc.drivers.siemens.S7400Driver", "S7400",
            false, false, false, false, false, true, false, false, false, 5000, 102),
    // TCPUDP
    TCP("com.garvozo.xopc.drivers.tcp.TCPDriver", "TCPDriver",
            false, false, false, false, false, false, true, true, false),
    /**
     * TCP and UDP both set useMessage and differ only in useTcp versus useUdp, keeping the 3000
     * default timeout and a null port.
     */
    UDP("com.garvozo.xopc.drivers.udp.UDPDriver", "UDPDriver",
            false, false, false, false, false, false, true, false, true);

    private String className;
    private String type;
    private boolean useAB;
    private boolean useBrowse;
    private boolean useRequests;
    private boolean useSlot;
    private boolean useModbus;
    private boolean useSiemens;
    private boolean useMessage;
    private boolean useTcp;
    private boolean useUdp;
    private boolean useSim;
    /**
     * Boxed so an entry may hold null: every constructor path here supplies a non-null timeout,
     * while port is null except in the Modbus and Siemens entries.
     */
    private Integer communicationTimeout;
    private Integer port;

    /**
     * Only the simulator entries use this form; it sets useSim true, clears all other flags and
     * applies timeout 3000 with no port.
     */
    MetaDevice(String className, String type) {
        this(className, type, false, false, false, false,
                false, false, false, false, false, true, 3000, null);
    }

    /**
     * Takes the nine capability flags in field order and forces useSim false, timeout 3000 and
     * port null.
     */
    MetaDevice(String className,
               String type,
               boolean useAB,
               boolean useBrowse,
               boolean useRequests,
               boolean useSlot,
               boolean useModbus,
               boolean useSiemens,
               boolean useMessage,
               boolean useTcp,
               boolean useUdp) {
        this(className, type, useAB, useBrowse, useRequests, useSlot,
                useModbus, useSiemens, useMessage, useTcp, useUdp, false, 3000, null);
    }

    /**
     * Lets an entry choose its own timeout and port while keeping useSim false; the Modbus and
     * Siemens entries use it.
     */
    MetaDevice(String className,
               String type,
               boolean useAB,
               boolean useBrowse,
               boolean useRequests,
               boolean useSlot,
               boolean useModbus,
               boolean useSiemens,
               boolean useMessage,
               boolean useTcp,
               boolean useUdp,
               Integer communicationTimeout,
               Integer port) {
        this(className, type, useAB, useBrowse, useRequests, useSlot,
                useModbus, useSiemens, useMessage, useTcp, useUdp, false, communicationTimeout, port);
    }

    MetaDevice(String className,
               String type,
               boolean useAB,
               boolean useBrowse,
               boolean useRequests,
               boolean useSlot,
               boolean useModbus,
               boolean useSiemens,
               boolean useMessage,
               boolean useTcp,
               boolean useUdp,
               boolean useSim,
               Integer communicationTimeout,
               Integer port) {
        this.className = className;
        this.type = type;
        this.useAB = useAB;
        this.useBrowse = useBrowse;
        this.useRequests = useRequests;
        this.useSlot = useSlot;
        this.useModbus = useModbus;
        this.useSiemens = useSiemens;
        this.useMessage = useMessage;
        this.useTcp = useTcp;
        this.useUdp = useUdp;
        this.useSim = useSim;
        this.communicationTimeout = communicationTimeout;
        this.port = port;
    }

    /**
     * Scans values() in declaration order and returns the first entry whose class name equals the
     * argument exactly, case included. An unknown or null name yields null, so callers must check
     * the result. No two entries share a class name, so for example the ModbusDriver2 name returns
     * MODBUS and never MODBUSRTU.
     */
    public static MetaDevice getDeviceForClassName(String className) {
        MetaDevice[] devices = values();
        for (MetaDevice device : devices) {
            if (device.getClassName().equals(className)) {
                return device;
            }
        }
        return null;
    }

    public String getClassName() {
        return className;
    }

    public boolean isUseAB() {
        return useAB;
    }

    public boolean isUseBrowse() {
        return useBrowse;
    }

    public boolean isUseRequests() {
        return useRequests;
    }

    public boolean isUseSlot() {
        return useSlot;
    }

    public boolean isUseModbus() {
        return useModbus;
    }

    public boolean isUseSiemens() {
        return useSiemens;
    }

    public boolean isUseMessage() {
        return useMessage;
    }

    public boolean isUseTcp() {
        return useTcp;
    }

    public boolean isUseUdp() {
        return useUdp;
    }

    public boolean isUseSim() {
        return useSim;
    }

    public Integer getCommunicationTimeout() {
        return communicationTimeout;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Returns the label passed second to the constructor, which need not match the constant's
     * name: MODBUS gives ModbusTcp.
     */
    public String getType() {
        return type;
    }
}
