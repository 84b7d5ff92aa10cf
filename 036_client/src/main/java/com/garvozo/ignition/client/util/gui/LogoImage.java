/*
 * Paints a branded gradient over the whole component, then a logo centered horizontally at a fixed
 * offset from the top. The logo is either an image resource under /images/, scaled to the given
 * dimensions when they are supplied, or an Icon. If the image cannot be read, a warning is logged
 * and only the gradient is drawn.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.paints.LinearGradientPaint;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;

public class LogoImage extends JComponent {
    private final int verticalOffset;
    private Image logo;
    private Icon icon;


    public LogoImage(String logoPath, int verticalOffset) {
        this(logoPath, null, verticalOffset);
    }

    public LogoImage(String logoPath, Dimension logoDimensions, int verticalOffset) {
        this.verticalOffset = verticalOffset;

        try {
            BufferedImage logo = ImageIO.read(getClass().getResource("/images/" + logoPath));
            // ImageIO.read returns null when no registered reader handles the data, so this check
            // keeps getScaledInstance from being called on a missing image.
            if (logo != null && logoDimensions != null) {
                this.logo = logo.getScaledInstance(logoDimensions.width, logoDimensions.height, Image.SCALE_SMOOTH);
            } else {
                this.logo = logo;
            }
        } catch (IOException e) {
            LoggerEx.newBuilder().build(this.getClass().getSimpleName()).warnf("Unable to retrieve logo image %s", logoPath, e );
        }
    }

    public LogoImage(Icon icon, int verticalOffset) {
        this.verticalOffset = verticalOffset;
        this.icon = icon;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;

        LinearGradientPaint gradient = IgnitionLookAndFeel.getBrandedGradient(getWidth(), getHeight());
        g.setPaint(gradient);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (logo != null) {
            // Centering example: a component 200 wide with a logo 120 wide gives x = (200 - 120) /
            // 2 = 40.
            g.drawImage(logo, (getWidth() - logo.getWidth(this)) / 2, verticalOffset, this);
        } else if (icon != null) {
            icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, verticalOffset);
        }
    }
}
