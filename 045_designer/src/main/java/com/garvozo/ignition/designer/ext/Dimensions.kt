package com.garvozo.ignition.designer.ext

import java.awt.Dimension

/**
 * Width comes first, so 200.x(30) is a Dimension 200 wide and 30 high.
 */
fun Int.x(height: Int) = Dimension(this, height)
