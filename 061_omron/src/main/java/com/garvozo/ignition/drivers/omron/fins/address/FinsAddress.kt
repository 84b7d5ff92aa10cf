package com.garvozo.ignition.drivers.omron.fins.address

/**
 * Base class for addresses into the memory areas of an Omron FINS device.
 */
sealed class FinsAddress {
    /**
     * Every address names the memory area, the starting word offset within it and the type stored
     * there.
     */
    abstract val area: Area
    abstract val address: UShort
    abstract val dataType: FinsDataType

    sealed class Area {
        object CIO : Area() {
            override fun toString(): String = "CIO"
        }

        object WR : Area() {
            override fun toString(): String = "WR"
        }

        object HR : Area() {
            override fun toString(): String = "HR"
        }

        object AR : Area() {
            override fun toString(): String = "AR"
        }

        object DM : Area() {
            override fun toString(): String = "DM"
        }

        object TIM : Area() {
            override fun toString(): String = "TIM"
        }

        object CNT : Area() {
            override fun toString(): String = "CNT"
        }

        object IR : Area() {
            override fun toString(): String = "IR"
        }

        object DR : Area() {
            override fun toString(): String = "DR"
        }

        // a null bank is rendered as "EM"
        data class EM(val bank: UInt? = null) : Area() {
            /**
             * Banks are in hex, zero-padded to two digits, so bank 3 renders as "E03" and bank 10
             * as "E0A"; without a bank the area renders as "EM".
             */
            override fun toString(): String = "E${bank?.toString(16)?.uppercase()?.padStart(2, '0') ?: "M"}"
        }
    }
}
