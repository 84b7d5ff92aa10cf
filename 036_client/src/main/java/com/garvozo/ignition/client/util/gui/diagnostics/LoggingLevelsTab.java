/*
 * Builds a diagnostics tab that shows logging levels in a scrollable table, with a quick filter
 * field above it bound to the table's first column. A new table is created each time the panel is
 * built, and it is refreshed each time the tab is opened.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.grid.QuickTableFilterField;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * A tab option that serves as a logging level viewer.
 */
public class LoggingLevelsTab extends AbstractTabOption
{
    private static final String NAME = BundleUtil.get().getString( "Diagnostics.LoggingLevels.Title" );
    private static final String DESC = BundleUtil.get().getString( "Diagnostics.LoggingLevels.Subtitle" );

    public static final ImageIcon smallIcon = new ImageIcon(
            LoggingLevelsTab.class.getResource( "images/logging_levels_16.png" )
    );

    public static final ImageIcon largeIcon = new ImageIcon(
            LoggingLevelsTab.class.getResource( "images/logging_levels_24.png" )
    );

    /**
     * Created only in getMainPanel; notifyOpened calls refresh on it, so the panel must be built
     * before the tab is first opened.
     */
    private LoggingLevelsTable logLevelsTable;
    private JScrollPane scrollPane;

    public LoggingLevelsTab()
    {
        super( NAME, DESC, smallIcon, largeIcon );
    }

    public JPanel getMainPanel()
    {
        final JPanel mainPanel = new JPanel( new MigLayout() );

        QuickTableFilterField filterField = new QuickTableFilterField();
        // The filter matches text in column 0 only.
        filterField.setColumnIndices( new int[]{ 0 } );

        logLevelsTable = new LoggingLevelsTable( filterField );
        scrollPane = new JScrollPane( logLevelsTable );

        // The filter field takes its own row, and the scroll pane below it grows to fill the
        // remaining space.
        mainPanel.add( filterField, "wrap" );
        mainPanel.add( scrollPane, "push, grow" );

        return mainPanel;
    }

    public String getTip()
    {
        return BundleUtil.get().getString( "Diagnostics.LoggingLevels.Tip" );
    }

    public void notifyClosed()
    {
    }

    public void notifyOpened()
    {
        // Refresh the view
        logLevelsTable.refresh();
    }
}
