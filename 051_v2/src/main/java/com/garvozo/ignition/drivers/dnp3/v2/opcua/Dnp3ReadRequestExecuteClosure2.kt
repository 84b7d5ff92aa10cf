package com.garvozo.ignition.drivers.dnp3.v2.opcua

internal class Dnp3ReadRequestExecuteClosure2(private val e: Exception) : () -> Any? {
    /**
     * Builds the read failure message from the exception message.
     */
    override fun invoke(): Any? = "Read failed: ${e.message}"
}
