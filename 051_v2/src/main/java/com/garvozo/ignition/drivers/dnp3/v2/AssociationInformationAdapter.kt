/*
 * Gives each AssociationInformation callback an empty body, so a subclass overrides only the task
 * start, success, failure or unsolicited-response events it needs; the unused-parameter warning is
 * suppressed because these defaults ignore their arguments.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import io.stepfunc.dnp3.AssociationInformation
import io.stepfunc.dnp3.FunctionCode
import io.stepfunc.dnp3.TaskError
import io.stepfunc.dnp3.TaskType
import org.joou.UByte

@Suppress("UNUSED_PARAMETER")
abstract class AssociationInformationAdapter :
    AssociationInformation {
    override fun taskStart(
        taskType: TaskType,
        functionCode: FunctionCode,
        seq: UByte
    ) {
    }

    override fun taskSuccess(
        taskType: TaskType,
        functionCode: FunctionCode,
        seq: UByte
    ) {
    }

    override fun taskFail(taskType: TaskType, error: TaskError) {
    }

    override fun unsolicitedResponse(isDuplicate: Boolean, seq: UByte) {
    }
}
