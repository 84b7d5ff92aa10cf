/*
 * Provides gateway scripting functions that list, create, remove, enable and re-address device
 * configurations stored as persistent records, and that clear a running driver's browse cache.
 * Each device is a DeviceSettingsRecord plus, when the driver's extension point defines a settings
 * record type, a driver-specific settings record linked to it by a foreign key. Create, remove and
 * hostname changes work on both records inside one PersistenceSession, commit, close the session,
 * and then notify the persistence interface so listeners see the change. Driver-specific fields
 * are written by name through setProperty, which matches field names case-insensitively and skips
 * names the settings type lacks. Driver lookups go through the static device and extension
 * managers on OpcUaModule, so those must be set before any function runs.
 */
package com.garvozo.ignition.gateway.opcua.scripting;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.DeviceManager;
import com.garvozo.ignition.gateway.opcua.server.DriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.ExtensionManager;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.opcua.scripting.IALabsDeviceFunctions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * Instances hold only the gateway context, and each script function opens its own session or
 * query, so calls share no per-call state through this object.
 */
@Deprecated
public class IALabsGatewayScriptingFunctions implements IALabsDeviceFunctions {
    static {
        // Registers the message bundle under the class's simple name, which is the same key each
        // script function gives as docBundlePrefix. The bundle path is the fully qualified name
        // with dots turned into slashes, e.g.
        // com/garvozo/ignition/gateway/opcua/scripting/IALabsGatewayScriptingFunctions.
        BundleUtil.get().addBundle(
                IALabsGatewayScriptingFunctions.class.getSimpleName(),
                IALabsGatewayScriptingFunctions.class.getClassLoader(),
                IALabsGatewayScriptingFunctions.class.getName().replace('.', '/'));
    }

    /**
     * These are the allowed messageDelimiterType values. addDevice tests membership with indexOf,
     * so the match is exact and case-sensitive: "packet based" is rejected for a message driver.
     */
    public static final List<String> MESSAGE_DELIMITER_TYPES = Arrays.asList("Packet Based", "Character Based", "Fixed Size");

    /**
     * Every record read and write in this class goes through this context's persistence interface.
     */
    private final GatewayContext context;

    public IALabsGatewayScriptingFunctions(GatewayContext context) {
        this.context = context;
    }

    private static DeviceManager deviceManager() {
        // Reads the module's static server on each call, so lookups always see the current set of
        // running devices.
        return OpcUaModule.server.getDeviceManager();
    }

    private static ExtensionManager extensionManager() {
        // Also read from module static state on each call; it resolves a driver type string to its
        // extension point.
        return OpcUaModule.extensionManager;
    }

    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    public Dataset listDevices() {
        // The session is try-with-resources because this path only reads and has no early close.
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            String[] columns = {"Name", "Enabled", "State", "Driver"};
            Class<?>[] types = {String.class, boolean.class, String.class, String.class};

            List<DeviceSettingsRecord> records =
                    session.query(new SQuery<>(DeviceSettingsRecord.META, SQueryMode.SREAD_ONLY));
            // The array is indexed [column][row], so each inner array is one whole column. For
            // example, 3 stored records give 4 columns of 3 values each.
            Object[][] data = new Object[columns.length][records.size()];
            for (int r = 0; r < records.size(); r++) {
                DeviceSettingsRecord d = records.get(r);
                // State comes from the running device, looked up by the stored name. A stored
                // record with no running device under that name shows "N/A".
                Device device = deviceManager().getDevice(d.getName());
                String status = device != null ? device.getStatus() : "N/A";
                data[0][r] = d.getName();
                data[1][r] = d.getEnabled();
                data[2][r] = status;
                data[3][r] = d.getType();
            }

            return new BasicDataset(columns, types, data);
        }
    }

    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    @KeywordArgs(names = {"driver", "deviceName", "group", "browseTimeout", "readTimeout", "writeTimeout", "enabled", "hostname", "communicationTimeout", "browseCacheTimeout", "connectionPath", "disableProcessorBrowse", "slotNumber", "concurrentRequests", "showStringArrays", "port", "maxHoldingRegisters", "maxInputRegisters", "maxCoils", "maxDiscreteInputs", "reverseWordOrder", "zeroBasedAddressing", "spanGaps", "allowWriteMultipleRegisters", "allowWriteMultipleCoils", "reconnectAfterTimeouts", "reverseStringByteOrder", "rightJustifyStrings", "pduSize", "rackNumber", "cpuSlot", "ports", "inactivityTimeout", "messageDelimiterType", "messageDelimiter", "fieldCount", "fieldDelimiter", "writebackEnabled", "writebackMessageDelimiter", "multicast","deviceType","deviceProps"},
            types = {String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, boolean.class, String.class, Integer.class, Integer.class, String.class, boolean.class, Integer.class, Integer.class, boolean.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, Integer.class, Integer.class, Integer.class, String.class, Integer.class, String.class, String.class, Integer.class, String.class, boolean.class, String.class, boolean.class, String.class, PyDictionary.class})
    public void addDevice(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Binds positional and keyword Python arguments to the names and types declared in
        // @KeywordArgs above, so both lists must stay in the same order.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsGatewayScriptingFunctions.class, "addDevice");
        // StringUtils.trim returns null for null, so a missing name reaches the blank and null
        // checks below instead of throwing here.
        String deviceName = StringUtils.trim(args.getStringArg("deviceName"));
        String deviceType=args.getStringArg("deviceType");
        PyDictionary deviceProps=(PyDictionary)args.get("deviceProps");
        // The dictionary path is taken only when all three values are present. If deviceType or
        // deviceProps is given alone, it is ignored and the call falls through to the driver-enum
        // path below.
        if (StringUtils.isNotBlank(deviceName) && StringUtils.isNotBlank(deviceType) && deviceProps != null) {
            //We have new parameters, let's use them:
            addDevice(deviceName,deviceType,deviceProps);
            return;
        }
        String driverStr = args.getStringArg("driver");
        if(driverStr==null || driverStr.equals("")) throw new Exception("Device driver not specified");
        // Uppercasing lets lowercase script input match an enum constant name; "controllogix"
        // becomes CONTROLLOGIX.
        driverStr = driverStr.toUpperCase();
        MetaDevice device = null;
        try {
            // valueOf throws for an unknown name, and the exception is replaced with a message
            // that names the uppercased driver.
            device = MetaDevice.valueOf(driverStr);
        }
        catch (Exception ex) {
            throw new Exception("Device driver '" + driverStr + "' doesn't exist");
        }
        // Generic Settings
        if(deviceName==null || deviceName.equals("")) throw new Exception("Device name not specified");
        // This checks for a running device or a stored device record with that name. It is done before any settings are
        // read, so a duplicate name fails before anything is written.
        if(deviceManager().getDevice(deviceName) != null || context.getPersistenceInterface().queryOne(new SQuery<>(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName)) != null) {
            throw new Exception("Device name already exists");
        }
        // Each getXxxArg(name, default) returns the default when the keyword is absent. Every
        // setting is read for every driver, even one whose settings never use it;
        // addDeviceInternal decides which values get stored.
        String group = args.getStringArg("group", "Default Group");
        Integer browseTimeout = args.getIntArg("browseTimeout", 30000);
        Integer readTimeout = args.getIntArg("readTimeout", 30000);
        Integer writeTimeout = args.getIntArg("writeTimeout", 30000);
        boolean enabled = args.getBooleanArg("enabled", true);
        String hostname = args.getStringArg("hostname", "");
        // Only simulator drivers may omit the hostname. Message drivers also need one, although it
        // is stored under "address".
        if(!device.isUseSim() && hostname.equals("")) throw new Exception("Hostname or IP address not specified");
        // Communication timeout and port defaults come from the chosen enum constant, so each
        // driver supplies its own.
        Integer communicationTimeout = args.getIntArg("communicationTimeout", device.getCommunicationTimeout());
        // AB Specific Settings
        Integer browseCacheTimeout = args.getIntArg("browseCacheTimeout", 120000);
        String connectionPath = args.getStringArg("connectionPath", "");
        boolean disableProcessorBrowse = args.getBooleanArg("disableProcessorBrowse", false);
        Integer slotNumber = args.getIntArg("slotNumber", 0);
        Integer concurrentRequests = args.getIntArg("concurrentRequests", 1);
        boolean showStringArrays = args.getBooleanArg("showStringArrays", false);
        // Generic Settings
        Integer port = args.getIntArg("port", device.getPort());
        // Modbus Specific Settings
        Integer maxHoldingRegisters = args.getIntArg("maxHoldingRegisters", 125);
        Integer maxInputRegisters = args.getIntArg("maxInputRegisters", 125);
        Integer maxCoils = args.getIntArg("maxCoils", 2000);
        Integer maxDiscreteInputs = args.getIntArg("maxDiscreteInputs", 2000);
        boolean reverseWordOrder = args.getBooleanArg("reverseWordOrder", false);
        boolean zeroBasedAddressing = args.getBooleanArg("zeroBasedAddressing", true);
        boolean spanGaps = args.getBooleanArg("spanGaps", true);
        boolean allowWriteMultipleRegisters = args.getBooleanArg("allowWriteMultipleRegisters", true);
        boolean allowWriteMultipleCoils = args.getBooleanArg("allowWriteMultipleCoils", true);
        boolean reconnectAfterTimeouts = args.getBooleanArg("reconnectAfterTimeouts", true);
        boolean reverseStringByteOrder = args.getBooleanArg("reverseStringByteOrder", false);
        boolean rightJustifyStrings = args.getBooleanArg("rightJustifyStrings", false);
        // Siemens Settings
        Integer pduSize = args.getIntArg("pduSize", 240);
        Integer rackNumber = args.getIntArg("rackNumber", 0);
        Integer cpuSlot = args.getIntArg("cpuSlot", 1);
        // Message Based Settings
        String ports = args.getStringArg("ports");
        if(device.isUseMessage() && (ports == null || ports.equals(""))) throw new Exception("Ports not specified");
        Integer inactivityTimeout = args.getIntArg("inactivityTimeout", 0);
        String messageDelimiterType = args.getStringArg("messageDelimiterType", "Packet Based");
        // The delimiter type is checked only for message drivers; for any other driver, an unknown
        // value is accepted and then never stored.
        if(device.isUseMessage() && messageDelimiterType != null && MESSAGE_DELIMITER_TYPES.indexOf(messageDelimiterType) == -1) throw new Exception("Message delimiter type '" + messageDelimiterType + "' is invalid");
        String messageDelimiter = args.getStringArg("messageDelimiter", "");
        Integer fieldCount = args.getIntArg("fieldCount", 0);
        String fieldDelimiter = args.getStringArg("fieldDelimiter", "");
        boolean writebackEnabled = args.getBooleanArg("writebackEnabled", false);
        String writebackMessageDelimiter = args.getStringArg("writebackMessageDelimiter", "");
        boolean multicast = args.getBooleanArg("multicast", true);
        // Every parsed value is passed on, and addDeviceInternal picks the subset that the
        // driver's flags call for.
        addDeviceInternal(device, deviceName, group, browseTimeout, readTimeout, writeTimeout, enabled, hostname, communicationTimeout, browseCacheTimeout, connectionPath, disableProcessorBrowse, slotNumber, concurrentRequests, showStringArrays, port, maxHoldingRegisters, maxInputRegisters, maxCoils, maxDiscreteInputs, reverseWordOrder, zeroBasedAddressing, spanGaps, allowWriteMultipleRegisters, allowWriteMultipleCoils, reconnectAfterTimeouts, reverseStringByteOrder, rightJustifyStrings, pduSize, rackNumber, cpuSlot, ports, inactivityTimeout, messageDelimiterType, messageDelimiter, fieldCount, fieldDelimiter, writebackEnabled, writebackMessageDelimiter, multicast);
    }

    /**
     * Creates the device record and, when the driver's extension point has a settings type, a
     * linked settings record filled according to the enum's feature flags. It does no
     * duplicate-name or argument checks of its own; in this document those run in addDevice before
     * it is called.
     */
    @NoHint
    public void addDeviceInternal(MetaDevice device, String deviceName, String group, Integer browseTimeout, Integer readTimeout, Integer writeTimeout, boolean enabled, String hostname, Integer communicationTimeout, Integer browseCacheTimeout, String connectionPath, boolean disableProcessorBrowse, Integer slotNumber, Integer concurrentRequests, boolean showStringArrays, Integer port, Integer maxHoldingRegisters, Integer maxInputRegisters, Integer maxCoils, Integer maxDiscreteInputs, boolean reverseWordOrder, boolean zeroBasedAddressing, boolean spanGaps, boolean allowWriteMultipleRegisters, boolean allowWriteMultipleCoils, boolean reconnectAfterTimeouts, boolean reverseStringByteOrder, boolean rightJustifyStrings, Integer pduSize, Integer rackNumber, Integer cpuSlot, String ports, Integer inactivityTimeout, String messageDelimiterType, String messageDelimiter, Integer fieldCount, String fieldDelimiter, boolean writebackEnabled, String writebackMessageDelimiter, boolean multicast) throws Exception {
        // The extension point is looked up by the enum's type string, not by the enum constant
        // name the script passed.
        ExtensionPointType extType = extensionManager().getExtensionPoint(device.getType());
        if(extType == null) throw new Exception("Driver '" + device.getType() + "' doesn't exist");

        RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();

        // The session is not try-with-resources because it is closed early on success, before
        // notification; the finally block covers every failure path.
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            DeviceSettingsRecord deviceRecord = context.getPersistenceInterface().createNew(DeviceSettingsRecord.META, session.getDataSet());
            deviceRecord.setName(deviceName);
            deviceRecord.setEnabled(enabled);
            deviceRecord.setType(device.getType());

            // With no settings type, only the base record is saved, and every driver-specific
            // argument is dropped.
            if(settingsMeta != null) {
                PersistentRecord r = context.getPersistenceInterface().createNew(settingsMeta, session.getDataSet());

                // Points the settings record at the new device record through the extension's
                // foreign-key field, so both are committed together in this session's data set.
                r.setReference(extType.getSettingsRecordForeignKey(), deviceRecord);

                // At most one of these three branches writes the connection fields, and simulators
                // get none. Modbus uses "Hostname"/"CommunicationTimeout", message drivers use
                // "address"/"timeout". Matching ignores case, so "Hostname" and "hostname" reach
                // the same field.
                if(device.isUseModbus()) {
                    setProperty(settingsMeta, r, "Hostname", hostname);
                    setProperty(settingsMeta, r, "CommunicationTimeout", communicationTimeout);
                }
                else if(device.isUseMessage()) {
                    setProperty(settingsMeta, r, "address", hostname);
                    setProperty(settingsMeta, r, "timeout", communicationTimeout);
                }
                else if(!device.isUseSim()) {
                    setProperty(settingsMeta, r, "hostname", hostname);
                    setProperty(settingsMeta, r, "timeout", communicationTimeout);
                }
                // Modbus
                if(device.isUseModbus()) {
                    // The groups below are independent ifs, so a driver flagged for several groups
                    // gets every matching group's fields; Modbus and Siemens both write "Port".
                    setProperty(settingsMeta, r, "Port", port);
                    setProperty(settingsMeta, r, "MaxHoldingRegistersPerRequest", maxHoldingRegisters);
                    setProperty(settingsMeta, r, "MaxInputRegistersPerRequest", maxInputRegisters);
                    setProperty(settingsMeta, r, "MaxCoilsPerRequest", maxCoils);
                    setProperty(settingsMeta, r, "MaxDiscreteInputsPerRequest", maxDiscreteInputs);
                    setProperty(settingsMeta, r, "ReverseWordOrder", reverseWordOrder);
                    // setProperty redirects this name through its column override, so the value is
                    // stored in the zerobasedaddressing2 field.
                    setProperty(settingsMeta, r, "ZeroBasedAddressing", zeroBasedAddressing);
                    setProperty(settingsMeta, r, "SpanGaps", spanGaps);
                    setProperty(settingsMeta, r, "WriteMultipleRegistersRequestAllowed", allowWriteMultipleRegisters);
                    setProperty(settingsMeta, r, "WriteMultipleCoilsRequestAllowed", allowWriteMultipleCoils);
                    setProperty(settingsMeta, r, "ReconnectAfterConsecutiveTimeouts", reconnectAfterTimeouts);
                    setProperty(settingsMeta, r, "ReverseStringByteOrder", reverseStringByteOrder);
                    setProperty(settingsMeta, r, "RightJustifyStrings", rightJustifyStrings);
                }
                if(device.isUseSiemens()) {
                    setProperty(settingsMeta, r, "Port", port);
                    setProperty(settingsMeta, r, "PDUSize", pduSize);
                    setProperty(settingsMeta, r, "RackNumber", rackNumber);
                    setProperty(settingsMeta, r, "CPUSlotNumber", cpuSlot);
                }
                if(device.isUseMessage()) {
                    setProperty(settingsMeta, r, "ports", ports);
                    setProperty(settingsMeta, r, "messageDelimiterType", messageDelimiterType);
                    setProperty(settingsMeta, r, "messageDelimiter", messageDelimiter);
                    setProperty(settingsMeta, r, "fieldCount", fieldCount);
                    setProperty(settingsMeta, r, "fieldDelimiter", fieldDelimiter);
                    // TCP-only and UDP-only fields are nested under the message group and are
                    // written only for message drivers.
                    if(device.isUseTcp()) {
                        setProperty(settingsMeta, r, "inactivitytimeout", inactivityTimeout);
                        setProperty(settingsMeta, r, "writebackEnabled", writebackEnabled);
                        setProperty(settingsMeta, r, "writebackMessageDelimiter", writebackMessageDelimiter);
                    }
                    if(device.isUseUdp()) {
                        setProperty(settingsMeta, r, "multicast", multicast);
                    }
                }
                // Rockwell
                if(device.isUseAB()) {
                    // For Rockwell drivers, the path is always written; the browse, request and
                    // slot fields each depend on their own sub-flag.
                    setProperty(settingsMeta, r, "path", connectionPath);
                    if(device.isUseBrowse()) {
                        setProperty(settingsMeta, r, "browseCacheTimeout", browseCacheTimeout);
                        setProperty(settingsMeta, r, "disableProcessorBrowse", disableProcessorBrowse);
                    }
                    if(device.isUseRequests()) {
                        setProperty(settingsMeta, r, "concurrentRequests", concurrentRequests);
                        setProperty(settingsMeta, r, "showStringArrays", showStringArrays);
                    }
                    if(device.isUseSlot()) {
                        setProperty(settingsMeta, r, "slotNumber", slotNumber);
                    }
                }
            }

            // Commit first, then close and null the session so the finally block does not close it
            // a second time. Listeners are notified only after a successful commit; if the commit
            // throws, there is no notification, and finally closes the session.
            session.commitAndDetachDataSet();
            session.close();

            session = null;
            context.getPersistenceInterface().notifyRecordAdded(deviceRecord);

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Dictionary-based creation: the device is always enabled, and each dictionary entry is
     * written to the settings field of the same name. deviceType is the extension-point type id
     * itself, not an enum constant name.
     */
    private void addDevice(String deviceName, String deviceType, PyDictionary deviceProps) throws Exception {
        if (StringUtils.isBlank(deviceName) || StringUtils.isBlank(deviceType)){
            throw new Exception("Device driver name or type not specified");
        }

        ExtensionPointType extType = extensionManager().getExtensionPoint(deviceType);
        if(extType == null) {
            throw new Exception("Driver "+deviceType+" doesn't exist");
        }

        // The same duplicate check as the enum path: a running device or a stored record with this
        // name blocks creation before anything is written.
        if(deviceManager().getDevice(deviceName)!=null || context.getPersistenceInterface().queryOne(new SQuery<>(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName)) != null) {
            throw new Exception("Device name already exists");
        }

        // The raw RecordMeta lets arbitrary field values from the dictionary pass to setProperty
        // without generic typing.
        RecordMeta settingsMeta = extType.getSettingsRecordType();

        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            DeviceSettingsRecord newRec = context.getPersistenceInterface().createNew(DeviceSettingsRecord.META, session.getDataSet());
            newRec.setName(deviceName);
            newRec.setEnabled(Boolean.TRUE);
            newRec.setType(deviceType);

            if(settingsMeta != null) {
                PersistentRecord r = context.getPersistenceInterface().createNew(settingsMeta, session.getDataSet());

                r.setReference(extType.getSettingsRecordForeignKey(), newRec);

                // Keys are walked by index. Each key becomes a field name through toString, and
                // each value becomes a plain Java object through __tojava__(Object.class); for
                // example, {"Port": 502} writes a Java Integer 502 to the Port field. Keys with no
                // matching field are skipped by setProperty, and an empty dictionary writes no
                // fields.
                PyList keys = deviceProps.keys();
                if(keys.__len__() > 0) {
                    for(int i = 0; i < keys.__len__(); i++) {
                        PyObject key = keys.__finditem__(i);
                        String propName = key.toString();
                        Object propValue = deviceProps.__getitem__(key).__tojava__(Object.class);

                        setProperty(settingsMeta, r, propName, propValue);
                    }
                }
            }

            session.commitAndDetachDataSet();
            session.close();

            session = null;

            // As in addDeviceInternal, notification happens only after commit and after the early
            // close.
            context.getPersistenceInterface().notifyRecordAdded(newRec);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Keys are lowercase because lookups lowercase the property first. The override maps a
     * script-facing setting name onto a differently named column.
     */
    private static final Map<String, String> ADD_DEVICE_COLUMN_OVERRIDES = Map.of("zerobasedaddressing", "zerobasedaddressing2");
    /**
     * Finds the first field whose name equals the property, ignoring case, and sets the value; a
     * property with no matching field is skipped without error. An overridden name is handled on
     * the first loop pass by recursing with the mapped name and breaking. For example,
     * "ZeroBasedAddressing" lowercases to "zerobasedaddressing", recurses as
     * "zerobasedaddressing2", and then matches that field. An empty field list writes nothing,
     * even for overridden names.
     */
    private static void setProperty(RecordMeta<?> settingsMeta, PersistentRecord r, String property, Object value) {
        List<SFieldMeta> fieldMetas = settingsMeta.getFieldMetas();

        for (SFieldMeta meta : fieldMetas) {
            if (ADD_DEVICE_COLUMN_OVERRIDES.containsKey(property.toLowerCase())) {
                setProperty(settingsMeta, r, ADD_DEVICE_COLUMN_OVERRIDES.get(property.toLowerCase()), value);
                break;
            } else {
                if(meta.getFieldName().equalsIgnoreCase(property)) {
                    r.setObject(meta, value);
                    break;
                }
            }
        }
    }

    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    public void removeDevice(@ScriptArg("deviceName") String deviceName) throws Exception {
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            SQuery<DeviceSettingsRecord> query = (new SQuery<>(DeviceSettingsRecord.META))
                    .eq(DeviceSettingsRecord.NAME, deviceName);
            DeviceSettingsRecord deviceRecord = session.queryOne(query);
            if(deviceRecord == null) {
                throw new Exception("Device '" + deviceName + "' doesn't exist");
            }

            // The key is taken while the record still exists, because the deletion notification
            // after commit needs it.
            KeyValue key = new KeyValue(deviceRecord);
            String type = (String) deviceRecord.getString(DeviceSettingsRecord.TYPE);
            ExtensionPointType extType = extensionManager().getExtensionPoint(type);
            if(extType == null) {
                throw new Exception("Driver '" + type + "' doesn't exist");
            }

            RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();

            if(settingsMeta != null) {
                // The settings row is found by its DeviceSettingsId field being equal to the
                // device record's ID.
                SQuery subQuery = new SQuery<>(settingsMeta)
                        .eq(settingsMeta.getField("DeviceSettingsId"), deviceRecord.getLong(DeviceSettingsRecord.ID));

                PersistentRecord r = session.queryOne(subQuery);
                if(r == null) {
                    // This throw comes before the commit, so an unmatched settings row leaves the
                    // device record undeleted.
                    throw new Exception("Sub table for '" + type + "' doesn't exist");
                }

                // The settings row is deleted before the device row it references, and both
                // deletions are committed together below.
                r.deleteRecord();
            }

            deviceRecord.deleteRecord();

            session.commitAndDetachDataSet();
            session.close();

            session = null;

            context.getPersistenceInterface().notifyRecordDeleted(DeviceSettingsRecord.META, key);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    public void setDeviceEnabled(@ScriptArg("deviceName") String deviceName, @ScriptArg("enabled") boolean enabled) throws Exception {
        // Outside a session, the record is loaded, changed, saved through the persistence
        // interface, and then announced as updated.
        SQuery<DeviceSettingsRecord> query = (new SQuery<>(DeviceSettingsRecord.META))
                .eq(DeviceSettingsRecord.NAME, deviceName);
        DeviceSettingsRecord record = context.getPersistenceInterface().queryOne(query);
        if (record == null) {
            throw new Exception("Device '" + deviceName + "' doesn't exist");
        }

        record.setBoolean(DeviceSettingsRecord.ENABLED, enabled);

        context.getPersistenceInterface().save(record);
        context.getPersistenceInterface().notifyRecordUpdated(record);
    }


    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    public void setDeviceHostname(@ScriptArg("deviceName") String deviceName, @ScriptArg("hostname") String hostname) throws Exception {
        // The new hostname is written to the settings row, and the field name is chosen by the
        // driver family recorded in the device's type.
        PersistenceSession session = null;
        try {
            session = context.getPersistenceInterface().getSession();
            SQuery<DeviceSettingsRecord> query = new SQuery<>(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName);
            DeviceSettingsRecord deviceRecord = (DeviceSettingsRecord)session.queryOne(query);
            if (deviceRecord == null)
                throw new Exception("Device '" + deviceName + "' doesn't exist");
            String type = deviceRecord.getString(DeviceSettingsRecord.TYPE);
            ExtensionPointType extType = extensionManager().getExtensionPoint(type);
            if (extType == null)
                throw new Exception("Driver '" + type + "' doesn't exist");
            RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();
            SQuery subQuery = (new SQuery<>(settingsMeta))
                    .eq(settingsMeta.getField("DeviceSettingsId"), deviceRecord.getLong(DeviceSettingsRecord.ID));
            PersistentRecord r = session.queryOne(subQuery);
            if (r == null)
                throw new Exception("Sub table for '" + type + "' doesn't exist");
            // Finds the enum constant whose type string matches the stored type. Types with no
            // constant fall back to the "Hostname" field.
            MetaDevice device = null;
            MetaDevice[] devices = MetaDevice.values();
            for (MetaDevice tmp : devices) {
                if (tmp.getType().equals(type)) {
                    device = tmp;
                    break;
                }
            }
            if (device == null) {
                setProperty(settingsMeta, r, "Hostname", hostname);
            } else if (device.isUseModbus()) {
                setProperty(settingsMeta, r, "Hostname", hostname);
            } else if (device.isUseMessage()) {
                setProperty(settingsMeta, r, "address", hostname);
            } else if (!device.isUseSim()) {
                setProperty(settingsMeta, r, "hostname", hostname);
            }
            session.commitAndDetachDataSet();
            session.close();
            session = null;
            // The notification names the device record, although only its linked settings row was
            // written.
            context.getPersistenceInterface().notifyRecordUpdated(deviceRecord);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (session != null)
                session.close();
        }
    }

    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    public String getDeviceHostname(@ScriptArg("deviceName") String deviceName) throws Exception {
        // Reads the hostname stored in the device's settings row, using the same record and
        // extension lookups as setDeviceHostname.
        PersistenceSession session = null;
        try {
            session = context.getPersistenceInterface().getSession();
            SQuery<DeviceSettingsRecord> query = new SQuery<>(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName);
            DeviceSettingsRecord deviceRecord = (DeviceSettingsRecord)session.queryOne(query);
            if (deviceRecord == null)
                throw new Exception("Device '" + deviceName + "' doesn't exist");
            String type = deviceRecord.getString(DeviceSettingsRecord.TYPE);
            ExtensionPointType extType = extensionManager().getExtensionPoint(type);
            if (extType == null)
                throw new Exception("Driver '" + type + "' doesn't exist");
            RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();
            SQuery subQuery = null;
            // When building the settings query throws NullPointerException, as it does when the
            // driver has no settings type, this returns null instead of throwing.
            try {
                subQuery = (new SQuery<>(settingsMeta))
                        .eq(settingsMeta.getField("DeviceSettingsId"), deviceRecord.getLong(DeviceSettingsRecord.ID));
            } catch (NullPointerException e) {
                return null;
            }
            PersistentRecord r = session.queryOne(subQuery);
            // Returns the first field named "hostname" or "address" in any letter case. The set's
            // iteration order decides which one wins if both exist.
            Set<String> fieldNames = settingsMeta.getFieldNames();
            for (String fieldName : fieldNames) {
                if (fieldName.equalsIgnoreCase("hostname") || fieldName.equalsIgnoreCase("address")) {
                    return r.getString(settingsMeta.getField(fieldName));
                }
            }
            // Reached when the settings type has neither field name, for example a simulator
            // driver.
            throw new Exception("Hostname not found for device '" + deviceName + "'");
        } finally {
            if (session != null)
                session.close();
        }
    }

    @ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
    public void refreshBrowse(@ScriptArg("deviceName") String deviceName) throws Exception {
        // Only devices currently running in the device manager qualify; a stored record alone is
        // not enough.
        Device device = deviceManager().getDevice(deviceName);
        if (device == null) {
            throw new Exception("Device '" + deviceName + "' doesn't exist or not enabled.");
        }
        // Cast to DriverAdapter and reflect it to access the Driver object and fire invalidateBrowseCache method directly
        if (device instanceof DriverAdapter) {
            // Reflection reads DriverAdapter's private "driver" field to reach the driver instance
            // that the adapter wraps.
            Field driverField = DriverAdapter.class.getDeclaredField("driver");
            driverField.setAccessible(true);
            Object driver = driverField.get(device);
            // Only the four Rockwell drivers are handled, matched by class-name string. Any other
            // driver makes the call return without error and without any effect.
            if (driver.getClass().getName().equals(MetaDevice.CONTROLLOGIX.getClassName())
                    || driver.getClass().getName().equals(MetaDevice.MICROLOGIX.getClassName())
                    || driver.getClass().getName().equals(MetaDevice.SLC.getClassName())
                    || driver.getClass().getName().equals(MetaDevice.COMPACTLOGIX.getClassName())) {
                // getMethods lists public methods, including inherited ones. Every method named
                // invalidateBrowseCache in any letter case is invoked with no arguments.
                Method[] methods = driver.getClass().getMethods();
                for (Method method : methods) {
                    if (method.getName().equalsIgnoreCase("invalidateBrowseCache")) {
                        method.invoke(driver);
                    }
                }
            }
        }
    }
}
