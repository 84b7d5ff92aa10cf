/*
 * Paints the button after a simulated pointer entry and checks that its centre shows the hover
 * colour.
 */
package com.garvozo.ignition.client.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class AntialiasButtonTest {

    /**
     * The four-colour button shows its hover colour while the pointer is over it.
     */
    @Test
    void hoverColourIsPainted() {
        AntialiasButton button = new AntialiasButton("", Color.RED, Color.GREEN, Color.BLUE);
        button.setSize(80, 30);
        button.mouseEntered(null);

        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        button.paint(g);
        g.dispose();

        // Pixel (40, 15) is the centre of the 80 by 30 image, and GREEN is the second colour
        // passed to the constructor.
        assertEquals(Color.GREEN.getRGB(), image.getRGB(40, 15));
    }
}
