/*
 * A standalone Swing program that shows an undecorated frame on a chosen screen and prints each
 * window call with the name of its thread. main takes an optional screen index; the constructor
 * lists every screen, stores the chosen one's bounds and queues EdtShow. On Windows the frame is
 * maximized within those bounds. Elsewhere it is sized to them and then put into exclusive
 * full-screen mode. Close and Popup buttons let a tester end the program or check that a dialog
 * appears over the window.
 */
package com.garvozo.ignition.client.launch;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class TestFS extends JFrame {

    public static void main(String[] args) {
        int desiredScreen = 0;
        if (args.length > 0) {
            // A non-numeric argument makes parseInt throw, ending the program.
            desiredScreen = Integer.parseInt(args[0]);
        }

        new TestFS(desiredScreen);
    }

    public TestFS(int requestedScreen) {
        JPanel contents = createContentPane();
        setContentPane(contents);

        String os = System.getProperty("os.name");
        boolean useFullScreen = true;
        // Any os.name containing "win" switches to maximized bounds instead of full-screen mode.
        if (os.toLowerCase().indexOf("win") != -1) {
            useFullScreen = false;
        }

        // Actually do work
        System.out.println("Setting max on screen " + requestedScreen);

        GraphicsDevice myScreen = null;
        Rectangle myBounds = null;

        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = genv.getScreenDevices();
        // Every screen is printed; the one at the requested index is remembered, and a negative or
        // too-large index leaves myScreen null.
        for (int i = 0; i < screens.length; i++) {
            GraphicsDevice screen = screens[i];
            GraphicsConfiguration config = screen.getDefaultConfiguration();
            Rectangle bounds = config.getBounds();

            System.out.printf("Screen %d is [%d,%d %dx%d]\n",
                i, bounds.x, bounds.y, bounds.width, bounds.height);

            if (i == requestedScreen) {
                myScreen = screen;
                myBounds = bounds;
            }
        }

        if (myScreen == null) {
            System.out.println("Couldn't find desired screen.");
            System.exit(1);
        }

        // Full-screen mode sizes the frame to the screen directly; maximizing only limits how far
        // the frame may grow.
        if (useFullScreen) {
            bounds(myBounds);
        } else {
            maxBounds(myBounds);
        }

        // setUndecorated must run before the frame becomes displayable, so it comes here, before
        // EdtShow shows it.
        undecorate();

        // Showing the frame is deferred to the event dispatch thread; the printed thread names
        // make that visible.
        EventQueue.invokeLater(new EdtShow(myScreen, useFullScreen));
    }

    private class EdtShow implements Runnable {
        GraphicsDevice screen;
        boolean useFullScreen;

        public EdtShow(GraphicsDevice screen, boolean useFullScreen) {
            this.screen = screen;
            this.useFullScreen = useFullScreen;
        }

        @Override
        public void run() {
            // The maximized state is set before the frame is shown, and full-screen mode is
            // entered only after it is visible.
            maximizeState();
            visible();
            if (useFullScreen) {
                fullScreen(screen);
            }
            validate();
        }
    }

    private void fullScreen(GraphicsDevice screen) {
        System.out.printf("[%s] setFullScreenWindow()\n", Thread.currentThread().getName());
        screen.setFullScreenWindow(this);
    }

    private void maximizeState() {
        System.out.printf("[%s] setExtendedState(Frame.MAXIMIZED_BOTH)\n", Thread.currentThread().getName());
        setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    private void bounds(Rectangle rect) {
        System.out.printf("[%s] setBounds(%d,%d %dx%d)\n",
            Thread.currentThread().getName(), rect.x, rect.y, rect.width, rect.height);
        setBounds(rect);
    }

    private void maxBounds(Rectangle rect) {
        System.out.printf("[%s] setMaximizedBounds(%d,%d %dx%d)\n",
            Thread.currentThread().getName(), rect.x, rect.y, rect.width, rect.height);
        setMaximizedBounds(rect);
    }

    private void undecorate() {
        System.out.printf("[%s] setUndecorated(true)\n", Thread.currentThread().getName());
        setUndecorated(true);
    }

    private void visible() {
        System.out.printf("[%s] setVisible(true)\n", Thread.currentThread().getName());
        setVisible(true);
    }

    @Override
    public void validate() {
        System.out.printf("[%s] validate()\n", Thread.currentThread().getName());
        super.validate();
    }

    private JPanel createContentPane() {
        JPanel contents = new JPanel(new FlowLayout());
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        contents.add(close);

        JButton popup = new JButton("Popup");
        popup.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Parented to this frame to check that a dialog stays visible above a maximized or
                // full-screen window.
                JOptionPane.showConfirmDialog(TestFS.this, "Can you see me?");
            }
        });
        contents.add(popup);

        // The red border marks the content pane's edges, showing how much of the screen the frame
        // actually covers.
        contents.setBorder(new LineBorder(Color.red, 2));

        return contents;
    }
}
