/*
 * Compares and hashes rounded rectangles by x, y, width, height, arc width and arc height, all
 * read through the double getters.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

import java.awt.geom.RoundRectangle2D;

public class RoundRectangle2DEqualityDelegate implements EqualityDelegate<RoundRectangle2D> {
    @Override
    public boolean eq(RoundRectangle2D foo, RoundRectangle2D bar) {
        if (bar == foo)
            return true;

        // All six values must match under double ==.
        return foo.getX() == bar.getX() &&
                foo.getY() == bar.getY() &&
                foo.getWidth() == bar.getWidth() &&
                foo.getHeight() == bar.getHeight() &&
                foo.getArcWidth() == bar.getArcWidth() &&
                foo.getArcHeight() == bar.getArcHeight();
    }

    @Override
    public int hash(RoundRectangle2D foo) {
        long bits =  Double.doubleToLongBits(foo.getX());
        bits += Double.doubleToLongBits(foo.getY()) * 37;
        bits += Double.doubleToLongBits(foo.getWidth()) * 43;
        bits += Double.doubleToLongBits(foo.getHeight()) * 47;
        // The arc values get their own multipliers, 53 and 59, after the 37, 43 and 47 used for
        // the frame.
        bits += Double.doubleToLongBits(foo.getArcWidth()) * 53;
        bits += Double.doubleToLongBits(foo.getArcHeight()) * 59;
        // XORs the high and low 32 bits of the wrapped long sum into the int result.
        return (((int)bits) ^ ((int)(bits >> 32)));
    }

}
