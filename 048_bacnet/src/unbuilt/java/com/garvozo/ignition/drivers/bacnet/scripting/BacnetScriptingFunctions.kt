/*
 * Exposes BACnet reads, writes and time synchronization to Jython scripts under the system.bacnet
 * mount path. Every function finds its target by looking up the device name in
 * BacnetIpDevice.INSTANCES and validates its arguments. It then blocks the calling script thread
 * with runBlocking until the task block it builds has finished. The raw read and write functions
 * take keyword arguments through PyArgParser, and the raw write paths turn plain Python values
 * into Encodable values using the bacnet4j property type definition for the object type and
 * property. The multiple-item variants take parallel lists that must all have the same length, and
 * writeRawMultiple groups its property values by object identifier before making one blocking
 * call.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.script.PyArgParser
import com.garvozo.ignition.common.script.builtin.KeywordArgs
import com.garvozo.ignition.common.script.hints.JythonElement
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.SystemLibrary
import com.garvozo.ignition.drivers.bacnet.BacnetIpDevice
import com.serotonin.bacnet4j.obj.ObjectProperties
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlinx.coroutines.runBlocking
import org.python.core.Py
import org.python.core.PyNone
import org.python.core.PyObject

/**
 * The mount path is the prefix scripts call these functions under, so writeRaw is reached as
 * system.bacnet.writeRaw.
 */
@SystemLibrary(mountPath = "system.bacnet")
class BacnetScriptingFunctions {

    companion object {
        /**
         * Runs once when the companion is first loaded. Every JythonElement here names the
         * docBundlePrefix BacnetScriptingFunctions, and that prefix needs a registered bundle to
         * resolve.
         */
        init {
            // The bundle is keyed by the simple class name and loaded with this class's loader.
            // Its base path is the full class name with dots turned into slashes, so the bundle
            // sits beside the class in the package directory.
            BundleUtil.get()
                .addBundle(
                    BacnetScriptingFunctions::class.java.simpleName,
                    BacnetScriptingFunctions::class.java.classLoader,
                    BacnetScriptingFunctions::class.java.name.replace('.', '/'),
                )
        }

        /**
         * These constants are the integer codes of bacnet4j ObjectType values. Scripts can pass
         * them as the objectType integer of writeWithPriority instead of a raw number.
         */
        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val ANALOG_VALUE_TYPE = ObjectType.analogValue.intValue()

        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val ANALOG_OUTPUT_TYPE = ObjectType.analogOutput.intValue()

        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val LARGE_ANALOG_VALUE_TYPE = ObjectType.largeAnalogValue.intValue()

        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val BINARY_VALUE_TYPE = ObjectType.binaryValue.intValue()

        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val BINARY_OUTPUT_TYPE = ObjectType.binaryOutput.intValue()

        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val MULTI_STATE_VALUE_TYPE = ObjectType.multiStateValue.intValue()

        @JvmField
        @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
        val MULTI_STATE_OUTPUT_TYPE = ObjectType.multiStateOutput.intValue()
    }

    /**
     * Writes value to one object at the given command priority. Unlike writeRaw, it has no
     * defaults and takes the object type as a plain integer.
     */
    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    fun writeWithPriority(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("objectType") objectType: Int,
        @ScriptArg("objectId") objectId: Int,
        @ScriptArg("value") value: Any?,
        @ScriptArg("priority") priority: Int
    ) {
        // Priority is checked before the device lookup, so an out-of-range priority is reported
        // even when the device name is also wrong. The range 1..16 matches the sixteen levels of a
        // BACnet priority array.
        if (priority !in 1..16) throw Py.ValueError("priority not in range [1..16]: $priority")

        // The lookup is by exact device name. A missing entry becomes a Python ValueError rather
        // than a Kotlin exception, so scripts can catch it.
        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")
        // runBlocking does not return until the WriteWithPriorityTask block completes, so the
        // script sees the write's outcome before its next statement.
        runBlocking(
            block = WriteWithPriorityTask(bacnetDevice, objectType, value, objectId, priority)
        )
    }

    /**
     * Like synchronizeTimeUtc, it needs only a device name and returns nothing. Both block until
     * their task finishes.
     */
    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    fun synchronizeTime(
        @ScriptArg("deviceName") deviceName: String
    ) {
        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")
        runBlocking(block = SynchronizeTimeTask(bacnetDevice))
    }

    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    fun synchronizeTimeUtc(
        @ScriptArg("deviceName") deviceName: String
    ) {
        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")
        runBlocking(block = SynchronizeTimeUtcTask(bacnetDevice))
    }

    /**
     * Keyword names and types listed here are what PyArgParser.parseArgs reads for readRaw, so
     * they must stay in step with the names used in the require and get calls below.
     */
    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    @KeywordArgs(
        names = ["deviceName", "objectType", "objectId", "propertyId", "propertyArrayIndex"],
        types = [String::class, ObjectType::class, Int::class, PropertyIdentifier::class, Int::class],
    )
    /**
     * Reads one property of one object and returns the raw bacnet4j value. propertyArrayIndex is
     * the only optional argument.
     */
    fun readRaw(pyArgs: Array<PyObject>, keywords: Array<String>): Encodable {
        val parser = PyArgParser.parseArgs(pyArgs, keywords, javaClass, "readRaw")

        val deviceName: String = parser.requireString("deviceName")
        val objectType: ObjectType = parser.requireTyped("objectType", ObjectType::class.java)
        val objectId: Int = parser.requireInteger("objectId")
        val propertyId: PropertyIdentifier = parser.requireTyped("propertyId", PropertyIdentifier::class.java)
        // An omitted propertyArrayIndex becomes null, which means the property is read as a whole
        // rather than one element.
        val propertyArrayIndex: Int? = parser.getInteger("propertyArrayIndex").orElse(null)

        // Only an index that was given is range-checked; zero is allowed.
        propertyArrayIndex?.let {
            if (it < 0) throw Py.ValueError("propertyArrayIndex cannot be negative: $it")
        }

        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")

        // The non-null assertion turns a null result from the read block into a Kotlin
        // NullPointerException instead of returning None to the script.
        return runBlocking(
            block = BacnetScriptingFunctionsReadRawClosure2(
                objectType,
                objectId,
                bacnetDevice,
                propertyId,
                propertyArrayIndex
            )
        )!!
    }

    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    @KeywordArgs(
        names = ["deviceName", "objectTypes", "objectIds", "propertyIds", "propertyArrayIndices"],
        types = [
            String::class,
            Array<ObjectType>::class,
            Array<Int>::class,
            Array<PropertyIdentifier>::class,
            Array<Int>::class
        ],
    )
    /**
     * Reads several properties in one request. The n-th entries of objectTypes, objectIds,
     * propertyIds and propertyArrayIndices together describe the n-th read.
     */
    fun readRawMultiple(pyArgs: Array<PyObject>, keywords: Array<String>): List<Encodable> {
        val parser = PyArgParser.parseArgs(pyArgs, keywords, javaClass, "readRawMultiple")

        val deviceName: String = parser.requireString("deviceName")
        val objectTypes: List<ObjectType> = parser.requireList("objectTypes", ObjectType::class.java)
        // filterIsInstance drops any element that is not an Int. A stray entry therefore shortens
        // this list, and the length check below then rejects the call.
        val objectIds: List<Int> = parser.requireList("objectIds", Int::class.javaObjectType).filterIsInstance<Int>()
        val propertyIds: List<PropertyIdentifier> = parser.requireList("propertyIds", PropertyIdentifier::class.java)
        // When propertyArrayIndices is omitted, it defaults to one null per object type, so every
        // read targets the whole property. With three object types, the default is [null, null,
        // null].
        val propertyArrayIndices: List<Int?> = parser.getAsList("propertyArrayIndices", Int::class.javaObjectType)
            .orElse(MutableList(objectTypes.size) { null })
            .filter { it == null || it is Int }

        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")

        // objectTypes sets the reference length that every other list is compared against.
        val length = objectTypes.size

        // The predicate built from length must accept every one of the other lists. Otherwise the
        // call fails before any device traffic.
        if (!listOf(objectIds, propertyIds, propertyArrayIndices).stream()
                .allMatch(BacnetScriptingFunctionsReadRawMultipleClosure(length))
        ) {
            throw Py.ValueError("list parameters are not the same length")
        }

        // index is the list position, reported in the error message so a script can find the bad
        // entry; i is the array index at that position.
        propertyArrayIndices.forEachIndexed { index, i ->
            i?.let {
                if (i < 0) throw Py.ValueError("propertyArrayIndex cannot be negative: $i (index: $index)")
            }
        }

        // One ObjectPropertyReference per entry of the parallel lists
        val objectPropertyReferenceList: MutableList<ObjectPropertyReference> = mutableListOf()
        for (i in 0 until length) {
            val objectId = ObjectIdentifier(objectTypes[i], objectIds[i])
            val propertyId = propertyIds[i]
            // A null index stays null, so that reference covers the whole property.
            val propertyArrayIndex = propertyArrayIndices[i]?.let { UnsignedInteger(it) }
            objectPropertyReferenceList.add(
                ObjectPropertyReference(
                    objectId,
                    propertyId,
                    propertyArrayIndex
                )
            )
        }

        // The returned list comes straight from the read block for the built references.
        return runBlocking(
            block = BacnetScriptingFunctionsReadRawMultipleClosure3(
                bacnetDevice,
                objectPropertyReferenceList
            )
        )
    }

    /**
     * value is typed Any so that scripts can pass either a bacnet4j Encodable or a plain Python
     * value.
     */
    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    @KeywordArgs(
        names = ["deviceName", "objectType", "objectId", "propertyId", "value", "priority", "propertyArrayIndex"],
        types = [
            String::class,
            ObjectType::class,
            Int::class,
            PropertyIdentifier::class,
            Any::class,
            Int::class,
            Int::class
        ],
    )
    /**
     * Writes one property. priority defaults to 8 and propertyArrayIndex to none when omitted.
     */
    fun writeRaw(pyArgs: Array<PyObject>, keywords: Array<String>) {
        val parser = PyArgParser.parseArgs(pyArgs, keywords, javaClass, "writeRaw")

        val deviceName: String = parser.requireString("deviceName")
        val objectType: ObjectType = parser.requireTyped("objectType", ObjectType::class.java)
        val objectId: Int = parser.requireInteger("objectId")
        val propertyId: PropertyIdentifier = parser.requireTyped("propertyId", PropertyIdentifier::class.java)
        // Python None becomes a bacnet4j Null. Any other object goes through
        // TypeUtilities.pyToJava, and a null conversion result fails on the non-null assertion.
        val value: Any = parser.requirePyObject("value").let {
            if (it is PyNone) Null() else TypeUtilities.pyToJava(it)!!
        }
        val priority: Int = parser.getInteger("priority").orElse(8)
        val propertyArrayIndex: Int? = parser.getInteger("propertyArrayIndex").orElse(null)

        // The priority check follows argument parsing but precedes the device lookup and value
        // coercion.
        if (priority !in 1..16) throw Py.ValueError("priority not in range [1..16]: $priority")

        propertyArrayIndex?.let {
            if (propertyArrayIndex < 0) throw Py.ValueError("propertyArrayIndex cannot be negative: $propertyArrayIndex")
        }

        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")

        // An Encodable is written as given, with no type check against the property. Any other
        // value is coerced using the property's declared type.
        val coercedValue = when(value) {
            is Encodable -> value
            else -> {
                // The lookup needs both the object type and the property. A pair unknown to
                // ObjectProperties cannot be coerced and raises TypeError.
                val pdef = ObjectProperties.getObjectPropertyTypeDefinition(objectType, propertyId)
                    ?: throw Py.TypeError("unable to coerce value to Encodable for unknown object type or unknown property identifier")

                val isList = pdef.propertyTypeDefinition.isList
                val isArray = pdef.propertyTypeDefinition.isArray

                // An index is rejected for list properties and for properties that are not arrays.
                // So it is only accepted on array properties, and the message names which of the
                // two cases applied.
                if ((isList && propertyArrayIndex != null) || (!isArray && propertyArrayIndex != null)) {
                    throw Py.TypeError("propertyArrayIndex was specified but $propertyId is ${
                        if (isList) {
                            "a list"
                        } else {
                            "not an array"
                        }
                    }: $propertyArrayIndex")
                }

                val clazz = when {
                    // Array index 0 addresses the array length, which is an UnsignedInteger
                    propertyArrayIndex == 0 -> UnsignedInteger::class.java
                    else -> pdef.propertyTypeDefinition.clazz
                }
                // The third argument is true when the whole list, or the whole array without an
                // index, is written. For an array property, index null passes true, while index 3
                // passes false with the element class.
                coerceToEncodable(value, clazz, isList || (isArray && propertyArrayIndex == null))
            }
        }

        // The coerced value and the checked priority and index go to WriteRawTask, and the script
        // blocks until it finishes.
        runBlocking(
            block = WriteRawTask(
                objectType,
                objectId,
                bacnetDevice,
                propertyArrayIndex,
                propertyId,
                coercedValue,
                priority
            )
        )
    }

    @JythonElement(docBundlePrefix = "BacnetScriptingFunctions")
    @KeywordArgs(
        names = ["deviceName", "objectTypes", "objectIds", "propertyIds", "values", "priorities", "propertyArrayIndices"],
        types = [
            String::class,
            Array<ObjectType>::class,
            Array<Int>::class,
            Array<PropertyIdentifier>::class,
            Array<Any>::class,
            Array<Int>::class,
            Array<Int>::class
        ],
    )
    /**
     * Batch form of writeRaw over parallel lists. Each entry carries its own value, priority and
     * optional array index.
     */
    fun writeRawMultiple(pyArgs: Array<PyObject>, keywords: Array<String>) {
        val parser = PyArgParser.parseArgs(pyArgs, keywords, javaClass, "writeRawMultiple")
        val deviceName: String = parser.requireString("deviceName")
        val objectTypes: List<ObjectType> = parser.requireList("objectTypes", ObjectType::class.java)
        val objectIds: List<Int> = parser.requireList("objectIds", Int::class.javaObjectType).filterIsInstance<Int>()
        val propertyIds: List<PropertyIdentifier> = parser.requireList("propertyIds", PropertyIdentifier::class.java)
        // None entries become bacnet4j Null. Other entries are kept as the parser returned them,
        // so Encodable instances pass through to the per-entry coercion below.
        val values: List<Any> = parser.requireList("values").map { it ?: Null() }
        // An omitted priorities list becomes the default 8 for every entry. A given list drops
        // non-Int elements, which the length check then catches.
        val priorities: List<Int> = parser.getAsList("priorities", Int::class.javaObjectType).let {
            if (it.isPresent) it.get().filterIsInstance<Int>() else List(objectTypes.size) { 8 }
        }
        val propertyArrayIndices: List<Int?> = parser.getAsList("propertyArrayIndices", Int::class.javaObjectType).orElse(MutableList(objectTypes.size) { null }).filter { it == null || it is Int }

        val bacnetDevice = BacnetIpDevice.INSTANCES[deviceName] ?: throw Py.ValueError("device not found: $deviceName")

        val length = objectTypes.size

        // The length check runs before any per-entry validation, so a size mismatch is reported
        // ahead of a bad priority or index.
        if (!listOf(objectIds, propertyIds, propertyArrayIndices, values, priorities, propertyArrayIndices).stream()
                .allMatch(BacnetScriptingFunctionsWriteRawMultipleClosure(length))
        ) {
            throw Py.ValueError("list parameters are not the same length")
        }

        // mutableMapOf keeps insertion order, so objects, and the property values under each
        // object, keep the order in which they appeared in the input lists.
        val propertyValuesMap: MutableMap<ObjectIdentifier, MutableList<PropertyValue>> = mutableMapOf()

        // Validation and coercion happen entry by entry while the map is built. The first bad
        // entry throws, and nothing is written.
        for (i in 0 until length) {
            val priority = priorities[i]
            if (priority !in 1..16) throw Py.ValueError("priorities not in range [1..16]: $priority (index $i)")

            val propertyArrayIndex = propertyArrayIndices[i]
            propertyArrayIndex?.let {
                if (propertyArrayIndex < 0) throw Py.ValueError("propertyArrayIndices cannot be negative: $propertyArrayIndex (index $i)")
            }

            // Coercion follows the same rules as writeRaw, applied to entry i with its own object
            // type, property and index.
            val coercedValue = when(val value = values[i]) {
                is Encodable -> value
                else -> {
                    val pdef = ObjectProperties.getObjectPropertyTypeDefinition(objectTypes[i], propertyIds[i])
                        ?: throw Py.TypeError("unable to coerce values to Encodable for unknown object type or unknown property identifier (index $i)")

                    val isList = pdef.propertyTypeDefinition.isList
                    val isArray = pdef.propertyTypeDefinition.isArray

                    if ((isList && propertyArrayIndices[i] != null) || (!isArray && propertyArrayIndices[i] != null)) {
                        throw Py.TypeError("propertyArrayIndices was specified but ${propertyIds[i]} is ${
                            if (isList) {
                                "a list"
                            } else {
                                "not an array"
                            }
                        }: ${propertyArrayIndices[i]} (index: $i)")
                    }

                    val clazz = when {
                        // Array index 0 addresses the array length, which is an UnsignedInteger
                        propertyArrayIndices[i] == 0 -> UnsignedInteger::class.java
                        else -> pdef.propertyTypeDefinition.clazz
                    }

                    coerceToEncodable(value, clazz, isList || (isArray && propertyArrayIndices[i] == null))
                }
            }

            val propertyId = propertyIds[i]
            // The index is wrapped only when present. A null leaves the PropertyValue without an
            // array index.
            val unsignedArrayIndex = propertyArrayIndices[i]?.let { UnsignedInteger(it) }
            val value = coercedValue
            // Each PropertyValue carries its own priority, so entries for the same object can be
            // written at different priority levels.
            val writePriority = UnsignedInteger(priorities[i])

            val propertyValue = PropertyValue(
                propertyId,
                unsignedArrayIndex,
                value,
                writePriority
            )

            val objectId = ObjectIdentifier(objectTypes[i], objectIds[i])
            // Entries that share an object type and id are appended to one list, so that object
            // receives all its property values together. For example, two writes to the same
            // analog value with different properties end up under one key.
            if (objectId in propertyValuesMap) {
                propertyValuesMap[objectId]!!.add(propertyValue)
            } else {
                propertyValuesMap[objectId] = mutableListOf(propertyValue)
            }
        }

        // One blocking call hands the whole grouped map to the write block.
        runBlocking(block = BacnetScriptingFunctionsWriteRawMultipleClosure5(bacnetDevice, propertyValuesMap))
    }
}
