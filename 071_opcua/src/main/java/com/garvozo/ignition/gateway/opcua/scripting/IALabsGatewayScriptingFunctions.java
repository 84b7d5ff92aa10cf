/*
 * Exposes gateway script functions that list, create, remove, enable, re-host, browse-refresh and
 * restart OPC UA devices by editing the device manager's configuration resources. Two creation
 * paths meet in createDevice: addDevice with deviceType and deviceProps passes the dictionary
 * through as given, while the keyword form checks the arguments against a MetaDevice constant and
 * builds the property map in addDeviceInternal. createDevice encodes the driver's default settings
 * as JSON, writes each property into it through setProperty and the recursive JSON helpers,
 * decodes it back and creates a new resource. Reading and writing the hostname work on the same
 * JSON form of the stored settings. Every call reaches the device manager through the module's
 * static server.
 */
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
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.DeviceManager;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.opcua.scripting.IALabsDeviceFunctions;
import com.garvozo.xopc.driver.api.Driver;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

@Deprecated
public class IALabsGatewayScriptingFunctions implements IALabsDeviceFunctions {
    /**
     * The accepted values for messageDelimiterType; for message drivers addDevice rejects any
     * other value, matched by indexOf, which is an exact and case-sensitive comparison.
     */
    public static final List<String> MESSAGE_DELIMITER_TYPES = Arrays.asList("Packet Based", "Character Based", "Fixed Size");
	/**
	 * Only getInstance reads this field, comparing it by identity to decide whether the shared
	 * instance still belongs to the caller's context.
	 */
	private final GatewayContext context;

	/**
	 * One shared Gson that setProperty uses to turn each property value into a JSON tree.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * volatile so that the first, unlocked read in getInstance sees an instance that another
	 * thread has fully built and published.
	 */
	private static volatile IALabsGatewayScriptingFunctions instance;
	
	static {
        // Registers a resource bundle under the class's simple name, the same name the script
        // functions give as docBundlePrefix. The bundle path is the fully qualified class name
        // with dots replaced by slashes.
        BundleUtil.get().addBundle(IALabsGatewayScriptingFunctions.class.getSimpleName(), IALabsGatewayScriptingFunctions.class.getClassLoader(), IALabsGatewayScriptingFunctions.class.getName().replace('.', '/'));
    }
	
	public IALabsGatewayScriptingFunctions(GatewayContext context) {
		this.context = context;
	}
	
	/**
	 * One shared instance per gateway context; a different context replaces it.
	 */
	public static IALabsGatewayScriptingFunctions getInstance(GatewayContext context) {
		IALabsGatewayScriptingFunctions current = instance;
		// Double-checked locking: the first test skips the lock when the instance already matches
		// this context, and the second test, made under the class lock, keeps two threads from
		// each building an instance for the same new context.
		if (current == null || current.context != context) {
			synchronized (IALabsGatewayScriptingFunctions.class) {
				current = instance;
				if (current == null || current.context != context) {
					current = new IALabsGatewayScriptingFunctions(context);
					instance = current;
				}
			}
		}
		return current;
	}

	private static DeviceManager deviceManager() {
		// Resolved anew on every call, so each function uses whatever device manager the module's
		// server holds at that moment.
		return OpcUaModule.INSTANCE.getServer().getDeviceManager();
	}

	private static DeviceExtensionPoint<?> extensionPoint(String type) throws Exception {
		// Driver types are looked up by their exact type id. An empty result becomes an exception
		// naming the type, which the calling script receives.
		Optional<DeviceExtensionPoint<?>> extType = deviceManager().getExtensionPointCollection().getType(type);
		if (extType.isEmpty()) {
			throw new Exception("Driver '" + type + "' doesn't exist");
		}
		return extType.get();
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public Dataset listDevices() {
		// Column names and types line up by index; Enabled is declared as the primitive boolean
		// type.
		String[] columns = new String[] {"Name", "Enabled", "State", "Driver"};
		Class<?>[] types = new Class<?>[] {String.class, Boolean.TYPE, String.class, String.class};
		List<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>>> resources =
			deviceManager().getDeviceConfigResourceHandler().getResources();
		// Indexed as data[column][row], so each inner array holds one column. With no resources
		// every column is empty and the dataset has zero rows.
		Object data[][] = new Object[columns.length][resources.size()];
		for (int r = 0; r < resources.size(); r++) {
			DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> d = resources.get(r);
			// Rows come from the stored resources rather than from the running devices, so a
			// configured device that is not running still gets a row.
			Device device = deviceManager().getDevice(d.name());
			// A device resource that has no running device shows "N/A" as its state.
			String status = (device != null ? device.getStatus() : "N/A");
			data[0][r] = d.name();
			data[1][r] = d.enabled();
			data[2][r] = status;
			data[3][r] = d.config().type();
		}

		return new BasicDataset(columns, types, data);
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	@KeywordArgs(names = {"driver", "deviceName", "group", "browseTimeout", "readTimeout", "writeTimeout", "enabled", "hostname", "communicationTimeout", "browseCacheTimeout", "connectionPath", "disableProcessorBrowse", "slotNumber", "concurrentRequests", "showStringArrays", "port", "maxHoldingRegisters", "maxInputRegisters", "maxCoils", "maxDiscreteInputs", "reverseWordOrder", "zeroBasedAddressing", "spanGaps", "allowWriteMultipleRegisters", "allowWriteMultipleCoils", "reconnectAfterTimeouts", "reverseStringByteOrder", "rightJustifyStrings", "pduSize", "rackNumber", "cpuSlot", "ports", "inactivityTimeout", "messageDelimiterType", "messageDelimiter", "fieldCount", "fieldDelimiter", "writebackEnabled", "writebackMessageDelimiter", "multicast", "deviceType", "deviceProps", "description"},
    	    	types = {String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, boolean.class, String.class, Integer.class, Integer.class, String.class, boolean.class, Integer.class, Integer.class, boolean.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, Integer.class, Integer.class, Integer.class, String.class, Integer.class, String.class, String.class, Integer.class, String.class, boolean.class, String.class, boolean.class, String.class, PyDictionary.class, String.class})
    public void addDevice(PyObject[] pyArgs, String[] keywords) throws Exception {
		// Matches positional and keyword arguments against the names and types declared in
		// KeywordArgs for addDevice.
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsGatewayScriptingFunctions.class, "addDevice");
		
		String deviceName = Strings.nullToEmpty(args.getStringArg("deviceName")).trim();
		String description = Strings.nullToEmpty(args.getStringArg("description")).trim();
		
		// enhanced function
		String deviceType = args.getStringArg("deviceType");
		PyDictionary deviceProps = (PyDictionary)args.get("deviceProps");
		// The dictionary form runs only when deviceName and deviceType are both non-blank and
		// deviceProps is given. Otherwise the call falls through to the keyword form; for example,
		// deviceType given without deviceProps is ignored, and driver becomes required.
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
		// Upper-casing lets the script give the driver name in any case; MetaDevice.valueOf throws
		// for any other name, and that is rethrown with the upper-cased name.
		driverStr = driverStr.toUpperCase();
		
		MetaDevice device = null; 
		try {
			device = MetaDevice.valueOf(driverStr);
		} catch (Exception ex) {
			throw new Exception("Device driver '" + driverStr + "' doesn't exist");
		}
		
		// The driver is checked before the name, so a call that has both a bad driver and no name
		// reports the driver.
		if (Strings.isNullOrEmpty(deviceName)) {
			throw new Exception("Device name not specified");
		}
		
		// The name must be unique among the configured devices.
		if (deviceManager().getDeviceResource(deviceName) != null) {
			throw new Exception("Device name already exists");
		}
		
		String group = args.getStringArg("group", "Default Group");
		Integer browseTimeout = args.getIntArg("browseTimeout", 30000);
		Integer readTimeout = args.getIntArg("readTimeout", 30000);
		Integer writeTimeout = args.getIntArg("writeTimeout", 30000);
		
		boolean enabled = args.getBooleanArg("enabled", true);
		
		String hostname = args.getStringArg("hostname", "");
		// Every driver whose isUseSim flag is false must have a non-empty hostname; the default of
		// "" fails this check.
		if (device.isUseSim() == false) {
			if (hostname.equals("")) {
				throw new Exception("Hostname or IP address not specified");
			}
		}
		
		// The communication timeout and port defaults come from the MetaDevice constant, so each
		// driver kind supplies its own default values.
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
		// Message drivers must name their ports; the string is passed on unchanged, with no
		// parsing.
		if (device.isUseMessage() == true) {
			if (ports == null || ports.equals("")) {
				throw new Exception("Ports not specified");
			}
		}
		Integer inactivityTimeout = args.getIntArg("inactivityTimeout", 0);
		String messageDelimiterType = args.getStringArg("messageDelimiterType", "Packet Based");
		// The delimiter type defaults to "Packet Based", and it is checked against
		// MESSAGE_DELIMITER_TYPES only for message drivers; other drivers accept any value.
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
		
		// Every value, defaults included, is handed on, and addDeviceInternal decides which of
		// them go into the driver's properties.
		this.addDeviceInternal(device, deviceName, description, group, browseTimeout, readTimeout, writeTimeout, enabled, hostname, communicationTimeout, browseCacheTimeout, connectionPath, disableProcessorBrowse, slotNumber, concurrentRequests, showStringArrays, port, maxHoldingRegisters, maxInputRegisters, maxCoils, maxDiscreteInputs, reverseWordOrder, zeroBasedAddressing, spanGaps, allowWriteMultipleRegisters, allowWriteMultipleCoils, reconnectAfterTimeouts, reverseStringByteOrder, rightJustifyStrings, pduSize, rackNumber, cpuSlot, ports, inactivityTimeout, messageDelimiterType, messageDelimiter, fieldCount, fieldDelimiter, writebackEnabled, writebackMessageDelimiter, multicast);
	}
	
	@NoHint
	public void addDeviceInternal(MetaDevice device, String deviceName, String description, String group, Integer browseTimeout, Integer readTimeout, Integer writeTimeout, boolean enabled, String hostname, Integer communicationTimeout, Integer browseCacheTimeout, String connectionPath, boolean disableProcessorBrowse, Integer slotNumber, Integer concurrentRequests, boolean showStringArrays, Integer port, Integer maxHoldingRegisters, Integer maxInputRegisters, Integer maxCoils, Integer maxDiscreteInputs, boolean reverseWordOrder, boolean zeroBasedAddressing, boolean spanGaps, boolean allowWriteMultipleRegisters, boolean allowWriteMultipleCoils, boolean reconnectAfterTimeouts, boolean reverseStringByteOrder, boolean rightJustifyStrings, Integer pduSize, Integer rackNumber, Integer cpuSlot, String ports, Integer inactivityTimeout, String messageDelimiterType, String messageDelimiter, Integer fieldCount, String fieldDelimiter, boolean writebackEnabled, String writebackMessageDelimiter, boolean multicast) throws Exception {

        // LinkedHashMap keeps insertion order, and createDevice applies the entries in that order,
        // so when two entries reach the same settings field the later one wins.
        Map<String, Object> props = new LinkedHashMap<>();
            	// The host and timeout keys depend on the family: Modbus uses capitalized names,
            	// message drivers use address and timeout, the rest use lowercase hostname and
            	// timeout, and drivers with isUseSim set get neither key.
            	if (device.isUseModbus() == true) {
            		props.put("Hostname", hostname);
            		props.put("CommunicationTimeout", communicationTimeout);
            	} else if (device.isUseMessage() == true) {
            		props.put("address", hostname);
            		props.put("timeout", communicationTimeout);
            	} else {
            		if (device.isUseSim() == false) {
                		props.put("hostname", hostname);
                		props.put("timeout", communicationTimeout);
            		}
            	}
            	
            	// Each family flag adds its own group of keys, so a constant that has several
            	// flags set receives every matching group.
            	if (device.isUseModbus() == true) {
            		props.put("Port", port);
            		props.put("MaxHoldingRegistersPerRequest", maxHoldingRegisters);
            		props.put("MaxInputRegistersPerRequest", maxInputRegisters);
            		props.put("MaxCoilsPerRequest", maxCoils);
            		props.put("MaxDiscreteInputsPerRequest", maxDiscreteInputs);
            		props.put("ReverseWordOrder", reverseWordOrder);
            		props.put("ZeroBasedAddressing", zeroBasedAddressing);
            		props.put("SpanGaps", spanGaps);
            		props.put("WriteMultipleRegistersRequestAllowed", allowWriteMultipleRegisters);
            		props.put("WriteMultipleCoilsRequestAllowed", allowWriteMultipleCoils);
            		props.put("ReconnectAfterConsecutiveTimeouts", reconnectAfterTimeouts);
            		props.put("ReverseStringByteOrder", reverseStringByteOrder);
            		props.put("RightJustifyStrings", rightJustifyStrings);
            	}
            	
            	// With the defaults, a Siemens device gets PDUSize 240, RackNumber 0 and
            	// CPUSlotNumber 1, plus the port default from its MetaDevice constant.
            	if (device.isUseSiemens() == true) {
            		props.put("Port", port);
            		props.put("PDUSize", pduSize);
            		props.put("RackNumber", rackNumber);
            		props.put("CPUSlotNumber", cpuSlot);
            	}
            	
            	
            	// Ports and delimiter settings apply to every message driver; the TCP and UDP
            	// flags below add the keys specific to each transport.
            	if (device.isUseMessage() == true) {
            		props.put("ports", ports);
            		props.put("messageDelimiterType", messageDelimiterType);
            		props.put("messageDelimiter", messageDelimiter);
            		props.put("fieldCount", fieldCount);
            		props.put("fieldDelimiter", fieldDelimiter);
            		
            		if (device.isUseTcp() == true) {
                		// The key is all lower case here; setProperty still finds a settings field
                		// of any case unless the driver's translation gives a dotted path.
                		props.put("inactivitytimeout", inactivityTimeout);
                		props.put("writebackEnabled", writebackEnabled);
                		props.put("writebackMessageDelimiter", writebackMessageDelimiter);
                	}
                	
                	if (device.isUseUdp() == true) {
                		props.put("multicast", multicast);
                	}
            	}
            	
                // Allen-Bradley devices always get the connection path; the browse, requests and
                // slot flags each add their own keys on top of it.
                if (device.isUseAB() == true) {
                	props.put("path", connectionPath);
                	if (device.isUseBrowse() == true) {
                    	props.put("browseCacheTimeout", browseCacheTimeout);
                    	props.put("disableProcessorBrowse", disableProcessorBrowse);
                	}
                	if (device.isUseRequests() == true) {
                        props.put("concurrentRequests", concurrentRequests);
                        props.put("showStringArrays", showStringArrays);
                	}
                	if (device.isUseSlot() == true) {
                    	props.put("slotNumber", slotNumber);
                	}
                }

        // device.getType() is the driver type id that createDevice uses to look up the extension
        // point.
        createDevice(deviceName, description, device.getType(), enabled, props);
	}
	
	private void addDevice(String deviceName, String description, String deviceType, PyDictionary deviceProps) throws Exception {
		// 传入的参数不能为空
		if (StringUtils.isBlank(deviceName) || StringUtils.isBlank(deviceType))
			throw new Exception("Device driver name or type not specified");
		
		// 驱动类型必须存在
		extensionPoint(deviceType);
		
		// 驱动名应当不重复
		if (deviceManager().getDeviceResource(deviceName) != null)
            throw new Exception("Device name already exists");
        
		// 启用状态，Key 忽略大小写
		boolean enabled = true;
		// The first key whose string form equals "enabled" in any case is used, so {"Enabled":
		// False} disables the device. The key stays in the dictionary and is copied into props
		// below along with the others.
		Object enabledKey = deviceProps.keySet().stream().filter(k -> k != null && "enabled".equalsIgnoreCase(k.toString())).findFirst().orElse(null);
		if (enabledKey != null) {
			Object enabledValue = deviceProps.get(enabledKey);
			// TypeUtilities.coerceGeneric converts the Python value to a Boolean, which is unboxed
			// into enabled.
			enabled = TypeUtilities.coerceGeneric(enabledValue, Boolean.class);
		}

		// 填充设备配置参数
		Map<String, Object> props = new LinkedHashMap<>();
		// Keys take their string form, and each value is converted with __tojava__(Object.class)
		// into its Java counterpart before Gson turns it into JSON in setProperty.
		PyList keys = deviceProps.keys();
		for (int i = 0; i < keys.__len__(); i++) {
			PyObject key = keys.__finditem__(i);
			props.put(key.toString(), deviceProps.__getitem__(key).__tojava__(Object.class));
		}

		createDevice(deviceName, description, deviceType, enabled, props);
	}

	/**
	 * Creates the device resource: the driver's default settings with the given properties set
	 * on them by field name, under a profile of the given type.
	 */
	private void createDevice(String deviceName, String description, String deviceType, boolean enabled, Map<String, Object> props) throws Exception {
		// Fails before anything is stored when the type is unknown; the keyword path relies on
		// this check, because addDeviceInternal makes none of its own.
		DeviceExtensionPoint<?> extType = extensionPoint(deviceType);

		Object settings = null;
		// Only drivers that have a settings type get settings.
		if (extType.settingsType().isPresent()) {
			// Starting from the defaults means any field the caller leaves out keeps the driver's
			// default value.
			JsonObject json = settingsJson(extType, Optional.empty());
			// Properties are applied in map order, so a later entry that reaches the same field
			// overwrites an earlier one.
			props.forEach((name, value) -> setProperty(deviceType, json, name, value));
			// decode rebuilds the typed settings object from the edited JSON.
			settings = extType.decode(json);
		}

		ExtensionPointConfig<DeviceProfileConfig, Object> config =
			new ExtensionPointConfig<>(new DeviceProfileConfig(deviceType, null, null), settings);
		final boolean deviceEnabled = enabled;
		// The device manager picks the new resource up and starts the device once the push is
		// done.
		deviceManager().getDeviceConfigResourceHandler().create(deviceName, config, null, builder -> {
			builder.putAttribute("enabled", deviceEnabled);
			if (StringUtils.isNotEmpty(description)) {
				builder.setDocumentation(description);
			}
		}).get();
	}

	/**
	 * The settings as a JSON object: the given settings when present, the driver's defaults
	 * otherwise, an empty object when there are neither.
	 */
	private static <S> JsonObject settingsJson(DeviceExtensionPoint<S> extType, Optional<?> settings) {
		// Settings that are present are cast to the driver's settings class, and a value of
		// another class throws ClassCastException. If the driver has no settings type, the result
		// is empty and an empty object is returned.
		Optional<S> typed = settings.isPresent()
			? extType.settingsType().map(t -> t.cast(settings.get()))
			: extType.defaultSettings();
		JsonElement json = typed.map(extType::encode).orElse(null);
		// deepCopy means the edits made by setProperty land on a separate tree; an encoding that
		// is not a JSON object also yields an empty object.
		return json != null && json.isJsonObject() ? json.getAsJsonObject().deepCopy() : new JsonObject();
	}

	/**
	 * Stores new settings on the named device, keeping its profile.
	 */
	private static void modifySettings(DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> resource, Object settings) throws Exception {
		ExtensionPointConfig<DeviceProfileConfig, Object> config =
			new ExtensionPointConfig<>(resource.config().profile(), settings);
		// Waits for the modify to complete, so a failure surfaces to the caller.
		deviceManager().getDeviceConfigResourceHandler().modify(resource.name(), config).get();
	}

	private static void setProperty(String driverType, JsonObject settings, String property, Object value) {
		// Gson serializes the Java value, so numbers, booleans, strings, lists and maps become the
		// matching JSON types, and null becomes JsonNull.
		JsonElement json = GSON.toJsonTree(value);
		// A legacy property name of a known driver is translated to its "section.field" path
		// in the grouped settings, and set there.
		String translated = DriverTranslations.translatePropertyKey(driverType, property);
		if (translated.contains(".")) {
			JsonObject section = settings;
			String[] path = translated.split("\\.");
			// For a path a.b.c, the loop makes sure a and then a.b are objects, adding any that
			// are missing and replacing any that are not objects, and then sets c inside a.b.
			for (int i = 0; i < path.length - 1; i++) {
				if (!section.has(path[i]) || !section.get(path[i]).isJsonObject()) {
					section.add(path[i], new JsonObject());
				}
				section = section.getAsJsonObject(path[i]);
			}
			section.add(path[path.length - 1], json);
			return;
		}
		// Otherwise field names match without regard to case, at any depth of the settings, and
		// only the first matching field is set. A property that matches no field is added at the
		// top level, where decoding ignores it unless the settings have a field of that exact
		// name.
		if (!setJsonProperty(settings, translated, json)) {
			settings.add(translated, json);
		}
	}

	/**
	 * Checks this object's own keys before it recurses into any nested object, so a match at the
	 * current level wins over a deeper one. The existing key's spelling is kept when its value is
	 * replaced.
	 */
	private static boolean setJsonProperty(JsonObject obj, String property, JsonElement value) {
		for (String key : obj.keySet()) {
			if (key.equalsIgnoreCase(property)) {
				obj.add(key, value);
				return true;
			}
		}
		// Nested objects are searched in the JsonObject's key order, so only the first section
		// holding a match is changed.
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			if (entry.getValue().isJsonObject() && setJsonProperty(entry.getValue().getAsJsonObject(), property, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first string field with one of the names, in any case and at any depth, or null.
	 */
	private static String findJsonString(JsonObject obj, String... names) {
		// A key that matches but holds an object, array or JsonNull is skipped and the search goes
		// on. getAsString returns the text of a number or boolean, so a numeric field still comes
		// back as a string.
		for (String key : obj.keySet()) {
			for (String name : names) {
				JsonElement value = obj.get(key);
				if (key.equalsIgnoreCase(name) && value.isJsonPrimitive()) {
					return value.getAsString();
				}
			}
		}
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			if (entry.getValue().isJsonObject()) {
				String found = findJsonString(entry.getValue().getAsJsonObject(), names);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource(String deviceName) throws Exception {
		// removeDevice, setDeviceEnabled, setDeviceHostname and getDeviceHostname all use this
		// lookup to fail with a message naming the device when no resource has that name.
		DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> resource = deviceManager().getDeviceResource(deviceName);
		if (resource == null) {
			throw new Exception("Device '" + deviceName + "' doesn't exist");
		}
		return resource;
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void removeDevice(@ScriptArg("deviceName") String deviceName) throws Exception {
		// The device is looked up by its exact name; the device manager shuts it down once the
		// resource is gone.
		deviceResource(deviceName);
		deviceManager().getDeviceConfigResourceHandler().delete(deviceName).get();
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void setDeviceEnabled(@ScriptArg("deviceName") String deviceName, @ScriptArg("enabled") boolean enabled) throws Exception {
		// The stored config is passed back unchanged; only the enabled attribute is rewritten.
		DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> resource = deviceResource(deviceName);
		// The device manager reloads the device with the new enabled state.
		deviceManager().getDeviceConfigResourceHandler()
			.modify(deviceName, resource.config(), null, builder -> builder.putAttribute("enabled", enabled))
			.get();
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void setDeviceHostname(@ScriptArg("deviceName") String deviceName, @ScriptArg("hostname") String hostname) throws Exception {
		DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> resource = deviceResource(deviceName);
		String type = resource.config().type();
		DeviceExtensionPoint<?> extType = extensionPoint(type);
		if (extType.settingsType().isEmpty()) {
			throw new Exception("Settings for '" + type + "' don't exist");
		}
		// Starts from the stored settings rather than the defaults, so every other field keeps its
		// current value.
		JsonObject settings = settingsJson(extType, resource.config().settings());

		MetaDevice device = null; 
		MetaDevice[] devices = MetaDevice.values();
		// The first MetaDevice constant whose type id equals the stored type is used; a type with
		// no constant falls back to the "Hostname" key.
		for (MetaDevice tmp : devices) {
			if (tmp.getType().equals(type) == true) {
				device = tmp;
				break;
			}
		}
		
		if (device == null) {
			// setProperty still reaches a field named hostname in any case, or the translated
			// path, through its case-insensitive match.
			setProperty(type, settings, "Hostname", hostname);
		} else {
			if (device.isUseModbus() == true) {
				setProperty(type, settings, "Hostname", hostname);
			} else if (device.isUseMessage() == true) {
				setProperty(type, settings, "address", hostname);
			} else {
				// For isUseSim drivers nothing is set, yet the unchanged settings are still
				// decoded and written back below.
				if (device.isUseSim() == false) {
					setProperty(type, settings, "hostname", hostname);
				}
			}
		}

		// The device manager reloads the device with its new host.
		modifySettings(resource, extType.decode(settings));
	}

	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public String getDeviceHostname(@ScriptArg("deviceName") String deviceName) throws Exception {
		DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> resource = deviceResource(deviceName);
		DeviceExtensionPoint<?> extType = extensionPoint(resource.config().type());

		// A driver with no settings type has no hostname, and null is returned.
		if (extType.settingsType().isEmpty()) {
			return null;
		}

		// The translated hostname or address field of a known driver is returned; otherwise the
		// first field named "hostname" or "address", in any case. This covers both the TCP/IP
		// and message driver layouts.
		String type = resource.config().type();
		JsonObject settings = settingsJson(extType, resource.config().settings());
		String hostname = null;
		for (String property : List.of("hostname", "address")) {
			// A property without a translation gives a one-element path, which the length check
			// below rejects, so this loop only accepts translated dotted paths.
			String[] path = DriverTranslations.translatePropertyKey(type, property).split("\\.");
			JsonElement value = settings;
			for (String part : path) {
				// Each step descends only through objects; a missing part, or one that is not an
				// object, makes the value null for the remaining steps.
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(part) : null;
			}
			if (path.length > 1 && value != null && value.isJsonPrimitive()) {
				hostname = value.getAsString();
				break;
			}
		}
		if (hostname == null) {
			hostname = findJsonString(settings, "hostname", "address");
		}
		if (hostname != null) {
			return hostname;
		}
		// A driver that has settings but no such field ends in this exception, unlike a driver
		// with no settings type, which returns null.
		throw new Exception("Hostname not found for device '" + deviceName + "'");
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public void refreshBrowse(@ScriptArg("deviceName") String deviceName) throws Exception {
		// Uses the device the manager currently holds rather than the stored resource, so only
		// such a device can be refreshed.
		Device device = deviceManager().getDevice(deviceName);
		if (device == null) {
			throw new Exception("Device '" + deviceName + "' doesn't exist or not enabled.");
		}
		
		// Only legacy-adapter devices whose driver class name equals one of the four MetaDevice
		// class names are refreshed; for any other device the call does nothing and returns
		// normally.
		if (device instanceof LegacyDriverAdapter) {
			Driver driver = ((LegacyDriverAdapter<?>)device).getDriver();
			if (driver.getClass().getName().equals(MetaDevice.CONTROLLOGIX.getClassName()) ||
				driver.getClass().getName().equals(MetaDevice.MICROLOGIX.getClassName()) ||
				driver.getClass().getName().equals(MetaDevice.SLC.getClassName()) ||
				driver.getClass().getName().equals(MetaDevice.COMPACTLOGIX.getClassName())) {
				// getMethods lists public methods, inherited ones included; every method whose
				// name equals invalidateBrowseCache in any case is invoked with no arguments.
				Method[] methods = driver.getClass().getMethods();
				for (Method method : methods) {
			        if (method.getName().equalsIgnoreCase("invalidateBrowseCache")) {
			            method.invoke(driver);
			        }
			    }
			}
		}
	}
	
	@ScriptFunction(docBundlePrefix = "IALabsGatewayScriptingFunctions")
	public synchronized void restart(@ScriptArg("deviceName") String deviceName) throws Exception {
		// synchronized on the shared instance, so restart calls made through it run one at a time.
		// No existence check is made here, so an unknown name is handled by restartDevice.
		deviceManager().restartDevice(deviceName);
	}
}
