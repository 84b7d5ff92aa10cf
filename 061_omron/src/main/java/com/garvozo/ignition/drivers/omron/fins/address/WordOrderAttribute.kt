/*
 * Declares the word-order attribute for multi-word values, which defaults to LOW_HIGH.
 */
package com.garvozo.ignition.drivers.omron.fins.address

object WordOrderAttribute : Attribute<WordOrderAttribute.WordOrder> {

    enum class WordOrder { LOW_HIGH, HIGH_LOW }

    override fun getDefault(): WordOrder =
        WordOrder.LOW_HIGH
}
