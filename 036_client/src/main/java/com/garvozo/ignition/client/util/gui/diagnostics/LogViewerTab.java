/*
 * Builds a diagnostics tab that reads recent logback events from an appender named MemoryAppender
 * on the root logger and shows them in a tree beside a details pane. Each refresh pulls up to 999
 * events at the chosen severity. It groups them into category nodes keyed by the last segment of
 * the logger name. It can optionally merge events that share the same raw message under one node,
 * and can optionally flatten the categories away. Selecting an event node shows its message, time,
 * severity, abbreviated logger and stack trace as HTML-escaped text in the details pane. The
 * severity combo, both check boxes and the refresh button all trigger the same rebuild, and
 * reopening the tab repeats it.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.util.logging.MemoryAppender;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.LoggerFactory;

/**
 * A tab option that serves as a live log viewer.
 */
public class LogViewerTab extends AbstractTabOption
{
    private static final String NAME = BundleUtil.get().getString( "Diagnostics.LogViewer.Title" );
    private static final String DESC = BundleUtil.get().getString( "Diagnostics.LogViewer.Subtitle" );

    public static final ImageIcon smallIcon = new ImageIcon(
            LogViewerTab.class.getResource( "images/log_viewer_16.png" )
    );

    public static final ImageIcon largeIcon = new ImageIcon(
            LogViewerTab.class.getResource( "images/log_viewer_24.png" )
    );

    public static final ImageIcon refreshIcon = new ImageIcon(
            LogViewerTab.class.getResource( "images/nav_refresh_green_16.png" )
    );

    /**
     * Set by getMainPanel and null until the panel is first built, which is why notifyOpened
     * checks it before refreshing.
     */
    private MainPanel mainPanel;

    public LogViewerTab()
    {
        super( NAME, DESC, smallIcon, largeIcon );
    }

    @Override
    public JPanel getMainPanel()
    {
        // A fresh panel is built on every call and replaces the stored reference, so notifyOpened
        // refreshes only the most recently built one.
        mainPanel = new MainPanel();
        return mainPanel;
    }

    @Override
    public String getTip()
    {
        return null;
    }

    @Override
    public void notifyClosed()
    {
    }

    @Override
    public void notifyOpened()
    {
        if( mainPanel != null )
        {
            mainPanel.updateLoggingEventList();
        }
    }

    /**
     * Owns the tree, filters and details pane and listens to its own controls; the tree content is
     * never edited in place but rebuilt from scratch by updateLoggingEventList.
     */
    private class MainPanel extends JPanel
            implements ActionListener, TreeSelectionListener
    {
        private JPanel filterPanel;
        private EventDisplayPanel eventPanel;
        private JTree logTree;
        private JButton refreshButton;
        private JScrollPane logTreePane;
        private JComboBox severityCombo;
        private JCheckBox groupCheckBox;
        private JCheckBox mergeCheckBox;

        // Reference to the embedded memory appender
        private MemoryAppender memoryAppender;
        /**
         * Snapshot taken by the last refresh; the category, build and flatten methods all read it,
         * so it must be assigned before they run.
         */
        private List<ILoggingEvent> loggingEventList;

        /**
         * Offered in the severity combo in this order; the first entry, ALL, is also the initial
         * filter.
         */
        private Level[] levels = { Level.ALL, Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR };
        /**
         * Read by compress as prefix/replacement pairs: each even index is a prefix to match and
         * the following odd index is the text that replaces it.
         */
        private String[] abbrev = { "com.garvozo.factorypmi",
                                    BundleUtil.get().getPlatformName().toLowerCase(),
                                    "org.apache", "apache", "org.jgroups", "jgroups" };

        private Level currentLevelFilter;

        public MainPanel()
        {
            // Components must exist before the first refresh below, which reads both check boxes
            // and replaces the tree model.
            initComponents();
            addComponents();

            // Default is to show all logging events
            currentLevelFilter = Level.ALL;

            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Logback's getAppender returns null when no appender of this name is attached to the
            // root logger; updateLoggingEventList then returns at once and the tree stays empty.
            memoryAppender = (MemoryAppender) lc.getLogger( "ROOT" ).getAppender( "MemoryAppender" );

            // Try to get the list of current logging events from the memory appender
            updateLoggingEventList();
        }


        private void initComponents()
        {
            logTree = new JTree();
            logTree.setRootVisible( false );
            logTree.setCellRenderer( new LoggingEventRenderer() );
            logTree.addTreeSelectionListener( this );
            // Tree cells only show the renderer's tool tips once the tree is registered with the
            // shared tool tip manager.
            ToolTipManager.sharedInstance().registerComponent( logTree );

            logTreePane = new JScrollPane( logTree );

            refreshButton = new JButton( BundleUtil.get().getStringLenient( "words.refresh" ), refreshIcon );
            refreshButton.addActionListener( this );

            TitledBorder b = BorderFactory.createTitledBorder( BundleUtil.get().getStringLenient( "words.filters" ) );
            b.setTitleFont( new Font( "Dialog", Font.BOLD, 11 ) );
            filterPanel = new JPanel();
            filterPanel.setBorder( b );

            eventPanel = new EventDisplayPanel( BundleUtil.get().getStringLenient( "words.details" ) );

            // The combo holds the Level objects themselves, so actionPerformed can cast the
            // selected item straight back to Level.
            severityCombo = new JComboBox( levels );
            severityCombo.addActionListener( this );

            // Grouping starts on and merging starts off; both states are read afresh on every
            // refresh.
            groupCheckBox = new JCheckBox( BundleUtil.get().getStringLenient( "Diagnostics.LogViewer.GroupCategories" ), true );
            groupCheckBox.addActionListener( this );
            mergeCheckBox = new JCheckBox( BundleUtil.get().getStringLenient( "Diagnostics.LogViewer.MergeSimilar" ) );
            mergeCheckBox.addActionListener( this );
        }

        private void addComponents()
        {
            // Three columns (200 pixels for the tree, a 10-pixel gap, then the rest) by four rows
            // (preferred height, a 15-pixel gap, the rest, then a 25-pixel strip).
            double[][] mainSize = { { 200, 10, TableLayout.FILL },
                                    { TableLayout.PREFERRED, 15, TableLayout.FILL, 25 } };
            this.setLayout( new TableLayout( mainSize ) );

            // Each constraint gives a start and an end cell: the tree spans the first column over
            // the top three rows, and the bottom row of that column is left to the refresh button.
            this.add( logTreePane, "0, 0, 0, 2" );

            this.add( filterPanel, "2, 0, 2, 1" );
            this.add( eventPanel, "2, 2, 2, 3" );
            this.add( refreshButton, "0, 3" );


            // The severity label and combo stack in the first column and the check boxes in the
            // last, with the middle column absorbing any extra width.
            double[][] filterSize = { { 200, TableLayout.FILL, TableLayout.PREFERRED },
                                      { 25, 25 } };
            filterPanel.setLayout( new TableLayout( filterSize ) );

            filterPanel.add( new JLabel( BundleUtil.get().getStringLenient( "words.severity" ) ), "0, 0" );
            filterPanel.add( severityCombo, "0, 1" );

            filterPanel.add( groupCheckBox, "2, 0" );
            filterPanel.add( mergeCheckBox, "2, 1" );
        }

        //-------------------------------------------------------------
        // ActionListener Implementation
        //-------------------------------------------------------------
        public void actionPerformed( ActionEvent e )
        {
            // Only the combo changes the filter; the check boxes and the refresh button fall
            // through to the rebuild, which reads their current state directly.
            if( e.getSource() == severityCombo )
            {
                currentLevelFilter = (Level) severityCombo.getSelectedItem();
            }

            updateLoggingEventList();
        }

        //-------------------------------------------------------------
        // TreeSelectionListener Implementation
        //-------------------------------------------------------------
        public void valueChanged( TreeSelectionEvent e )
        {
            DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode) logTree.getLastSelectedPathComponent();
            // Insertion order is display order: time, severity, logger, then stack trace when
            // there is one.
            Map<String, String> otherDetails = new LinkedHashMap<String, String>();
            String message = null;
            IThrowableProxy throwable = null;

            // Category nodes carry a String and fall through, as does an empty selection, so the
            // message stays null, the map stays empty and the details pane is cleared.
            if( node != null && node.getUserObject() instanceof ILoggingEvent )
            {
                ILoggingEvent loggingEvent =
                        (ILoggingEvent) node.getUserObject();

                // Formats as weekday, abbreviated month, day and 12-hour time with an AM/PM
                // marker.
                DateFormat dfDateTime = new SimpleDateFormat( "EE MMM d h:mm:ssa" );
                Date date = new Date( loggingEvent.getTimeStamp() );
                // The formatted message has its arguments substituted, unlike getMessage, which
                // the tool tip and the merging step use.
                message = loggingEvent.getFormattedMessage();
                message = hackyHtmlEscape( message );
                throwable = loggingEvent.getThrowableProxy();

                otherDetails.put( BundleUtil.get().getStringLenient( "words.time" ), dfDateTime.format( date ) );
                otherDetails.put( BundleUtil.get().getStringLenient( "words.severity" ), loggingEvent.getLevel().toString() );
                // The logger name is shortened by compress before escaping; for example, a name
                // beginning with org.apache loses its leading org.
                otherDetails.put( BundleUtil.get().getStringLenient( "words.logger" ), hackyHtmlEscape( compress( loggingEvent.getLoggerName() ) ) );

                if( throwable != null )
                {
                    // Logback renders the throwable with its cause chain as multi-line text;
                    // escaping then turns the tabs and newlines into HTML spacing and breaks.
                    String stackTrace = ThrowableProxyUtil.asString( throwable );
                    stackTrace = hackyHtmlEscape( stackTrace );
                    otherDetails.put( BundleUtil.get().getStringLenient( "words.stacktrace" ), stackTrace );
                }
            }

            // Runs on every selection change, including deselection, so the pane matches the
            // selected node or is emptied.
            eventPanel.setEventDetails( message, null, otherDetails );
        }

        /**
         * Prepares text for the HTML details pane. Null becomes empty and each dollar sign gains a
         * backslash. Text already starting with an html tag is unwrapped and passed through as
         * markup; anything else is character-quoted, with tabs and newlines turned into markup.
         */
        private String hackyHtmlEscape( String toBeEscaped )
        {
            if( toBeEscaped == null )
                toBeEscaped = "";

            // Escape dollar signs
            toBeEscaped = toBeEscaped.replaceAll( "\\$", "\\\\\\$" );

            // The prefix test ignores case; strings shorter than six characters go straight to
            // quoting.
            if( toBeEscaped.length() >= 6 &&
                toBeEscaped.substring( 0, 6 ).equalsIgnoreCase( "<html>" ) )
            {
                // We're pretty sure this thing is HTML
                // Just get rid of the <html></html> tags
                toBeEscaped = toBeEscaped.substring( 6 );
                // Drops the last seven characters, the length of a closing html tag, so
                // <html><b>x</b></html> comes back as <b>x</b>.
                toBeEscaped = toBeEscaped.substring( 0, toBeEscaped.length() - 7 );

                // Returned without quoting, so embedded markup renders instead of showing as text,
                // and tabs and newlines are left untouched.
                return toBeEscaped;
            }

            // Use XMLUtil
            toBeEscaped = XMLUtil.quoteCharacters( toBeEscaped );
            // Apostrophes are turned back into plain characters after quoting, while the other
            // entities stay in place.
            toBeEscaped = toBeEscaped.replace( "&apos;", "'" );


            // Each tab becomes four non-breaking spaces and each newline a line break, so stack
            // trace indentation and line structure survive HTML rendering.
            toBeEscaped = toBeEscaped.replaceAll( "\t", "&nbsp;&nbsp;&nbsp;&nbsp;" );
            toBeEscaped = toBeEscaped.replaceAll( "\n", "<br>" );

            return toBeEscaped;
        }

        /**
         * Rebuilds the whole tree in a fixed order. Category nodes come first, then events are
         * placed under them, merged or not, then the optional flattening runs. The finished root
         * is installed as a new model only at the end.
         */
        public void updateLoggingEventList()
        {
            // Without an appender there is no source of events, and the tree currently shown is
            // left as it is.
            if( memoryAppender == null )
                return;

            // Get current logging events, up to 999 events, filtered by the current level
            loggingEventList =
                    memoryAppender.getEvents( 999, null, currentLevelFilter );

            // Holds the events fetched just above with the filter current at this moment.
            MutableTreeNode rootNode = new DefaultMutableTreeNode();

            TreeSet<String> categoryNames = buildCategoryNodes( rootNode );

            if( mergeCheckBox.isSelected() )
            {
                buildMergedEventNodes( rootNode, categoryNames );
            }
            else
            {
                buildUnmergedEventNodes( rootNode, categoryNames );
            }

            // Flattening has to run after events are placed, because it works by lifting the
            // children out of the category nodes.
            if( !groupCheckBox.isSelected() )
            {
                removeCategoryNodes( rootNode, categoryNames );
            }

            logTree.setModel( new DefaultTreeModel( rootNode ) );

            // Expand all category nodes
            if( groupCheckBox.isSelected() )
            {
                // Only the direct children of the root are expanded, so in merged mode the groups
                // under each category stay collapsed; this is skipped when ungrouped because the
                // top level then holds events.
                TreePath parent = new TreePath( rootNode );
                for( int i = 0; i < rootNode.getChildCount(); i++ )
                {
                    TreeNode node = rootNode.getChildAt( i );
                    logTree.expandPath( parent.pathByAddingChild( node ) );
                }
            }
        }

        /**
         * Replaces each category node with its children, then orders all of them by timestamp
         * across categories. Each child keeps its own subtree, so merged groups stay intact and
         * are ordered by their head event.
         */
        private void removeCategoryNodes( MutableTreeNode rootNode, TreeSet<String> categoryNames )
        {
            List<DefaultMutableTreeNode> childNodeList = new ArrayList<DefaultMutableTreeNode>();

            for( String category : categoryNames )
            {
                MutableTreeNode categoryNode = getChildWithCategory( rootNode, category );

                if( categoryNode != null )
                {
                    // Move all of these child nodes into one list
                    for( int i = categoryNode.getChildCount() - 1; i >= 0; i-- )
                    {
                        DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) categoryNode.getChildAt( i );
                        childNodeList.add( childNode );
                    }

                    // Delete the category node
                    rootNode.remove( categoryNode );
                }
            }

            // Sorts ascending by timestamp, and inserting each node at index 0 below then reverses
            // that order: stamps 10, 30, 20 sort to 10, 20, 30 and appear as 30, 20, 10, newest
            // first.
            Collections.sort( childNodeList, new Comparator<DefaultMutableTreeNode>()
            {
                public int compare( DefaultMutableTreeNode n1, DefaultMutableTreeNode n2 )
                {
                // The cast holds because every child of a category node wraps an ILoggingEvent.
                return Long.compare( ((ILoggingEvent) n1.getUserObject()).getTimeStamp(),
                        ((ILoggingEvent) n2.getUserObject()).getTimeStamp() );
                }
            });

            // Add all of these objects to the root node.
            for( DefaultMutableTreeNode childNode : childNodeList )
            {
                rootNode.insert( childNode, 0 );
            }
        }

        /**
         * Within each category, groups events whose raw message pattern is equal, so messages with
         * placeholders merge even when their arguments differ. Each group becomes one node holding
         * its first event, with the rest of the group as that node's children.
         */
        private void buildMergedEventNodes( MutableTreeNode rootNode, TreeSet<String> categoryNames )
        {
            for( String category : categoryNames )
            {
                ArrayList<ILoggingEvent> eventsInCategory = new ArrayList<ILoggingEvent>();

                // First, find events in this category
                for( ILoggingEvent e : loggingEventList )
                {
                    // Uses the same category rule as buildCategoryNodes, so every event matches a
                    // category that already has a node.
                    String loggerName =
                        e.getLoggerName().substring( e.getLoggerName().lastIndexOf( '.' ) + 1 );
                    if( category.equals( loggerName ) )
                    {
                        eventsInCategory.add( e );
                    }
                }

                // Next, see if we can merge any similar events
                ArrayList<ArrayList<ILoggingEvent>> mergedEventList =
                        new ArrayList<ArrayList<ILoggingEvent>>();

                // Repeatedly takes the first remaining event as a group head and sweeps out each
                // later event with an equal message, so groups follow the order of their heads.
                // For example, messages A, B, A, C give groups [A, A], [B], [C].
                while( eventsInCategory.size() > 0 )
                {
                    ArrayList<ILoggingEvent> similarEvents =
                            new ArrayList<ILoggingEvent>();

                    ILoggingEvent origEvent = eventsInCategory.remove( 0 );
                    similarEvents.add( origEvent );

                    Iterator<ILoggingEvent> eventIter = eventsInCategory.iterator();
                    while( eventIter.hasNext() )
                    {
                        ILoggingEvent e = eventIter.next();

                        if( origEvent.getMessage().equals( e.getMessage() ) )
                        {
                            similarEvents.add( e );
                            // Removing through the iterator keeps the sweep valid and stops an
                            // already matched event from heading a group of its own.
                            eventIter.remove();
                        }
                    }

                    mergedEventList.add( similarEvents );
                }

                // Now, managed blocks of similar events,
                // merge in the tree as one node
                for( ArrayList<ILoggingEvent> events : mergedEventList )
                {
                    MutableTreeNode categoryNode = getChildWithCategory( rootNode, category );
                    if( categoryNode != null )
                    {
                        DefaultMutableTreeNode node =
                            new DefaultMutableTreeNode( events.get( 0 ) );
                        // Each group is inserted at index 0, so later groups appear above earlier
                        // ones.
                        categoryNode.insert( node, 0 );

                        // Remove the event we just added as root
                        events.remove( 0 );

                        // Sort the remaining events by timestamp
                        Collections.sort( events, new Comparator<ILoggingEvent>() {
                            public int compare( ILoggingEvent e1, ILoggingEvent e2 )
                            {
                                return Long.compare( e1.getTimeStamp(), e2.getTimeStamp() );
                            }
                        });

                        // Add children
                        for( int i = 0; i < events.size(); i++ )
                        {
                            // The remaining events were sorted ascending and each is inserted at
                            // the front, so the newest sits first under the head; the head itself
                            // is not part of that sort.
                            node.insert( new DefaultMutableTreeNode( events.get( i ) ), 0 );
                        }
                    }
                }
            }
        }

        /**
         * Places each event directly under its category node, newest first, by sorting ascending
         * by timestamp and then inserting each event at index 0.
         */
        private void buildUnmergedEventNodes( MutableTreeNode rootNode, TreeSet<String> categoryNames )
        {
            for( String category : categoryNames )
            {
                // Just dump all events in their respective categories
                ArrayList<ILoggingEvent> eventsInCategory = new ArrayList<ILoggingEvent>();

                for( ILoggingEvent e : loggingEventList )
                {
                    String loggerName =
                            e.getLoggerName().substring( e.getLoggerName().lastIndexOf( '.' ) + 1 );
                    if( category.equals( loggerName ) )
                    {
                        eventsInCategory.add( e );
                    }
                }

                Collections.sort( eventsInCategory, new Comparator<ILoggingEvent>() {
                public int compare( ILoggingEvent e1, ILoggingEvent e2 )
                {
                return Long.compare( e1.getTimeStamp(), e2.getTimeStamp() );
                }
                });

                for( ILoggingEvent e : eventsInCategory )
                {
                    MutableTreeNode categoryNode = getChildWithCategory( rootNode, category );
                    if( categoryNode != null )
                    {
                        DefaultMutableTreeNode node =
                                new DefaultMutableTreeNode( e );
                        categoryNode.insert( node, 0 );
                    }
                }
            }
        }

        /**
         * Collects the distinct category names in sorted order and adds one String-carrying node
         * per name. Inserting each at index 0 reverses the order, so names A, B, C appear as C, B,
         * A. The returned set drives the later build and flatten steps.
         */
        private TreeSet<String> buildCategoryNodes( MutableTreeNode rootNode )
        {
            TreeSet<String> categoryNames = new TreeSet<String>();
            for( ILoggingEvent e : loggingEventList )
            {
                // The category is the text after the last dot; for a name without a dot,
                // lastIndexOf gives -1, the substring starts at 0 and the whole name is used.
                String loggerName =
                    e.getLoggerName().substring( e.getLoggerName().lastIndexOf( '.' ) + 1 );

                categoryNames.add( loggerName );
            }

            // Now add all category nodes, each to the front
            // of the child list
            for( String s : categoryNames )
            {
                DefaultMutableTreeNode node =
                    new DefaultMutableTreeNode( s );
                rootNode.insert( node, 0 );
            }

            return categoryNames;
        }

        /**
         * Look for a child with a String category name in it.
         *
         * @param rootNode the node to get children from.
         * @param category the category name.
         * @return the child mutable tree node object with the specified category name
         */
        @Nullable
        private MutableTreeNode getChildWithCategory( @Nonnull MutableTreeNode rootNode, @Nullable String category )
        {
            // The unchecked cast relies on each child being a DefaultMutableTreeNode, which holds
            // for every node built in this class.
            Enumeration<DefaultMutableTreeNode> childNodes = (Enumeration<DefaultMutableTreeNode>) rootNode.children();
            while( childNodes.hasMoreElements() )
            {
                DefaultMutableTreeNode node = childNodes.nextElement();

                // Matches on the node's user object, so only category nodes, whose user object is
                // the name String, can match; event nodes compare unequal.
                if( node.getUserObject().equals( category ) )
                {
                    return node;
                }
            }

            return null;
        }

        /**
         * Replaces the first matching prefix from abbrev with its partner and keeps the rest;
         * names matching no prefix are returned unchanged. For example, org.jgroups.protocols.FD
         * becomes jgroups.protocols.FD.
         */
        private String compress( String name )
        {
            for( int i = 0; i < abbrev.length; i += 2 )
            {
                if( name.startsWith( abbrev[i] ) )
                {
                    return abbrev[i + 1] + name.substring( abbrev[i].length(), name.length() );
                }
            }

            return name;
        }
    }

    /**
     * Draws event nodes with a level icon, a time label and the raw message as tool tip; category
     * nodes keep the default look.
     */
    private class LoggingEventRenderer extends DefaultTreeCellRenderer
    {
        private ImageIcon traceIcon;
        private ImageIcon debugIcon;
        private ImageIcon infoIcon;
        private ImageIcon warnIcon;
        private ImageIcon errorIcon;
        /**
         * Shows only the time of day, in 12-hour form with an AM/PM marker.
         */
        private DateFormat dfTime = new SimpleDateFormat( "h:mm:ssa" );

        public LoggingEventRenderer()
        {
            traceIcon = new ImageIcon( LogViewerTab.class.getResource( "images/step_16.png" ) );
            debugIcon = new ImageIcon( LogViewerTab.class.getResource( "images/bug_yellow_16.png" ) );
            infoIcon = new ImageIcon( LogViewerTab.class.getResource( "images/information_16.png" ) );
            warnIcon = new ImageIcon( LogViewerTab.class.getResource( "images/sign_warning_16.png" ) );
            errorIcon = new ImageIcon( LogViewerTab.class.getResource( "images/error_16.png" ) );
        }

        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected,
                                                       boolean expanded, boolean leaf, int row, boolean hasFocus )
        {
            // Called first so the default text, colours and icons are set; the code below
            // overrides them only for event nodes.
            super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );

            if( value != null && value instanceof DefaultMutableTreeNode )
            {
                Object obj = ((DefaultMutableTreeNode) value).getUserObject();

                if( obj instanceof ILoggingEvent )
                {
                    ILoggingEvent loggingEvent = (ILoggingEvent) obj;

                    Level level = loggingEvent.getLevel();
                    // Levels other than these five keep whatever icon the default renderer chose.
                    if( level == Level.TRACE )
                        setIcon( traceIcon );
                    if( level == Level.DEBUG )
                        setIcon( debugIcon );
                    if( level == Level.INFO )
                        setIcon( infoIcon );
                    if( level == Level.WARN )
                        setIcon( warnIcon );
                    if( level == Level.ERROR )
                        setIcon( errorIcon );

                    // Set the text
                    int childCount = ((DefaultMutableTreeNode) value).getChildCount();
                    // DateFormat.format accepts the long timestamp because it takes any Number as
                    // a time in milliseconds.
                    String label = dfTime.format( loggingEvent.getTimeStamp() );
                    // Only merged group heads have children, and the count adds one for the head
                    // itself, so a head with two children shows its time followed by (3).
                    if( childCount > 0 )
                        setText( label + " (" + String.valueOf( childCount + 1 ) + ")" );
                    else
                        setText( label );

                    // The tool tip uses the raw message, before argument substitution.
                    setToolTipText( loggingEvent.getMessage() );
                }
            }

            return this;
        }
    }
}
