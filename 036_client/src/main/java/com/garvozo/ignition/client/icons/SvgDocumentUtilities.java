/*
 * Recolors every fill and stroke painter found under a Batik graphics tree. setShapePainterColor
 * walks the composite node's children depth-first, recursing into nested composites. For each
 * shape node it hands that node's painter to checkShapeNodeForShapePainters, which opens composite
 * painters one level deep and passes each painter to setColor. Painters that are neither fill nor
 * stroke are left as they are.
 */
package com.garvozo.ignition.client.icons;

import java.awt.Color;

import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.CompositeShapePainter;
import org.apache.batik.gvt.FillShapePainter;
import org.apache.batik.gvt.ShapeNode;
import org.apache.batik.gvt.ShapePainter;
import org.apache.batik.gvt.StrokeShapePainter;

/**
 * Utilities for processing SVG objects.
 */
public class SvgDocumentUtilities {

    /**
     * Throwing here means that even a reflective call to the private constructor cannot produce an
     * instance.
     */
    private SvgDocumentUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * The tree is changed in place and nothing is returned, so the caller sees the new color the
     * next time the node tree is painted.
     */
    static void setShapePainterColor(CompositeGraphicsNode node, Color color) {
        for (Object child : node.getChildren()) {
            if (child instanceof ShapeNode) {
                ShapeNode shapeNode = (ShapeNode) child;

                checkShapeNodeForShapePainters(shapeNode, color);
            }

            if (child instanceof CompositeGraphicsNode) {
                CompositeGraphicsNode compositeGraphicsNode = (CompositeGraphicsNode) child;

                setShapePainterColor(compositeGraphicsNode, color);
            }
        }
    }

    private static void checkShapeNodeForShapePainters(ShapeNode shape, Color color) {

        // Drill down and inspect the shapePainter(s) - these are the lowest level shape drawers
        ShapePainter shapePainter = shape.getShapePainter();

        // A composite painter is recolored painter by painter; a plain fill or stroke painter is
        // recolored directly.
        if (shapePainter instanceof CompositeShapePainter) {
            // Composite shape painter contains multiple shape painters
            CompositeShapePainter compositePainter = (CompositeShapePainter)shapePainter;

            // Sub-painters go straight to setColor, which acts only on fill and stroke painters,
            // so a composite nested inside this composite keeps its colors.
            for (int i=0; i < compositePainter.getShapePainterCount(); i++) {
                setColor(compositePainter.getShapePainter(i), color);
            }
        }
        else {
            setColor(shapePainter, color);
        }
    }

    private static void setColor(ShapePainter shapePainter, Color color) {
        if (shapePainter instanceof FillShapePainter) {
            ((FillShapePainter) shapePainter).setPaint(color);
        }
        else if (shapePainter instanceof StrokeShapePainter) {
            // A stroke painter with no paint draws no outline, so skipping it keeps recoloring
            // from adding strokes the shape never had.
            if (((StrokeShapePainter) shapePainter).getPaint() != null) {
                ((StrokeShapePainter) shapePainter).setPaint(color);
            }
        }
    }
}
