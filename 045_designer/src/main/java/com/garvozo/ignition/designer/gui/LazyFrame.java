/*
 * Frame whose content is built once, on the first call to open(), and which can then be hidden and
 * shown again any number of times. open() runs lazyInit, packs and optionally centers only while
 * _init is false, then shows the frame on the event queue. close() and the window's close button
 * both hide the frame, mark it closed and dispose it. setOpen turns changes of the open flag into
 * notifyOpened and notifyClosed calls for subclasses.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.launch.BootstrapSwing;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;

/**
 * Base class for multi-use {@link JFrame}s that are lazily initialized and
 * centered on first open, and can be reopened after being closed
 */
public class LazyFrame extends JFrame {
    protected boolean centerOnFirstOpen = true;
    /**
     * Set after the first open and never reset by close(), so a reopened frame keeps its built
     * content and skips lazyInit and pack.
     */
    protected boolean _init;

    private boolean open = false;

    public LazyFrame(String title) {
        super(title);

        List<Image> frameIcons = BootstrapSwing.getBrandIcons();
        setIconImages(frameIcons);

        // The close button is routed to the listener below so it takes the same path as close().
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (LazyFrame.this.isVisible()) {
                    LazyFrame.this.close();
                }

                LazyFrame.this.setOpen(false);
            }
        });
    }

    /**
     * Callbacks fire only on a real change, so the windowClosing sequence, which may call close()
     * and then setOpen(false), notifies once.
     */
    private void setOpen(boolean opened) {
        if (opened != open) {
            open = opened;
            if (opened) {
                notifyOpened();
            } else {
                notifyClosed();
            }
        }
    }

    protected void lazyInit() {}

    protected void notifyOpened() {
    }

    protected void notifyClosed() {
    }

    public void open() {
        if (!_init) {
            lazyInit();
            pack();

            if (centerOnFirstOpen) {
                CommonUI.centerComponent(this, getCenteringParent());
            }

            _init = true;
        }

        // Showing is queued, so isOpen stays false until the queued task has run.
        EventQueue.invokeLater(() -> {
            setVisible(true);
            setOpen(true);
        });
    }

    protected Component getCenteringParent() {
        return null;
    }

    public void close() {
        setVisible(false);
        setOpen(false);
        dispose();
    }

    public boolean isOpen() {
        return open;
    }
}
