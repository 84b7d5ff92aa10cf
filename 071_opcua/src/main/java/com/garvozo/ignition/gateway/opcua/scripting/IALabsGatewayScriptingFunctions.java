package com.garvozo.ignition.gateway.opcua.scripting;

import com.google.common.base.Strings;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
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
import com.garvozo.xopc.driver.api.Driver;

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
import fenmevik.dataset.SRecordMeta;

/**
 * This class exposes script functions that create, remove, enable and inspect driver devices on
 * the gateway.
 */
@Deprecated
public class IALabsGatewayScriptingFunctions implements IALabsDeviceFunctions {
    /**
     * These are the delimiter types accepted for message-based drivers. The comparison is exact
     * and case-sensitive.
     */
    public static final List<String> MESSAGE_DELIMITER_TYPES = Arrays.asList("Packet Based", "Character Based", "Fixed Size");
	private final GatewayContext context;
	
	static {
        // This registers the resource bundle under the simple class name, which matches the
        // docBundlePrefix used by the script functions.
        BundleUtil.get().addBundle(IALabsGatewayScriptingFunctions.class.getSimpleName(), IALabsGatewayScriptingFunctions.class.getClassLoader(), IALabsGatewayScriptingFunctions.class.getName().replace('.', '/'));
    }
	
	public IALabsGatewayScriptingFunctions(GatewayContext context) {
		this.context = context;
	}
	
	private static DeviceManager deviceManager() {
		return OpcUaModule.server.getDeviceManager(); 
	}
	
	private static ExtensionManager extensionManager() {
		return OpcUaModule.extensionManager;
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public Dataset listDevices() {
		try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
		    String[] columns = new String[] {"Name", "Enabled", "State", "Driver"};
		    Class<?>[] types = new Class<?>[] {String.class, Boolean.TYPE, String.class, String.class, String.class};
		    List<DeviceSettingsRecord> records = session.query(new SQuery(DeviceSettingsRecord.META, SQueryMode.SREAD_ONLY));
		    // The data array is indexed by column first, then by row.
		    Object data[][] = new Object[columns.length][records.size()];
		    for (int r = 0; r < records.size(); r++) {
		    	DeviceSettingsRecord d = records.get(r);
		    	Device device = deviceManager().getDevice(d.getName());
		    	// A record that has no running device shows "N/A" as its state.
		    	String status = (device != null ? device.getStatus() : "N/A");
		    	data[0][r] = d.getName();
		    	data[1][r] = d.getEnabled();
		    	data[2][r] = status;
		    	data[3][r] = d.getType();
		    }
		    
		    return new BasicDataset(columns, types, data);
		}
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	@KeywordArgs(names = {"driver", "deviceName", "group", "browseTimeout", "readTimeout", "writeTimeout", "enabled", "hostname", "communicationTimeout", "browseCacheTimeout", "connectionPath", "disableProcessorBrowse", "slotNumber", "concurrentRequests", "showStringArrays", "port", "maxHoldingRegisters", "maxInputRegisters", "maxCoils", "maxDiscreteInputs", "reverseWordOrder", "zeroBasedAddressing", "spanGaps", "allowWriteMultipleRegisters", "allowWriteMultipleCoils", "reconnectAfterTimeouts", "reverseStringByteOrder", "rightJustifyStrings", "pduSize", "rackNumber", "cpuSlot", "ports", "inactivityTimeout", "messageDelimiterType", "messageDelimiter", "fieldCount", "fieldDelimiter", "writebackEnabled", "writebackMessageDelimiter", "multicast", "deviceType", "deviceProps", "description"},
    	    	types = {String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, Boolean.TYPE, String.class, Integer.class, Integer.class, String.class, Boolean.TYPE, Integer.class, Integer.class, Boolean.TYPE, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Integer.class, Integer.class, Integer.class, String.class, Integer.class, String.class, String.class, Integer.class, String.class, Boolean.TYPE, String.class, Boolean.TYPE, String.class, PyDictionary.class, String.class})
    public void addDevice(PyObject[] pyArgs, String[] keywords) throws Exception {
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsGatewayScriptingFunctions.class, "addDevice");
		
		String deviceName = Strings.nullToEmpty(args.getStringArg("deviceName")).trim();
		String description = Strings.nullToEmpty(args.getStringArg("description")).trim();
		
		// enhanced function
		String deviceType = args.getStringArg("deviceType");
		PyDictionary deviceProps = (PyDictionary)args.get("deviceProps");
		// The property-dictionary form is used only when deviceName, deviceType and deviceProps
		// are all given. Otherwise the call falls through to the legacy driver-keyword form.
		if (StringUtils.isNotBlank(deviceName) && StringUtils.isNotBlank(deviceType)) {
			if (deviceProps != null) {
				this.addDevice(deviceName, description, deviceType, deviceProps);
				return;
			}
		}
		
		// compatible old functions
		String driverStr = args.getStringArg("driver");
		if (driverStr == null || driverStr.equals("")) {
			throw new Exception("Device driver not specified");
		}
		// The legacy driver keyword is matched to a MetaDevice constant by its upper-cased name.
		// For example, "controllogix" becomes CONTROLLOGIX.
		driverStr = driverStr.toUpperCase();
		
		MetaDevice device = null; 
		try {
			device = MetaDevice.valueOf(driverStr);
		} catch (Exception ex) {
			throw new Exception("Device driver '" + driverStr + "' doesn't exist");
		}
		
		if (Strings.isNullOrEmpty(deviceName)) {
			throw new Exception("Device name not specified");
		}
		
		// The name must be unique among the devices the device manager currently knows about.
		if (deviceManager().getDevice(deviceName) != null) {
			throw new Exception("Device name already exists");
		}
		
		String group = args.getStringArg("group", "Default Group");
		Integer browseTimeout = args.getIntArg("browseTimeout", 30000);
		Integer readTimeout = args.getIntArg("readTimeout", 30000);
		Integer writeTimeout = args.getIntArg("writeTimeout", 30000);
		
		boolean enabled = args.getBooleanArg("enabled", true);
		
		String hostname = args.getStringArg("hostname", "");
		// Simulator drivers need no host. Every other driver requires one.
		if (device.isUseSim() == false) {
			if (hostname.equals("")) {
				throw new Exception("Hostname or IP address not specified");
			}
		}
		
		// The timeout and port defaults come from the chosen MetaDevice, so each driver gets its
		// own value when the script omits them.
		Integer communicationTimeout = args.getIntArg("communicationTimeout", device.getCommunicationTimeout());
		
		Integer browseCacheTimeout = args.getIntArg("browseCacheTimeout", 120000);
		String connectionPath = args.getStringArg("connectionPath", "");
		boolean disableProcessorBrowse = args.getBooleanArg("disableProcessorBrowse", false);
		Integer slotNumber = args.getIntArg("slotNumber", 0);
		
		Integer concurrentRequests = args.getIntArg("concurrentRequests", 1);
		boolean showStringArrays = args.getBooleanArg("showStringArrays", false);
		
		Integer port = args.getIntArg("port", device.getPort());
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
		
		Integer pduSize = args.getIntArg("pduSize", 240);
		Integer rackNumber = args.getIntArg("rackNumber", 0);
		Integer cpuSlot = args.getIntArg("cpuSlot", 1);
		
		String ports = args.getStringArg("ports");
		// Message-based drivers must list ports, and their delimiter type must be one of
		// MESSAGE_DELIMITER_TYPES.
		if (device.isUseMessage() == true) {
			if (ports == null || ports.equals("")) {
				throw new Exception("Ports not specified");
			}
		}
		Integer inactivityTimeout = args.getIntArg("inactivityTimeout", 0);
		String messageDelimiterType = args.getStringArg("messageDelimiterType", "Packet Based");
		if (device.isUseMessage() == true) {
			if (messageDelimiterType != null) {
				if (MESSAGE_DELIMITER_TYPES.indexOf(messageDelimiterType) == -1) {
					throw new Exception("Message delimiter type '" + messageDelimiterType + "' is invalid");
				}
			}
		}
		String messageDelimiter = args.getStringArg("messageDelimiter", "");
		Integer fieldCount = args.getIntArg("fieldCount", 0);
		String fieldDelimiter = args.getStringArg("fieldDelimiter", "");
		
		boolean writebackEnabled = args.getBooleanArg("writebackEnabled", false);
		String writebackMessageDelimiter = args.getStringArg("writebackMessageDelimiter", "");
		boolean multicast = args.getBooleanArg("multicast", true); 
		
		this.addDeviceInternal(device, deviceName, description, group, browseTimeout, readTimeout, writeTimeout, enabled, hostname, communicationTimeout, browseCacheTimeout, connectionPath, disableProcessorBrowse, slotNumber, concurrentRequests, showStringArrays, port, maxHoldingRegisters, maxInputRegisters, maxCoils, maxDiscreteInputs, reverseWordOrder, zeroBasedAddressing, spanGaps, allowWriteMultipleRegisters, allowWriteMultipleCoils, reconnectAfterTimeouts, reverseStringByteOrder, rightJustifyStrings, pduSize, rackNumber, cpuSlot, ports, inactivityTimeout, messageDelimiterType, messageDelimiter, fieldCount, fieldDelimiter, writebackEnabled, writebackMessageDelimiter, multicast);
	}
	
	@NoHint
	public void addDeviceInternal(MetaDevice device, String deviceName, String description, String group, Integer browseTimeout, Integer readTimeout, Integer writeTimeout, boolean enabled, String hostname, Integer communicationTimeout, Integer browseCacheTimeout, String connectionPath, boolean disableProcessorBrowse, Integer slotNumber, Integer concurrentRequests, boolean showStringArrays, Integer port, Integer maxHoldingRegisters, Integer maxInputRegisters, Integer maxCoils, Integer maxDiscreteInputs, boolean reverseWordOrder, boolean zeroBasedAddressing, boolean spanGaps, boolean allowWriteMultipleRegisters, boolean allowWriteMultipleCoils, boolean reconnectAfterTimeouts, boolean reverseStringByteOrder, boolean rightJustifyStrings, Integer pduSize, Integer rackNumber, Integer cpuSlot, String ports, Integer inactivityTimeout, String messageDelimiterType, String messageDelimiter, Integer fieldCount, String fieldDelimiter, boolean writebackEnabled, String writebackMessageDelimiter, boolean multicast) throws Exception {

        ExtensionPointType extType = extensionManager().getExtensionPoint(device.getType());
        if (extType == null) {
            throw new Exception("Driver '" + device.getType() + "' doesn't exist");
        }
        RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            DeviceSettingsRecord deviceRecord = context.getPersistenceInterface().createNew(DeviceSettingsRecord.META, session.getDataSet());
            deviceRecord.setName(deviceName);
            deviceRecord.setDescription(description);
            deviceRecord.setEnabled(enabled);
            deviceRecord.setType(device.getType());
            
    		// Only drivers that have a settings record type get a sub-row. It is linked to the new
    		// device row through the extension point's foreign key.
    		if (settingsMeta != null) {
                PersistentRecord r = context.getPersistenceInterface().createNew(settingsMeta, session.getDataSet());
                r.setReference(extType.getSettingsRecordForeignKey(), deviceRecord);
                
            	// The hostname field name differs by driver family. Modbus uses "Hostname",
            	// message drivers use "address", and the rest use "hostname".
            	if (device.isUseModbus() == true) {
            		setProperty(settingsMeta, r, "Hostname", hostname);
            		setProperty(settingsMeta, r, "CommunicationTimeout", communicationTimeout);
            	} else if (device.isUseMessage() == true) {
            		setProperty(settingsMeta, r, "address", hostname);
            		setProperty(settingsMeta, r, "timeout", communicationTimeout);
            	} else {
            		if (device.isUseSim() == false) {
                		setProperty(settingsMeta, r, "hostname", hostname);
                		setProperty(settingsMeta, r, "timeout", communicationTimeout);
            		}
            	}
            	
            	if (device.isUseModbus() == true) {
            		setProperty(settingsMeta, r, "Port", port);
            		setProperty(settingsMeta, r, "MaxHoldingRegistersPerRequest", maxHoldingRegisters);
            		setProperty(settingsMeta, r, "MaxInputRegistersPerRequest", maxInputRegisters);
            		setProperty(settingsMeta, r, "MaxCoilsPerRequest", maxCoils);
            		setProperty(settingsMeta, r, "MaxDiscreteInputsPerRequest", maxDiscreteInputs);
            		setProperty(settingsMeta, r, "ReverseWordOrder", reverseWordOrder);
            		setProperty(settingsMeta, r, "ZeroBasedAddressing", zeroBasedAddressing);
            		setProperty(settingsMeta, r, "SpanGaps", spanGaps);
            		setProperty(settingsMeta, r, "WriteMultipleRegistersRequestAllowed", allowWriteMultipleRegisters);
            		setProperty(settingsMeta, r, "WriteMultipleCoilsRequestAllowed", allowWriteMultipleCoils);
            		setProperty(settingsMeta, r, "ReconnectAfterConsecutiveTimeouts", reconnectAfterTimeouts);
            		setProperty(settingsMeta, r, "ReverseStringByteOrder", reverseStringByteOrder);
            		setProperty(settingsMeta, r, "RightJustifyStrings", rightJustifyStrings);
            	}
            	
            	if (device.isUseSiemens() == true) {
            		setProperty(settingsMeta, r, "Port", port);
            		setProperty(settingsMeta, r, "PDUSize", pduSize);
            		setProperty(settingsMeta, r, "RackNumber", rackNumber);
            		setProperty(settingsMeta, r, "CPUSlotNumber", cpuSlot);
            	}
            	
            	
            	if (device.isUseMessage() == true) {
            		setProperty(settingsMeta, r, "ports", ports);
            		setProperty(settingsMeta, r, "messageDelimiterType", messageDelimiterType);
            		setProperty(settingsMeta, r, "messageDelimiter", messageDelimiter);
            		setProperty(settingsMeta, r, "fieldCount", fieldCount);
            		setProperty(settingsMeta, r, "fieldDelimiter", fieldDelimiter);
            		
            		// The TCP and UDP message drivers each add their own extra fields.
            		if (device.isUseTcp() == true) {
                		setProperty(settingsMeta, r, "inactivitytimeout", inactivityTimeout);
                		setProperty(settingsMeta, r, "writebackEnabled", writebackEnabled);
                		setProperty(settingsMeta, r, "writebackMessageDelimiter", writebackMessageDelimiter);
                	}
                	
                	if (device.isUseUdp() == true) {
                		setProperty(settingsMeta, r, "multicast", multicast);
                	}
            	}
            	
                // The Allen-Bradley fields are written only for the features this MetaDevice
                // declares.
                if (device.isUseAB() == true) {
                	setProperty(settingsMeta, r, "path", connectionPath);
                	if (device.isUseBrowse() == true) {
                    	setProperty(settingsMeta, r, "browseCacheTimeout", browseCacheTimeout);
                    	setProperty(settingsMeta, r, "disableProcessorBrowse", disableProcessorBrowse);
                	}
                	if (device.isUseRequests() == true) {
                        setProperty(settingsMeta, r, "concurrentRequests", concurrentRequests);
                        setProperty(settingsMeta, r, "showStringArrays", showStringArrays);
                	}
                	if (device.isUseSlot() == true) {
                    	setProperty(settingsMeta, r, "slotNumber", slotNumber);
                	}
                }
            }
    		
    		// The dataset is committed and the session closed before listeners are notified, so
    		// the device manager sees the stored rows. Setting session to null stops the finally
    		// block from closing it a second time.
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
	
	private void addDevice(String deviceName, String description, String deviceType, PyDictionary deviceProps) throws Exception {
		// 传入的参数不能为空
		if (StringUtils.isBlank(deviceName) || StringUtils.isBlank(deviceType))
			throw new Exception("Device driver name or type not specified");
		
		// 驱动类型必须存在
		ExtensionPointType extType = extensionManager().getExtensionPoint(deviceType);
		if (extType == null)
			throw new Exception("Driver " + deviceType + " doesn't exist");
		
		// 驱动名应当不重复
		if (deviceManager().getDevice(deviceName) != null)
            throw new Exception("Device name already exists");
        
		// 获取该扩展点的设置记录
        RecordMeta<?> settingsMeta = extType.getSettingsRecordType();
        // 开始会话，真正操作
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
        	// 创建一个新记录
            DeviceSettingsRecord newRec = context.getPersistenceInterface().createNew(DeviceSettingsRecord.META, session.getDataSet());
            newRec.setName(deviceName);
            newRec.setDescription(description);
            newRec.setType(deviceType);
            // 启用状态，Key 忽略大小写
            Object enabledKey = deviceProps.keySet().stream().filter(k -> k != null && "enabled".equalsIgnoreCase(k.toString())).findFirst().orElse(null);
            if (enabledKey == null) {
            	newRec.setEnabled(Boolean.TRUE);
            } else {
            	Object enabled = deviceProps.get(enabledKey);
            	// The value is coerced, so a script may pass 1, "true" or a Python bool for the
            	// flag.
            	newRec.setEnabled((Boolean) TypeUtilities.coerceGeneric(enabled, Boolean.class));
            }
            
            if (settingsMeta != null) {
            	PersistentRecord r = context.getPersistenceInterface().createNew(settingsMeta, session.getDataSet());
            	r.setReference(extType.getSettingsRecordForeignKey(), newRec);
            	
            	// 填充设备配置参数
            	PyList keys = deviceProps.keys();
            	if (keys.__len__() > 0) {
	            	for (int i = 0; i < keys.__len__(); i++) {
	            		PyObject key = keys.__finditem__(i);
	            		String propName = key.toString();
	            		// Each Python value becomes its Java form before it is stored. For
	            		// example, a Python int becomes an Integer and a str becomes a String.
	            		Object propValue = deviceProps.__getitem__(key).__tojava__(Object.class);
	            		setProperty(settingsMeta, r, propName, propValue);
	            	}
            	}
            }
    		
    		// The same order as in addDeviceInternal applies: commit, close, then notify.
    		session.commitAndDetachDataSet();
            session.close();
            session = null;
            context.getPersistenceInterface().notifyRecordAdded(newRec);
    	} finally {
            if (session != null) {
				session.close();
            }
        }
	}

	private static void setProperty(RecordMeta<?> settingsMeta, PersistentRecord r, String property, Object value) {
		List<SFieldMeta> fieldMetas = settingsMeta.getFieldMetas();
		for (SFieldMeta meta : fieldMetas) {
			// An overridden name is rerouted to its mapped column before any field is compared, so
			// a key such as "ZeroBasedAddressing" is written to the "zerobasedaddressing2" column
			// and never to a column of its own name. The check is case-insensitive because the map
			// keys are lower case.
			if (ADD_DEVICE_COLUMN_OVERRIDES.containsKey(property.toLowerCase())) {
				setProperty(settingsMeta, r, ADD_DEVICE_COLUMN_OVERRIDES.get(property.toLowerCase()), value);
				break;
			} 
			
			// Field names match without regard to case, and only the first matching field is set.
			// A property that matches no field is dropped without any error, so a misspelled key
			// is silently ignored.
			if (meta.getFieldName().equalsIgnoreCase(property)) {
				r.setObject(meta, value);
				break;
			}
		}
	}

	/**
	 * Keys must be lower case, since lookups lower-case the property first. A mapped target must
	 * not itself be a key, or the recursive setProperty call would never end.
	 */
	private static final Map<String, String> ADD_DEVICE_COLUMN_OVERRIDES = Map.of("zerobasedaddressing", "zerobasedaddressing2");
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void removeDevice(@ScriptArg("deviceName") String deviceName) throws Exception {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			// The device is looked up by its exact name.
			SQuery<DeviceSettingsRecord> query = new SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName);
			DeviceSettingsRecord deviceRecord = (DeviceSettingsRecord)session.queryOne(query);
			if (deviceRecord == null) {
				throw new Exception("Device '" + deviceName + "' doesn't exist");
			}
			
			KeyValue key = new KeyValue(deviceRecord);
			String type = deviceRecord.getString(DeviceSettingsRecord.TYPE);
			
			ExtensionPointType extType = extensionManager().getExtensionPoint(type);
			if (extType == null) {
				throw new Exception("Driver '" + type + "' doesn't exist");
			}
	    	
	        RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();
	        if (settingsMeta != null) {
	        	// The settings sub-row is found through its DeviceSettingsId column, which holds
	        	// the parent record's ID. It is deleted before the parent row.
	        	SQuery subQuery = new SQuery((SRecordMeta)settingsMeta).eq(settingsMeta.getField("DeviceSettingsId"), deviceRecord.getLong(DeviceSettingsRecord.ID));
	        	PersistentRecord r = (PersistentRecord)session.queryOne(subQuery);
	        	if (r == null) {
	    			throw new Exception("Sub table for '" + type + "' doesn't exist");
	        	}
	        	
	            r.deleteRecord();
	        }
	        deviceRecord.deleteRecord();
	        session.commitAndDetachDataSet();
            session.close();
            session = null;
            
            // The key is captured before deletion, because the record cannot be read once it has
            // been deleted.
            context.getPersistenceInterface().notifyRecordDeleted(DeviceSettingsRecord.META, key);
	    } finally {
	        if (session != null) {
	            session.close();
	        }
	    }
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void setDeviceEnabled(@ScriptArg("deviceName") String deviceName, @ScriptArg("enabled") boolean enabled) throws Exception {
		SQuery<DeviceSettingsRecord> query = new SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName);
		DeviceSettingsRecord record = context.getPersistenceInterface().queryOne(query);
	    if (record == null) {
	    	throw new Exception("Device '" + deviceName + "' doesn't exist");
	    }
	    record.setBoolean(DeviceSettingsRecord.ENABLED, enabled);
	    // The record is saved first and listeners are notified afterwards, so the device manager
	    // reloads the new enabled state.
	    context.getPersistenceInterface().save((PersistentRecord)record);
	    context.getPersistenceInterface().notifyRecordUpdated((PersistentRecord)record);
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void setDeviceHostname(@ScriptArg("deviceName") String deviceName, @ScriptArg("hostname") String hostname) throws Exception {
		PersistenceSession session = context.getPersistenceInterface().getSession();
	    try {
	    	SQuery<DeviceSettingsRecord> query = new SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName);
			DeviceSettingsRecord deviceRecord = (DeviceSettingsRecord)session.queryOne(query);
			if (deviceRecord == null) {
				throw new Exception("Device '" + deviceName + "' doesn't exist");
			}
			
			String type = deviceRecord.getString(DeviceSettingsRecord.TYPE);
			ExtensionPointType extType = extensionManager().getExtensionPoint(type);
			if (extType == null) {
				throw new Exception("Driver '" + type + "' doesn't exist");
			}
	    	
	        RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();
        	// This looks up the settings row that belongs to the device, using the same
        	// DeviceSettingsId link as in removeDevice.
        	SQuery subQuery = new SQuery((SRecordMeta)settingsMeta).eq(settingsMeta.getField("DeviceSettingsId"), deviceRecord.getLong(DeviceSettingsRecord.ID));
        	PersistentRecord r = (PersistentRecord)session.queryOne(subQuery);
        	if (r == null) {
    			throw new Exception("Sub table for '" + type + "' doesn't exist");
        	}

    		// The stored driver type is mapped back to a MetaDevice to pick the right field name.
    		// When the type is unknown, this falls back to a "Hostname" field.
    		MetaDevice device = null; 
        	MetaDevice[] devices = MetaDevice.values();
        	for (MetaDevice tmp : devices) {
        		if (tmp.getType().equals(type) == true) {
        			device = tmp;
        			break;
        		}
        	}
    		
    		if (device == null) {
        		setProperty(settingsMeta, r, "Hostname", hostname);
    		} else {
    			// Field naming follows addDeviceInternal. Modbus uses "Hostname", message drivers
    			// use "address", and the other drivers use "hostname". Simulator drivers take no
    			// host at all.
    			if (device.isUseModbus() == true) {
            		setProperty(settingsMeta, r, "Hostname", hostname);
            	} else if (device.isUseMessage() == true) {
            		setProperty(settingsMeta, r, "address", hostname);
            	} else {
            		if (device.isUseSim() == false) {
                		setProperty(settingsMeta, r, "hostname", hostname);
            		}
            	}
    		}
	        
	        session.commitAndDetachDataSet();
            session.close();
            session = null;
            
            // The parent record is reported as updated so that the device is reloaded with its new
            // host.
            context.getPersistenceInterface().notifyRecordUpdated((PersistentRecord)deviceRecord);
	    } catch (Exception ex) {
	    	throw ex;
		} finally {
	        if (session != null) {
	            session.close();
	        }
	    }
	}
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public String getDeviceHostname(@ScriptArg("deviceName") String deviceName) throws Exception {
		PersistenceSession session = context.getPersistenceInterface().getSession();
	    try {
	    	SQuery<DeviceSettingsRecord> query = new SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName);
			DeviceSettingsRecord deviceRecord = (DeviceSettingsRecord)session.queryOne(query);
			if (deviceRecord == null) {
				throw new Exception("Device '" + deviceName + "' doesn't exist");
			}
			
			String type = deviceRecord.getString(DeviceSettingsRecord.TYPE);
			ExtensionPointType extType = extensionManager().getExtensionPoint(type);
			if (extType == null) {
				throw new Exception("Driver '" + type + "' doesn't exist");
			}
	    	
	        RecordMeta<? extends PersistentRecord> settingsMeta = extType.getSettingsRecordType();
	        
	        // A driver with no settings record type gives a null settingsMeta. In that case the
	        // device has no hostname, and null is returned.
	        SQuery subQuery = null;
	        try {
	        	subQuery = new SQuery((SRecordMeta)settingsMeta).eq(settingsMeta.getField("DeviceSettingsId"), deviceRecord.getLong(DeviceSettingsRecord.ID));
	        } catch (NullPointerException e) {
	        	return null;
	        }
        	PersistentRecord r = (PersistentRecord)session.queryOne(subQuery);
	        Set<String> fieldNames = settingsMeta.getFieldNames();
	        for (String fieldName : fieldNames) {
	        	// The first field named "hostname" or "address", in any case, is returned. This
	        	// covers both the TCP/IP and message driver layouts.
	        	if (fieldName.equalsIgnoreCase("hostname") == true || fieldName.equalsIgnoreCase("address") == true) {
	        		return r.getString(settingsMeta.getField(fieldName));
	        	}
	        }
	        throw new Exception("Hostname not found for device '" + deviceName + "'");
	    } finally {
	        if (session != null) {
	            session.close();
	        }
	    }
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void refreshBrowse(@ScriptArg("deviceName") String deviceName) throws Exception {
		// Only devices that are currently running can be found here, so a disabled device is
		// reported as missing.
		Device device = deviceManager().getDevice(deviceName);
		if (device == null) {
			throw new Exception("Device '" + deviceName + "' doesn't exist or not enabled.");
		}
		
		if (device instanceof DriverAdapter) {
			Driver driver = ((DriverAdapter)device).getDriver();
			// The browse cache is invalidated only for the four Allen-Bradley driver classes,
			// compared by their class names. Other drivers are left untouched.
			if (driver.getClass().getName().equals(MetaDevice.CONTROLLOGIX.getClassName()) ||
				driver.getClass().getName().equals(MetaDevice.MICROLOGIX.getClassName()) ||
				driver.getClass().getName().equals(MetaDevice.SLC.getClassName()) ||
				driver.getClass().getName().equals(MetaDevice.COMPACTLOGIX.getClassName())) {
				Method[] methods = driver.getClass().getMethods();
				for (Method method : methods) {
			        // The method is found and invoked by reflection, which matches any public
			        // method of that name regardless of case.
			        if (method.getName().equalsIgnoreCase("invalidateBrowseCache")) {
			            method.invoke(driver);
			        }
			    }
			}
		}
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public synchronized void restart(@ScriptArg("deviceName") String deviceName) throws Exception {
		deviceManager().restartDevice(deviceName);
	}
}
