/*
 * Routes log messages from the DNP3 library into SLF4J through one shared logger.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import io.stepfunc.dnp3.LogLevel
import io.stepfunc.dnp3.Logger
import org.slf4j.LoggerFactory

internal object Dnp3StackLogger : Logger {

    private val LOGGER = LoggerFactory.getLogger(javaClass)

    override fun onMessage(level: LogLevel, message: String) {
        when (level) {
            LogLevel.ERROR -> LOGGER.error(message)
            // WARN and INFO from the stack are lowered to debug, so only ERROR shows above debug
            // level.
            LogLevel.WARN -> LOGGER.debug(message)
            LogLevel.INFO -> LOGGER.debug(message)
            LogLevel.DEBUG -> LOGGER.debug(message)
            LogLevel.TRACE -> LOGGER.trace(message)
        }
    }
}
