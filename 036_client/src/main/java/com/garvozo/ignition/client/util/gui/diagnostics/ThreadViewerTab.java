/*
 * Diagnostics tab that shows one ThreadViewerTable listing every live JVM thread with its state
 * and stack. getMainPanel creates the table, and notifyOpened reloads its snapshot. For that
 * reason getMainPanel must have run before the tab is opened.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ThreadViewerTab extends AbstractTabOption {

    private static final String NAME = BundleUtil.get().getString("Diagnostics.ThreadViewer.Title");
    private static final String DESC = BundleUtil.get().getString("Diagnostics.ThreadViewer.Subtitle");

    public static final Icon SMALL_ICON = VectorIcons.get("thread-viewer");
    public static final Icon LARGE_ICON = VectorIcons.get("thread-viewer").scaleToSize(24);

    private ThreadViewerTable threadViewerTable;
    private JScrollPane scrollPane;

    public ThreadViewerTab() {
        super(NAME, DESC, SMALL_ICON, LARGE_ICON);
    }

    @Override
    public JPanel getMainPanel() {
        JPanel mainPanel = new JPanel();
        // A 1x1 grid makes the single scroll pane fill the whole panel.
        mainPanel.setLayout(new GridLayout(1, 1));

        threadViewerTable = new ThreadViewerTable();
        scrollPane = new JScrollPane(threadViewerTable);
        mainPanel.add(scrollPane);

        return mainPanel;
    }

    @Override
    public String getTip() {
        return null;
    }

    @Override
    public void notifyClosed() {

    }

    @Override
    public void notifyOpened() {
        // Takes a fresh thread snapshot each time the tab opens; closing the tab leaves the last
        // snapshot in place.
        threadViewerTable.refresh();
    }
}
