/*
 * Holds the settings for one DNP3 device in five sections and gives a default instance plus a
 * validation pass. The top-level validate calls each section's validate in turn. Each of these
 * adds field-keyed errors to the same shared builder instead of throwing, so one call reports
 * every problem. The duration check is an extension function in the companion, which lets the
 * nested sections call it unqualified.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.config.ValidationErrors
import io.stepfunc.dnp3.CommandMode
import io.stepfunc.dnp3.EventClasses
import java.time.Duration

data class Dnp3DeviceConfig(
  val connectivity: Connectivity,
  val dataAcquisition: DataAcquisition,
  val analogOperation: AnalogOperation,
  val binaryOperation: BinaryOperation,
  val advanced: Advanced,
) {

  /**
   * Advanced is left out because it holds only booleans and has no validate of its own.
   */
  fun validate(errors: ValidationErrors.Builder) {
    connectivity.validate(errors)
    dataAcquisition.validate(errors)
    analogOperation.validate(errors)
    binaryOperation.validate(errors)
  }

  companion object {
    /**
     * The zero read-after-operate delays in this default pass validation, because the duration
     * check rejects only negative values.
     */
    val DEFAULT = Dnp3DeviceConfig(
      connectivity = Connectivity(
        hostname = "",
        port = 20_000u,
        sourceAddress = 3u,
        destinationAddress = 4u,
        responseTimeout = Duration.ofSeconds(5),
        keepAliveTimeout = Duration.ofHours(1),
      ),
      dataAcquisition = DataAcquisition(
        integrityPollPeriod = Duration.ofHours(1),
        class1PollPeriod = Duration.ofSeconds(10),
        class2PollPeriod = Duration.ofSeconds(10),
        class3PollPeriod = Duration.ofSeconds(10),
        unsolicitedEventClasses = EventClasses.none(),
      ),
      analogOperation = AnalogOperation(
        commandMode = CommandMode.DIRECT_OPERATE,
        readAfterOperate = false,
        readAfterOperateDelay = Duration.ZERO,
      ),
      binaryOperation = BinaryOperation(
        commandMode = CommandMode.DIRECT_OPERATE,
        readAfterOperate = false,
        readAfterOperateDelay = Duration.ZERO,
        tcc = BinaryOperation.Companion.TCC.NUL,
        ot = BinaryOperation.Companion.OT.LATCH,
        count = 1u,
        onTime = 0u,
        offTime = 0u,
      ),
      advanced = Advanced(
        autoTimeSync = true,
        appLayerDebugLogging = false,
        physLayerDebugLogging = false,
        octetStringsAreStrings = false,
      ),
    )

    // Only negative durations are rejected; zero is accepted.
    fun Duration.verifyPositiveDuration(errors: ValidationErrors.Builder, fieldName: String) {
      // The first argument is the condition that must hold. For example, Duration.ofSeconds(-1)
      // has isNegative true, so false is passed and the check fails under fieldName.
      errors.checkField(!this.isNegative, fieldName, "must be a positive duration")
    }
  }

  data class Connectivity(
    val hostname: String,
    val port: UShort,
    val sourceAddress: UShort,
    val destinationAddress: UShort,
    val responseTimeout: Duration,
    val keepAliveTimeout: Duration,
  ) {
    /**
     * Port and both addresses are not checked here, because their UShort type already limits them
     * to 0..65535.
     */
    internal fun validate(errors: ValidationErrors.Builder) {
      errors.requireNotBlank("connectivity.hostname", hostname)
      responseTimeout.verifyPositiveDuration(errors, "connectivity.responseTimeout")
      keepAliveTimeout.verifyPositiveDuration(errors, "connectivity.keepAliveTimeout")
    }
  }

  data class DataAcquisition(
    val integrityPollPeriod: Duration,
    val class1PollPeriod: Duration,
    val class2PollPeriod: Duration,
    val class3PollPeriod: Duration,
    val unsolicitedEventClasses: EventClasses,
  ) {
    /**
     * unsolicitedEventClasses is not validated, and each poll period is checked only for being
     * non-negative.
     */
    internal fun validate(errors: ValidationErrors.Builder) {
      integrityPollPeriod.verifyPositiveDuration(errors, "dataAcquisition.integrityPollPeriod")
      class1PollPeriod.verifyPositiveDuration(errors, "dataAcquisition.class1PollPeriod")
      class2PollPeriod.verifyPositiveDuration(errors, "dataAcquisition.class2PollPeriod")
      class3PollPeriod.verifyPositiveDuration(errors, "dataAcquisition.class3PollPeriod")
    }
  }

  data class AnalogOperation(
    val commandMode: CommandMode,
    val readAfterOperate: Boolean,
    val readAfterOperateDelay: Duration,
  ) {
    internal fun validate(errors: ValidationErrors.Builder) {
      readAfterOperateDelay.verifyPositiveDuration(errors, "analogOperation.readAfterOperateDelay")
    }
  }

  data class BinaryOperation(
    val commandMode: CommandMode,
    val readAfterOperate: Boolean,
    val readAfterOperateDelay: Duration,
    val tcc: TCC,
    val ot: OT,
    val count: UByte,
    val onTime: UInt,
    val offTime: UInt,
  ) {
    /**
     * Only the delay is checked. count, onTime and offTime are unsigned, so they cannot be
     * negative, and count as a UByte is limited to 0..255.
     */
    internal fun validate(errors: ValidationErrors.Builder) {
      readAfterOperateDelay.verifyPositiveDuration(errors, "binaryOperation.readAfterOperateDelay")
    }

    /**
     * These enums are nested in the companion, so they are referenced as
     * BinaryOperation.Companion.TCC, as DEFAULT does.
     */
    companion object {
      enum class TCC {
        NUL,
        TRIP,
        CLOSE,
      }

      enum class OT {
        LATCH,
        PULSE,
      }
    }
  }

  /**
   * There is no validate here, so these flags are accepted as given.
   */
  data class Advanced(
    val autoTimeSync: Boolean,
    val appLayerDebugLogging: Boolean,
    val physLayerDebugLogging: Boolean,
    val octetStringsAreStrings: Boolean,
  )
}
