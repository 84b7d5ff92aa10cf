/*
 * Turns a FINS end code into two readable texts, one for the main code and one for the sub code.
 * Two fixed tables do the work. MAIN maps main codes to texts. SUB holds one inner table per main
 * code, keyed by sub code. lookup first reads the main code, for its own text and to pick the
 * inner table, so a sub code is always read under its main code. Codes missing from the tables
 * give fallback texts instead of an error.
 */
package com.garvozo.omron.fins

/** Descriptions of the FINS end codes. */
object ErrorCodes {

    /**
     * Keyed by Int because lookup converts the UByte with toInt. A ResponseCode built by
     * ResponseCode.decode has its relay error flag masked off, so its main code is at most 0x7F.
     */
    private val MAIN = mapOf(
        0x00 to "Normal completion",
        0x01 to "Local node error",
        0x02 to "Destination node error",
        0x03 to "Controller error",
        0x04 to "Service unsupported",
        0x05 to "Routing table error",
        0x10 to "Command format error",
        0x11 to "Parameter error",
        0x20 to "Read not possible",
        0x21 to "Write not possible",
        0x22 to "Not executable in current mode",
        0x23 to "No such device",
        0x24 to "Cannot start/stop",
        0x25 to "Unit error",
        0x26 to "Command error",
        0x30 to "Access right error",
        0x40 to "Abort",
    )

    /**
     * The same sub code means different things under different main codes. For example, 0x02 is
     * "Token timeout" under 0x01 but "Unit missing" under 0x02. Some sub codes are left out of
     * their group, such as 0x05 under 0x11, and lookup reports them as unknown. Main code 0x00
     * lists only 0x01, so a normal completion 0x00/0x00 is not in this table.
     */
    private val SUB = mapOf(
        0x00 to mapOf(0x01 to "Service canceled"),
        0x01 to mapOf(
            0x01 to "Local node not in network",
            0x02 to "Token timeout",
            0x03 to "Retries failed",
            0x04 to "Too many send frames",
            0x05 to "Node address range error",
            0x06 to "Node address duplication",
        ),
        0x02 to mapOf(
            0x01 to "Destination node not in network",
            0x02 to "Unit missing",
            0x03 to "Third node missing",
            0x04 to "Destination node busy",
            0x05 to "Response timeout",
        ),
        0x03 to mapOf(
            0x01 to "Communications controller error",
            0x02 to "CPU Unit error",
            0x03 to "Controller error",
            0x04 to "Unit number error",
        ),
        0x04 to mapOf(0x01 to "Undefined command", 0x02 to "Not supported by model/version"),
        0x05 to mapOf(
            0x01 to "Destination address setting error",
            0x02 to "No routing tables",
            0x03 to "Routing table error",
            0x04 to "Too many relays",
        ),
        0x10 to mapOf(
            0x01 to "Command too long",
            0x02 to "Command too short",
            0x03 to "Elements/data don't match",
            0x04 to "Command format error",
            0x05 to "Header error",
        ),
        0x11 to mapOf(
            0x01 to "Area classification missing",
            0x02 to "Access size error",
            0x03 to "Address range error",
            0x04 to "Address range exceeded",
            0x06 to "Program missing",
            0x09 to "Relational error",
            0x0A to "Duplicate data access",
            0x0B to "Response too long",
            0x0C to "Parameter error",
        ),
        0x20 to mapOf(
            0x02 to "Protected",
            0x03 to "Table missing",
            0x04 to "Data missing",
            0x05 to "Program missing",
            0x06 to "File missing",
            0x07 to "Data mismatch",
        ),
        0x21 to mapOf(
            0x01 to "Read-only",
            0x02 to "Protected",
            0x03 to "Cannot register",
            0x05 to "Program missing",
            0x06 to "File missing",
            0x07 to "File name already exists",
            0x08 to "Cannot change",
        ),
        0x22 to mapOf(
            0x01 to "Not possible during execution",
            0x02 to "Not possible while running",
            0x03 to "Wrong PLC mode",
            0x04 to "Wrong PLC mode",
            0x05 to "Wrong PLC mode",
            0x06 to "Wrong PLC mode",
            0x07 to "Specified node not polling node",
            0x08 to "Step cannot be executed",
        ),
        0x23 to mapOf(0x01 to "File device missing", 0x02 to "Memory missing", 0x03 to "Clock missing"),
        0x24 to mapOf(0x01 to "Table missing"),
        0x25 to mapOf(
            0x02 to "Memory error",
            0x03 to "I/O setting error",
            0x04 to "Too many I/O points",
            0x05 to "CPU bus error",
            0x06 to "I/O duplication",
            0x07 to "I/O bus error",
            0x09 to "SYSMAC BUS/2 error",
            0x0A to "CPU Bus Unit error",
            0x0D to "SYSMAC BUS No. duplication",
            0x0F to "Memory error",
            0x10 to "SYSMAC BUS terminator missing",
        ),
        0x26 to mapOf(
            0x01 to "No protection",
            0x02 to "Incorrect password",
            0x04 to "Protected",
            0x05 to "Service already executing",
            0x06 to "Service stopped",
            0x07 to "No execution right",
            0x08 to "Settings not complete",
            0x09 to "Necessary items not set",
            0x0A to "Number already defined",
            0x0B to "Error will not clear",
        ),
        0x30 to mapOf(0x01 to "No access right"),
        0x40 to mapOf(0x01 to "Service aborted"),
    )

    /** The descriptions of the main code and of the sub code of [code]. */
    fun lookup(code: ResponseCode): Pair<String, String> {
        // toInt on a UByte gives 0..255 without sign extension, so the value matches the Int keys
        // of both tables.
        val main = code.mainCode.toInt()
        val sub = code.subCode.toInt()
        // Example: main code 0x50 is not in MAIN, so the text is "Unknown main code 0x50".
        val mainText = MAIN[main] ?: "Unknown main code 0x%02X".format(main)
        // The ?. covers a main code that has no inner table. On any miss, sub code 0 reads as "No
        // sub code" and any other sub code as unknown. Traced: 0x00/0x00 gives "Normal completion"
        // and "No sub code"; 0x01/0x07 gives "Local node error" and "Unknown sub code 0x07".
        val subText = SUB[main]?.get(sub)
            ?: if (sub == 0) "No sub code" else "Unknown sub code 0x%02X".format(sub)
        return mainText to subText
    }
}
