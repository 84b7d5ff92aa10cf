/*
 * Exposes BACnet operations as script functions. Every function looks up a named device in
 * BacnetIpDevice.INSTANCES and blocks the calling thread with runBlocking until the request
 * finishes. writeWithPriority and the two time functions take typed positional arguments and pass
 * the work to task objects. readRaw and writeRaw parse keyword arguments through PyArgParser.
 * writeRaw also checks the property's type definition to choose the class that the value is
 * coerced into. The companion object registers the documentation bundle and exposes object type
 * codes as JVM fields.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.script.PyArgParser
import com.garvozo.ignition.common.script.builtin.KeywordArgs
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.ScriptFunction
import com.garvozo.ignition.drivers.bacnet.BacnetIpDevice
import com.serotonin.bacnet4j.obj.ObjectProperties
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.util.RequestUtils
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.python.core.Py
import org.python.core.PyNone
import org.python.core.PyObject

@Suppress("MemberVisibilityCanBePrivate", "unused")
class BacnetScriptingFunctions {

    @ScriptFunction(docBundlePrefix = BUNDLE_PREFIX)
    fun writeWithPriority(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("objectType") objectType: Int,
        @ScriptArg("objectId") objectId: Int,
        @ScriptArg("value") value: Any?,
        @ScriptArg("priority") priority: Int
    ) {
        // Priority is checked before the device lookup, so a bad priority raises a Python
        // ValueError even when the device name is also wrong.
        if (priority !in 1..16) {
            throw Py.ValueError("priority not in range [1..16]: $priority")
        }

        // An unknown device name becomes a Python ValueError in the script rather than a null.
        val device = BacnetIpDevice.INSTANCES[deviceName]
            ?: throw Py.ValueError("device not found: $deviceName")

        // runBlocking holds the script thread until the task completes, so a failure inside the
        // task reaches the caller.
        runBlocking(block = WriteWithPriorityTask(device, objectType, value, objectId, priority))
    }

    @ScriptFunction(docBundlePrefix = BUNDLE_PREFIX)
    fun synchronizeTime(@ScriptArg("deviceName") deviceName: String) {
        val device = BacnetIpDevice.INSTANCES[deviceName]
            ?: throw Py.ValueError("device not found: $deviceName")

        runBlocking(block = SynchronizeTimeTask(device))
    }

    /**
     * Follows the same flow as synchronizeTime but runs the UTC task instead.
     */
    @ScriptFunction(docBundlePrefix = BUNDLE_PREFIX)
    fun synchronizeTimeUtc(@ScriptArg("deviceName") deviceName: String) {
        val device = BacnetIpDevice.INSTANCES[deviceName]
            ?: throw Py.ValueError("device not found: $deviceName")

        runBlocking(block = SynchronizeTimeUtcTask(device))
    }

    @ScriptFunction(docBundlePrefix = BUNDLE_PREFIX)
    @KeywordArgs(
        names = ["deviceName", "objectType", "objectId", "propertyId", "propertyArrayIndex"],
        types = [String::class, ObjectType::class, java.lang.Integer::class, PropertyIdentifier::class, java.lang.Integer::class]
    )
    /**
     * Arguments may be positional in the order listed in KeywordArgs or passed by name, and the
     * decoded Encodable is returned to the script as is.
     */
    fun readRaw(pyArgs: Array<PyObject>, keywords: Array<String>): Encodable {
        val parser = PyArgParser.parseArgs(pyArgs, keywords, this::class.java, "readRaw")
        val deviceName: String = parser.requireString("deviceName")
        val objectType: ObjectType = parser.requireTyped("objectType", ObjectType::class.java)
        val objectId: Int = parser.requireInteger("objectId")
        val propertyId: PropertyIdentifier = parser.requireTyped("propertyId", PropertyIdentifier::class.java)
        //optional
        val propertyArrayIndex: Int? = parser.getInteger("propertyArrayIndex").orElse(null)

        // Zero is allowed because it addresses the array length, while a negative index could not
        // be encoded as an UnsignedInteger.
        if ((propertyArrayIndex != null) && (propertyArrayIndex < 0)) {
            throw Py.ValueError("propertyArrayIndex cannot be negative: $propertyArrayIndex")
        }

        val device = BacnetIpDevice.INSTANCES[deviceName]
            ?: throw Py.ValueError("device not found: $deviceName")

        return runBlocking {
            val oid = ObjectIdentifier(objectType, objectId)
            val client = device.client.get()
            // When no index is given, null is passed, so the whole property is read instead of a
            // single element.
            RequestUtils.readProperty(
                client.localDevice,
                client.remoteDevice,
                oid,
                propertyId,
                propertyArrayIndex?.let { UnsignedInteger(it) }
            )
        }
    }

    @ScriptFunction(docBundlePrefix = BUNDLE_PREFIX)
    @KeywordArgs(
        names = ["deviceName", "objectType", "objectId", "propertyId", "value", "priority", "propertyArrayIndex"],
        types = [String::class, ObjectType::class, java.lang.Integer::class, PropertyIdentifier::class, Any::class, java.lang.Integer::class, java.lang.Integer::class]
    )
    fun writeRaw(pyArgs: Array<PyObject>, keywords: Array<String>) {
        val parser = PyArgParser.parseArgs(pyArgs, keywords, this::class.java, "writeRaw")
        val deviceName: String = parser.requireString("deviceName")
        val objectType: ObjectType = parser.requireTyped("objectType", ObjectType::class.java)
        val objectId: Int = parser.requireInteger("objectId")
        val propertyId: PropertyIdentifier = parser.requireTyped("propertyId", PropertyIdentifier::class.java)
        val pyValue: PyObject = parser.requirePyObject("value")
        // Python None is encoded directly as a BACnet Null. Every other value goes through
        // pyToJava first.
        val value: Any = if (pyValue is PyNone) {
            Null()
        } else {
            TypeUtilities.pyToJava(pyValue)!!
        }
        //optional
        val priority = AtomicReference<Int?>(parser.getInteger("priority").orElse(8))
        val propertyArrayIndex: Int? = parser.getInteger("propertyArrayIndex").orElse(null)

        if (priority.get() !in 1..16) {
            throw Py.ValueError("priority not in range [1..16]: ${priority.get()}")
        }

        if ((propertyArrayIndex != null) && (propertyArrayIndex < 0)) {
            throw Py.ValueError("propertyArrayIndex cannot be negative: $propertyArrayIndex")
        }

        val device = BacnetIpDevice.INSTANCES[deviceName]
            ?: throw Py.ValueError("device not found: $deviceName")

        // An object type and property pair with no known definition is rejected before anything is
        // sent.
        val pdef = ObjectProperties.getObjectPropertyTypeDefinition(objectType, propertyId)
            ?: throw Py.TypeError("invalid object type or property identifier")

        val isList = pdef.propertyTypeDefinition.isList
        val isArray = pdef.propertyTypeDefinition.isArray

        // An index is refused for list properties and for non-array properties. For example, index
        // 3 on a list property raises a TypeError whose message says "a list".
        if ((isList && (propertyArrayIndex != null)) || (!isArray && (propertyArrayIndex != null))) {
            throw Py.TypeError("propertyArrayIndex was specified but $propertyId is ${if (isList) "a list" else "not an array"}: $propertyArrayIndex")
        }
        // Every nonzero index, or no index at all, uses the property's declared element class.
        val clazz = when {
            ((propertyArrayIndex != null) && (propertyArrayIndex == 0)) -> {
                //some arrays are 1-indexed (array length is 0-index)
                UnsignedInteger::class.java
            }
            else -> {
                pdef.propertyTypeDefinition.clazz
            }
        }

        // The flag is true for list properties and for whole-array writes. For example, an array
        // with no index gives true, while an array with index 2 gives false.
        val encodable = coerceToEncodable(value, clazz, (isList || (isArray && (propertyArrayIndex == null))))

        // The coerced value, the optional index and the priority reference all go to WriteRawTask,
        // and the caller blocks until the task finishes.
        runBlocking(
            block = WriteRawTask(objectType, objectId, device, propertyArrayIndex, propertyId, encodable, priority)
        )
    }

    companion object {
        /**
         * This prefix matches the simple class name that init registers, so the docBundlePrefix on
         * each function resolves against that bundle.
         */
        private const val BUNDLE_PREFIX = "BacnetScriptingFunctions"

        /**
         * These integer codes match the Int objectType parameter of writeWithPriority. For
         * example, ANALOG_OUTPUT_TYPE can be passed there directly.
         */
        @JvmField
        val ANALOG_VALUE_TYPE = ObjectType.analogValue.intValue()

        @JvmField
        val ANALOG_OUTPUT_TYPE = ObjectType.analogOutput.intValue()

        @JvmField
        val LARGE_ANALOG_VALUE_TYPE = ObjectType.largeAnalogValue.intValue()

        @JvmField
        val BINARY_VALUE_TYPE = ObjectType.binaryValue.intValue()

        @JvmField
        val BINARY_OUTPUT_TYPE = ObjectType.binaryOutput.intValue()

        @JvmField
        val MULTI_STATE_VALUE_TYPE = ObjectType.multiStateValue.intValue()

        @JvmField
        val MULTI_STATE_OUTPUT_TYPE = ObjectType.multiStateOutput.intValue()

        /**
         * Runs once when the companion object is initialised. The bundle path comes from the class
         * name with dots replaced by slashes, as in
         * com/garvozo/ignition/drivers/bacnet/scripting/BacnetScriptingFunctions.
         */
        init {
            BundleUtil.get().addBundle(
                BacnetScriptingFunctions::class.java.simpleName,
                BacnetScriptingFunctions::class.java.classLoader, BacnetScriptingFunctions::class.java.name.replace('.', '/')
            )
        }
    }
}
