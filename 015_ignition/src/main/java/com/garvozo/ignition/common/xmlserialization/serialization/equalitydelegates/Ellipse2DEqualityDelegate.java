/*
 * Compares and hashes ellipses by x, y, width and height, read through the double getters so the
 * Float and Double variants share one delegate.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

import java.awt.geom.Ellipse2D;

public class Ellipse2DEqualityDelegate implements EqualityDelegate<Ellipse2D> {
    @Override
    public boolean eq(Ellipse2D foo, Ellipse2D bar) {
        if (bar == foo)
            return true;

        return foo.getX() == bar.getX() &&
                foo.getY() == bar.getY() &&
                foo.getWidth() == bar.getWidth() &&
                foo.getHeight() == bar.getHeight();
    }

    @Override
    public int hash(Ellipse2D foo) {
        // Each field's bit pattern gets its own multiplier so swapped values such as x and y give
        // different sums; long overflow simply wraps.
        long bits =  Double.doubleToLongBits(foo.getX());
        bits += Double.doubleToLongBits(foo.getY()) * 37;
        bits += Double.doubleToLongBits(foo.getWidth()) * 43;
        bits += Double.doubleToLongBits(foo.getHeight()) * 47;
        // Folds the 64-bit sum into an int by XORing its high and low halves.
        return (((int)bits) ^ ((int)(bits >> 32)));
    }

}
