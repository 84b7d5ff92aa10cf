/*
 * Compares and hashes GeneralPath objects by winding rule and the exact segment sequence. Both
 * methods walk the untransformed path iterators, and only the coordinates each segment type
 * actually fills are used. Floats are compared and hashed through their bit patterns, so the two
 * methods agree on which coordinates match.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class GeneralPathEqualityDelegate implements EqualityDelegate<GeneralPath> {

    @Override
    public boolean eq(GeneralPath foo, GeneralPath bar) {
        // Boxed so equals can be used; bar's int rule is autoboxed for the comparison.
        Integer fooWinding = foo.getWindingRule();
        if (!fooWinding.equals(bar.getWindingRule()))
            return false;


        // A null transform yields the path's own untransformed coordinates.
        PathIterator fooIter = foo.getPathIterator(null);
        PathIterator barIter = bar.getPathIterator(null);

        // Six floats is the most any segment writes, which is what a cubic segment needs.
        final float[] fooCoords = new float[6];
        final float[] barCoords = new float[6];
        while (!fooIter.isDone()) {
            // bar has fewer segments than foo.
            if (barIter.isDone())
                return false;

            int fooType = fooIter.currentSegment(fooCoords);
            int barType = barIter.currentSegment(barCoords);

            if (fooType != barType)
                return false;

            // SEG_CLOSE writes no coordinates and matches no case, so only its type is compared.
            switch (fooType) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    // Only the first len entries are checked because the arrays keep stale values
                    // from earlier, longer segments.
                    if (!areEqual(fooCoords, barCoords, 2))
                        return false;
                    break;

                case PathIterator.SEG_QUADTO:
                    if (!areEqual(fooCoords, barCoords, 4))
                        return false;
                    break;

                case PathIterator.SEG_CUBICTO:
                    if (!areEqual(fooCoords, barCoords, 6))
                        return false;
                    break;
            }


            fooIter.next();
            barIter.next();
        }
        // foo is exhausted; the paths match only if bar is too, so a longer bar fails here.
        return barIter.isDone();

    }

    private boolean areEqual(float[] first, float[] second, int len) {
        for (int i = 0; i < len; i++) {
            // Bit comparison makes NaN equal to NaN and tells 0.0f from -0.0f.
            if (Float.floatToIntBits(first[i]) != Float.floatToIntBits(second[i]))
                return false;
        }
        return true;
    }

    @Override
    public int hash(GeneralPath path) {
        final int prime = 31;
        int result = 1;
        // With no segments the hash is 31 + windingRule.
        result = prime * result + path.getWindingRule();
        PathIterator iter = path.getPathIterator(null);
        float[] coords = new float[6];

        while (!iter.isDone()) {
            final int type = iter.currentSegment(coords);
            // The type is mixed in before any coordinates, so close segments still change the
            // hash.
            result = prime * result + type;

            // Takes the same coordinate counts per type as eq, so paths that eq accepts hash
            // equally.
            switch (type) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    result = prime * result + Float.floatToIntBits(coords[0]);
                    result = prime * result + Float.floatToIntBits(coords[1]);
                    break;

                case PathIterator.SEG_QUADTO:
                    result = prime * result + Float.floatToIntBits(coords[0]);
                    result = prime * result + Float.floatToIntBits(coords[1]);
                    result = prime * result + Float.floatToIntBits(coords[2]);
                    result = prime * result + Float.floatToIntBits(coords[3]);
                    break;

                case PathIterator.SEG_CUBICTO:
                    result = prime * result + Float.floatToIntBits(coords[0]);
                    result = prime * result + Float.floatToIntBits(coords[1]);
                    result = prime * result + Float.floatToIntBits(coords[2]);
                    result = prime * result + Float.floatToIntBits(coords[3]);
                    result = prime * result + Float.floatToIntBits(coords[4]);
                    result = prime * result + Float.floatToIntBits(coords[5]);
                    break;
            }

            iter.next();
        }
        return result;
    }
}
