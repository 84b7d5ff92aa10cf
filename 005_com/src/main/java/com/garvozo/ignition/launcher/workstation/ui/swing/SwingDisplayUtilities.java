package com.garvozo.ignition.launcher.workstation.ui.swing;

import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public final class SwingDisplayUtilities {
    // Sort devices by x position, tie breaking by y position, with default device first
    private static final Comparator<GraphicsDevice> DEVICE_COMPARATOR = Comparator.comparing(
        Function.identity(),
        (dev1, dev2) -> {
            Rectangle bounds1 = dev1.getDefaultConfiguration().getBounds();
            Rectangle bounds2 = dev2.getDefaultConfiguration().getBounds();

            // The default screen always compares as first, so it takes index 0.
            if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().equals(dev1)) {
                return -1;
            } else if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().equals(dev2)) {
                return 1;
            }

            //noinspection ConstantConditions
            if (bounds1.x == bounds2.x) {
                // Subtraction is used because screen coordinates stay far from the int overflow
                // range.
                return bounds1.y - bounds2.y;
            } else {
                return bounds1.x - bounds2.x;
            }
        }
    );

    /**
     * @return the display devices connected to this computer, sorted by x and then y position.
     */
    public static List<GraphicsDevice> sortedDevices() {
        return Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
            .sorted(DEVICE_COMPARATOR)
            .toList();
    }

    /**
     * @param display the display to map to a graphics device
     * @return the graphics device associated with the supplied display
     */
    public static GraphicsDevice graphicsDeviceFor(WorkstationApplicationBean.Display display) {
        // A display index outside the number of connected screens throws
        // IndexOutOfBoundsException.
        return sortedDevices().get(display.getIndex());
    }

    /**
     * @param device the device to determine bounds of
     * @return a rectangle representing the usable area of the device - not including any insets like OS toolbars
     */
    public static Rectangle screenBoundsWithInsets(GraphicsDevice device) {
        GraphicsConfiguration configuration = device.getDefaultConfiguration();

        Rectangle bounds = configuration.getBounds();
        // Insets cover areas reserved by the operating system, such as taskbars and menu bars.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);

        // For example, bounds 0,0 1920x1080 with a 40-pixel bottom taskbar give 0,0 1920x1040.
        return new Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - (insets.left + insets.right),
            bounds.height - (insets.top + insets.bottom)
        );
    }

    /**
     * @param display the display to get the location of.
     * @return the location of the top left (upper bound) of the display.
     */
    public static Point getLocationOf(WorkstationApplicationBean.Display display) {
        return graphicsDeviceFor(display).getDefaultConfiguration().getBounds().getLocation();
    }

    private SwingDisplayUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
