package com.garvozo.ignition.drivers.omron.fins.address

sealed class FinsAddress {

    abstract val area: Area
    abstract val address: UShort
    abstract val dataType: FinsDataType

    /**
     * toString values are the area prefixes written into parseable address strings, so changing
     * one changes the text format.
     */
    sealed class Area {
        object CIO : Area() { override fun toString(): String = "CIO" }
        object WR : Area() { override fun toString(): String = "WR" }
        object HR : Area() { override fun toString(): String = "HR" }
        object AR : Area() { override fun toString(): String = "AR" }
        object DM : Area() { override fun toString(): String = "DM" }
        object TIM : Area() { override fun toString(): String = "TIM" }
        object CNT : Area() { override fun toString(): String = "CNT" }
        object IR : Area() { override fun toString(): String = "IR" }
        object DR : Area() { override fun toString(): String = "DR" }
        /**
         * A null bank prints as "EM"; a bank prints in hex with at least two digits, so bank 3
         * gives "E03" and bank 12 gives "E0C".
         */
        data class EM(val bank: UInt? = null) : Area() {
            override fun toString(): String =
                "E${bank?.toString(16)?.uppercase()?.padStart(2, '0') ?: "M"}"
        }
    }

}
