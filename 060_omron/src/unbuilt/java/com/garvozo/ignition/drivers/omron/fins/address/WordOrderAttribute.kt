package com.garvozo.ignition.drivers.omron.fins.address

/**
 * Word order attribute for multi-word types, where each word is 16 bits.
 */
object WordOrderAttribute : Attribute<WordOrderAttribute.WordOrder> {
    enum class WordOrder {
        LOW_HIGH, HIGH_LOW
    }

    /**
     * Multi-word values read low word first unless the attribute is set otherwise.
     */
    private val defaultOrder = WordOrder.LOW_HIGH
    override val default get() = defaultOrder
}
