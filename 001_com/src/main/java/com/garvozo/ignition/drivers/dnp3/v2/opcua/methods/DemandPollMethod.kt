/*
 * Handles calls to an OPC UA method node by requesting a DNP3 demand poll from the device. The
 * single Byte input is a bitmask that is translated into a Classes selection. invoke blocks until
 * the poll finishes, returns no outputs on success and raises a UaException otherwise.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua.methods

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.scripting.demandPoll
import io.stepfunc.dnp3.Classes
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.server.methods.AbstractMethodInvocationHandler
import org.eclipse.milo.opcua.sdk.server.nodes.UaMethodNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.structured.Argument

class DemandPollMethod(node: UaMethodNode, private val device: Dnp3Device) :
    AbstractMethodInvocationHandler(node) {

    companion object {
        /**
         * A value rank of -1 makes the argument a scalar byte, not an array.
         */
        val CLASSES =
            Argument(
                "classes",
                NodeIds.Byte,
                -1,
                null,
                LocalizedText.english(
                    "Data to request in the demand poll." +
                        " Bit 0 = Static Data," +
                        " Bit 1 = Class 1," +
                        " Bit 2 = Class 2," +
                        " Bit 3 = Class 3.",
                ),
            )
    }

    override fun invoke(
        invocationContext: AbstractMethodInvocationHandler.InvocationContext,
        inputValues: Array<Variant>,
    ): Array<Variant> {
        // A missing value or one of another type becomes 0, so it is rejected like an explicit
        // zero.
        val bitfield = (inputValues[0].value as? UByte)?.toInt() ?: 0

        if (bitfield == 0) {
            throw UaException(StatusCodes.Bad_InvalidArgument)
        }

        // Each low bit selects one flag: 0x05 selects static data and Class 2 only. Bits above bit
        // 3 are ignored.
        val classes =
            Classes(
                bitfield and 0x01 == 0x01, // bit 0
                bitfield and 0x02 == 0x02, // bit 1
                bitfield and 0x04 == 0x04, // bit 2
                bitfield and 0x08 == 0x08, // bit 3
            )

        // runBlocking holds the server's invocation thread until demandPoll completes.
        val result = runBlocking { demandPoll(device, classes) }

        if (result.isSuccess) {
            return arrayOf()
        }

        // The failure's exception is attached as the cause, so callers see Bad_UnexpectedError
        // along with the underlying error.
        throw UaException(StatusCodes.Bad_UnexpectedError, result.exceptionOrNull())
    }

    override fun getInputArguments(): Array<Argument> {
        return arrayOf(CLASSES)
    }

    override fun getOutputArguments(): Array<Argument> {
        return arrayOf()
    }
}
