/*
 * Shows a borderless, hexagon-shaped window centred on a given screen, painting a shared cube
 * image behind a large white number, and closes it after five seconds. showFor moves construction
 * onto the event dispatch thread. The constructor then sizes the window from the screen bounds,
 * puts a LayeredJLabel inside a panel, clips the frame with drawHexagon and starts the close
 * timer. The cube image is decoded once into the static CUBE field and reused by every label.
 */
package com.garvozo.ignition.launcher.workstation.ui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A simple window that takes up around a third of the width of the screen to display a number used for selecting a
 * particular screen. The window closes after 5 seconds.
 */
@SuppressWarnings("serial")
public final class DisplayIdentifier {
    public static void showFor(final GraphicsDevice screen, final int identifier) {
        // Swing components must be built on the event dispatch thread, so the window is created
        // directly when already there and queued otherwise; from another thread, showFor returns
        // before the window appears.
        if (EventQueue.isDispatchThread()) {
            new DisplayIdentifier(screen, identifier);
        } else {
            EventQueue.invokeLater(() -> new DisplayIdentifier(screen, identifier));
        }
    }

    /**
     * Loaded once when the class initialises and shared by every label; each paint scales it to
     * that label's size.
     */
    private static final BufferedImage CUBE = renderedCube();

    private DisplayIdentifier(GraphicsDevice screen, int identifier) {
        Rectangle bounds = screen.getDefaultConfiguration().getBounds();

        // The window side is a third of the screen width, capped at 480. A 1920-pixel screen gives
        // 640, capped to 480, while a 1280-pixel screen gives 426 after integer division.
        final float diameterVal = Math.min(480, bounds.width / 3);
        JPanel panel = new JPanel(new GridBagLayout());
        JLabel label = new LayeredJLabel(diameterVal, Integer.toString(identifier));
        label.setForeground(Color.WHITE);
        // Only a full 480-pixel window gets the 136-point font; any smaller window uses 75 points.
        label.setFont(new Font("Dialog", Font.BOLD, (diameterVal < 480 ? 75 : 136)));
        panel.add(label);

        final JFrame frame = new JFrame();
        frame.setLayout(new GridBagLayout());
        frame.setContentPane(panel);
        // The frame must be undecorated because setShape below requires a frame without
        // decorations.
        frame.setUndecorated(true);
        frame.setBackground(new Color(0x333333));
        frame.pack();

        frame.setSize((int) diameterVal, (int) diameterVal);
        frame.setLocation(
            (int) bounds.getCenterX() - (panel.getWidth() / 2),
            (int) bounds.getCenterY() - (panel.getWidth() / 2)
        );

        // The Swing timer runs its action on the event dispatch thread 5000 ms after start, hiding
        // the frame and then disposing it to release its native resources.
        Timer closeTimer = new Timer(5000, e -> {
            frame.setVisible(false);
            frame.dispose();
        });
        closeTimer.start();

        frame.setVisible(true);
        frame.setShape(drawHexagon(diameterVal));
        frame.toFront();
    }

    private Path2D.Double drawHexagon(double diameter) {
        Path2D.Double hexagonPath = new Path2D.Double();

        // Vertices sit at 46% of the diameter from the centre, leaving a margin inside the square
        // frame; a 480 window puts them 220.8 pixels from (240, 240).
        double radius = diameter * 0.46;

        hexagonPath.moveTo(diameter / 2.0, diameter / 2.0);

        for (int i = 0; i <= 8; i++) {
            // Each step adds 60 degrees to a 30-degree start, so vertices fall at 30, 90, 150
            // degrees and so on. Because y grows downward on screen, this puts corners straight
            // above and below the centre.
            double angle = 2 * (Math.PI * i / 6) + Math.PI / 6;

            double x = diameter / 2.0 + radius * Math.cos(angle);
            double y = diameter / 2.0 + radius * Math.sin(angle);

            hexagonPath.lineTo(x, y);
        }
        hexagonPath.closePath();

        return hexagonPath;
    }

    private static BufferedImage renderedCube() {
        // The image is copied into an ARGB buffer so the PNG's transparency is kept and the image
        // can be drawn repeatedly without reloading.
        Image img = new ImageIcon(DisplayIdentifier.class.getResource("/images/cube_subtle_480.png")).getImage();

        int width = img.getWidth(null);
        int height = img.getHeight(null);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.drawImage(img, 0, 0, null);
        g2d.dispose();
        return bufferedImage;
    }

    private static class LayeredJLabel extends JLabel {
        private final float diameter;

        private LayeredJLabel(float diameter, String text) {
            super(text);
            this.diameter = diameter;
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
        }

        @Override
        public void paintComponent(Graphics g) {
            // Drawing on a copy lets it be disposed without touching the caller's Graphics, which
            // super.paintComponent then uses to paint the text over the cube.
            final Graphics2D graphics = (Graphics2D) g.create();
            graphics.drawImage(CUBE, 0, 0, getWidth(), getHeight(), null);
            graphics.dispose();

            super.paintComponent(g);
        }

        @Override
        public Dimension getPreferredSize() {
            // A square preferred size equal to the diameter lets pack size the content to match
            // the hexagon area.
            return new Dimension((int) diameter, (int) diameter);
        }
    }
}
