/*
 * Draws the designer grid into a 20 by 20 canvas by reflection and checks that one column takes
 * the major colour and another the minor colour.
 */
package com.garvozo.ignition.designer.designable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class InteractionLayerTest {

    @Test
    void gridPaintsMajorLinesInTheMajorColor() throws Exception {
        BasicGridSettings settings = new BasicGridSettings();
        settings.setGridMinorSpacing(5);
        // With minor lines every 5 pixels and a major spacing of 2, column 10 is expected in the
        // major colour and column 5 in the minor colour.
        settings.setGridMajorSpacing(2);
        settings.setGridMajorColor(Color.RED);
        settings.setGridMinorColor(Color.BLUE);
        // GridImage is nested in InteractionLayer, so it is loaded by its binary name and its
        // constructor and draw method are opened by reflection.
        Class<?> gridClass = Class.forName(InteractionLayer.class.getName() + "$GridImage");
        Constructor<?> constructor = gridClass.getDeclaredConstructor(IGridSettings.class, int.class, int.class, int.class);
        constructor.setAccessible(true);
        Method draw = gridClass.getDeclaredMethod("draw", Graphics2D.class);
        draw.setAccessible(true);
        BufferedImage canvas = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();

        draw.invoke(constructor.newInstance(settings, 100, 20, 20), g);
        g.dispose();

        assertEquals(Color.RED.getRGB(), canvas.getRGB(10, 3));
        assertEquals(Color.BLUE.getRGB(), canvas.getRGB(5, 3));
    }
}
