package com.garvozo.ignition.designer.ext

import java.awt.Dimension

/**
 * Width comes first, so 200.x(30) is a Dimension 200 wide and 30 high.
 */
infix fun Int.x(height: Int) = Dimension(this, height)

/**
 * Scales both sides by [factor], rounding down: (1024 x 768) * 1.25 is 1280 x 960.
 */
operator fun Dimension.times(factor: Double) = Dimension((width * factor).toInt(), (height * factor).toInt())

/**
 * The function form of [Int.x]: x(200, 30) is a Dimension 200 wide and 30 high.
 */
@JvmName("dimension")
fun x(width: Int, height: Int) = Dimension(width, height)
