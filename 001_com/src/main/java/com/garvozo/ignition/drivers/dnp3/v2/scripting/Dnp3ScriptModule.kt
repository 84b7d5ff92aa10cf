/*
 * Gives scripts a set of blocking calls that send DNP3 requests to a named device. Each function
 * looks the device up by name in Dnp3ModuleHook.INSTANCES, turns plain integer arguments into the
 * library's enum types, and runs the device's suspending request inside runBlocking. A failed
 * Result is passed through unwrap and rethrown. No state is kept between calls, so the functions
 * can be used in any order, and each returns nothing on success. The companion object registers a
 * localization bundle whose key matches every docBundlePrefix value.
 */
package com.garvozo.ignition.drivers.dnp3.v2.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.hints.JythonElement
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.SystemLibrary
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3ModuleHook
import com.garvozo.ignition.drivers.dnp3.v2.util.unwrap

import io.stepfunc.dnp3.Classes
import io.stepfunc.dnp3.OpType
import io.stepfunc.dnp3.TripCloseCode
import io.stepfunc.dnp3.Variation

import kotlinx.coroutines.runBlocking

@SystemLibrary(mountPath = "system.dnp")
class Dnp3ScriptModule {

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun demandPoll(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("classList") classList: List<Int>,
    ) {
        // The name must match a key exactly. A missing entry fails here, before any argument is
        // converted or any request is sent; every function in this class starts with this same
        // lookup.
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // Only class numbers 0 to 3 survive, and repeats collapse. For example, [1, 1, 5] becomes
        // {1}.
        val classSet = classList
            .filter { it in 0..3 }
            .toSet()
        // If nothing valid remains, such as an empty list or [7], no poll is sent and no error is
        // raised.
        if (classSet.isEmpty()) return

        // Each constructor position is true only when that class number was given. For example,
        // {1} gives false, true, false, false.
        val userClasses = Classes(
            classSet.contains(0),
            classSet.contains(1),
            classSet.contains(2),
            classSet.contains(3),
        )

        // runBlocking holds the calling script thread until the poll finishes. A failed Result is
        // rethrown after unwrap, while success falls through as Unit.
        runBlocking { device.demandPollResult(userClasses) }
            .getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun directOperateAnalog(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("variation") variation: Int,
        @ScriptArg("index") index: Int,
        @ScriptArg("value") value: Number,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // toAnalogVariation runs inside the lambda, so a bad variation throws out of runBlocking
        // directly instead of through getOrElse. value is forwarded as a Number with no conversion
        // here.
        runBlocking { device.directOperateAnalogResult(variation.toAnalogVariation(), index, value) }
            .getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun directOperateBinary(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("index") index: Int,
        @ScriptArg("tcc") tcc: Int,
        @ScriptArg("opType") opType: Int,
        @ScriptArg("count") count: Int,
        @ScriptArg("onTime") onTime: Int,
        @ScriptArg("offTime") offTime: Int,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // tcc and opType are converted in argument order before the request. For example, tcc 2
        // with opType 1 sends TRIP with PULSE_ON. count, onTime and offTime are forwarded
        // unchecked.
        runBlocking {
            device.directOperateBinaryResult(
                index,
                tcc.toTcc(),
                opType.toOpType(),
                count,
                onTime,
                offTime,
            )
        }.getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun selectOperateAnalog(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("variation") variation: Int,
        @ScriptArg("index") index: Int,
        @ScriptArg("value") value: Number,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // Uses the same variation mapping and failure path as directOperateAnalog, but calls the
        // device's select-then-operate request.
        runBlocking { device.selectOperateAnalogResult(variation.toAnalogVariation(), index, value) }
            .getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun selectOperateBinary(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("index") index: Int,
        @ScriptArg("tcc") tcc: Int,
        @ScriptArg("opType") opType: Int,
        @ScriptArg("count") count: Int,
        @ScriptArg("onTime") onTime: Int,
        @ScriptArg("offTime") offTime: Int,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        runBlocking {
            device.selectOperateBinaryResult(
                index,
                tcc.toTcc(),
                opType.toOpType(),
                count,
                onTime,
                offTime,
            )
        }.getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun freezeAnalogs(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("indexes") indexes: List<Int>,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // The index list is handed over as given. Unlike the class list in demandPoll, empty or
        // repeated entries are not filtered here.
        runBlocking { device.freezeAnalogsResult(indexes) }.getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun freezeAtTimeAnalogs(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("absoluteTime") absoluteTime: Long,
        @ScriptArg("intervalTime") intervalTime: Long,
        @ScriptArg("indexes") indexes: List<Int>,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // absoluteTime and intervalTime are forwarded as Long values with no range check or unit
        // conversion in this class.
        runBlocking { device.freezeAtTimeAnalogsResult(absoluteTime, intervalTime, indexes) }
            .getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun freezeClearAnalogs(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("indexes") indexes: List<Int>,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        runBlocking { device.freezeClearAnalogsResult(indexes) }.getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun freezeCounters(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("indexes") indexes: List<Int>,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        runBlocking { device.freezeCountersResult(indexes) }.getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun freezeAtTimeCounters(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("absoluteTime") absoluteTime: Long,
        @ScriptArg("intervalTime") intervalTime: Long,
        @ScriptArg("indexes") indexes: List<Int>,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        runBlocking { device.freezeAtTimeCountersResult(absoluteTime, intervalTime, indexes) }
            .getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun freezeClearCounters(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("indexes") indexes: List<Int>,
    ) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        runBlocking { device.freezeClearCountersResult(indexes) }.getOrElse { throw it.unwrap() }
    }

    @JythonElement(docBundlePrefix = "Dnp3ScriptModule")
    fun synchronizeTime(@ScriptArg("deviceName") deviceName: String) {
        val device = Dnp3ModuleHook.INSTANCES[deviceName] ?: throw IllegalArgumentException("unknown device: $deviceName")
        // runCatching also catches exceptions thrown by the call itself, not only a failed Result,
        // so both kinds pass through unwrap before being rethrown.
        runCatching { runBlocking { device.synchronizeTimeResult() }.getOrThrow() }
            .getOrElse { throw it.unwrap() }
    }

    /**
     * Maps 1 to 4 onto group 41 variations 1 to 4. For example, 3 gives GROUP41_VAR3, and any
     * other number throws IllegalArgumentException.
     */
    internal fun Int.toAnalogVariation(): Variation = when (this) {
        1 -> Variation.GROUP41_VAR1
        2 -> Variation.GROUP41_VAR2
        3 -> Variation.GROUP41_VAR3
        4 -> Variation.GROUP41_VAR4
        else -> throw IllegalArgumentException("variation: $this")
    }

    /**
     * Maps 0, 1 and 2 to NUL, CLOSE and TRIP. Any other number throws IllegalArgumentException,
     * naming the rejected value.
     */
    internal fun Int.toTcc(): TripCloseCode = when (this) {
        0 -> TripCloseCode.NUL
        1 -> TripCloseCode.CLOSE
        2 -> TripCloseCode.TRIP
        else -> throw IllegalArgumentException("tcc: $this")
    }

    /**
     * Maps 0 to 4 to NUL, PULSE_ON, PULSE_OFF, LATCH_ON and LATCH_OFF. Any other number throws
     * IllegalArgumentException.
     */
    internal fun Int.toOpType(): OpType = when (this) {
        0 -> OpType.NUL
        1 -> OpType.PULSE_ON
        2 -> OpType.PULSE_OFF
        3 -> OpType.LATCH_ON
        4 -> OpType.LATCH_OFF
        else -> throw IllegalArgumentException("opType: $this")
    }

    companion object {
        // Registers this class's localization bundle with BundleUtil.
        init {
            // This runs once, when the class is first initialized. The key is the simple name
            // Dnp3ScriptModule, and the resource path is the fully qualified name with dots turned
            // into slashes, so com.garvozo.ignition.drivers.dnp3.v2.scripting.Dnp3ScriptModule
            // becomes com/garvozo/ignition/drivers/dnp3/v2/scripting/Dnp3ScriptModule.
            BundleUtil.get().addBundle(
                Dnp3ScriptModule::class.java.simpleName,
                Dnp3ScriptModule::class.java.classLoader,
                Dnp3ScriptModule::class.java.name.replace('.', '/'),
            )
        }
    }
}
