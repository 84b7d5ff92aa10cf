/*
 * A Swing panel listing the alarm definitions of one configuration, sorted by name with an
 * alphanumeric comparator, with add and delete actions, copy and paste through a transfer handler,
 * a per-row override toggle for inherited definitions, and a header button that removes overrides.
 * init has to run before the panel is used, since the model, renderer, actions and mouse handling
 * all read the controller and configuration it stores. An empty configuration is shown as a single
 * placeholder row that offers to add an alarm and is filtered out of every selection. Model
 * rebuilds and selection changes notify SelectedAlarmListeners, and user edits go through
 * modified(), which calls the onModify hook.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.alarms;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.tags.editing.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.dialog.TagDialogHeader;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class AlarmListPanel extends JPanel {

    /**
     * Placeholder row, compared by identity; it is an AlarmDefinition so that the renderer's cast
     * and getName call also work on it.
     */
    protected static final AlarmDefinition NO_DEFS_SENTINEL = new BasicAlarmDefinition();

    protected EventListenerList listenerList = new EventListenerList();

    private JList list;
    private AlarmListController controller;
    private AlarmConfiguration alarmConfig;
    private Action newAlarm;
    private Action deleteAlarm;
    /**
     * Header button, shown only when the whole alarm configuration extends an inherited one.
     */
    private final RemoveOverridesButton overrideControl = new RemoveOverridesButton();

    public JPanel listPanel;

    public AlarmListPanel() {
        super();
        initComponents();
        list.setTransferHandler( new AlarmTransferHandler() );
    }

    protected void initComponents() {
        setLayout( new BorderLayout() );

        newAlarm = new BaseAction( "Actions.Add", VectorIcons.get( "add" ) ) {
            public void actionPerformed( ActionEvent e ) {
                addNewDefinition();
            }
        };
        deleteAlarm = new BaseAction( "Actions.Delete", VectorIcons.get( "delete" ) ) {
            public void actionPerformed( ActionEvent e ) {
                deleteSelectedAlarms();
            }
        };
        deleteAlarm.setEnabled( false );

        JPanel toolbar = VerticalToolbar.fromActions( newAlarm, deleteAlarm );
        toolbar.setBorder( BorderFactory.createEmptyBorder( 0, 8, 0, 8 ) );
        add( toolbar, BorderLayout.EAST );

        list = new JList( new AlarmModel() );
        list.setCellRenderer( new AlarmRenderer() );
        list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        // Selecting the placeholder row neither updates the buttons nor notifies listeners.
        list.getSelectionModel().addListSelectionListener( e -> {
            if (list.getSelectedValue() == NO_DEFS_SENTINEL) {
                return;
            }
            refreshButtonStates();
            fireSelectedAlarmChanged();
        } );
        list.addMouseListener( new MouseAdapterEx() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press on a row's icon area toggles that row's override, but only when the
                // configuration is inherited. The row is taken from the press point, not from the
                // selection.
                if (controller.isConfigInherited() && list.getSelectedValue() != NO_DEFS_SENTINEL && isOverrideClicked(e.getPoint())) {
                    toggleOverride((AlarmDefinition) list.getModel().getElementAt(list.locationToIndex(e.getPoint())));
                }
            }

            @Override
            public void mouseClicked( MouseEvent e ) {
                if ( ( e.getButton() & MouseEvent.BUTTON1 ) > 0 &&
                     e.getClickCount() == 2 && list.getSelectedValue() == NO_DEFS_SENTINEL ) {
                    // Double-clicking the placeholder row does the same as the Add action.
                    addNewDefinition();
                }
            }
        } );
        list.setBorder( BorderFactory.createEmptyBorder( 4, 0, 0, 0 ) );

        final JPanel headerPanel = new JPanel(new MigLayout("ins 0, fill, nogrid, hidemode 3"));
        headerPanel.add(TagDialogHeader.Factory.plain(BundleUtil.i18n("tags.editing.prop.alarms")));
        headerPanel.add(overrideControl, "gapleft 8");

        listPanel = new JPanel(new MigLayout("ins 0, fill"));
        listPanel.add( new JScrollPane( list ), "push, grow" );

        add( headerPanel, BorderLayout.NORTH );
        add( listPanel, BorderLayout.CENTER );

    }

    /**
     * Tests whether a point lies on a row's icon area: vertically inside the cell minus the
     * renderer's insets, and horizontally from 8 px left of the icon start to 16 px past the left
     * inset. With the renderer's 4/8/4/4 border and a cell at x 0, y 40, height 30, the area is x
     * 0..24, y 44..66.
     */
    private boolean isOverrideClicked(final Point point) {
        final int index = list.locationToIndex(point);

        if (index == -1) {
            return false;
        }

        final AlarmRenderer renderer = (AlarmRenderer) list.getCellRenderer();
        final Insets insets = renderer.getInsets();
        final Rectangle cellBounds = list.getCellBounds(index, index);
        final int iconX = cellBounds.x + insets.left;
        final int iconWidth = 8;
        return ((cellBounds.y + insets.top) <= point.y && point.y <= (cellBounds.y + cellBounds.height - insets.bottom)) &&
                ((iconX - iconWidth) <= point.x && point.x <= ((cellBounds.x + insets.left + (iconWidth * 2))));
    }


    /**
     * Toggles an {@code AlarmDefinition} from overridden to non-overridden. If the {@code AlarmDefinition} is
     * non-inherited then no action is taken.
     *
     * @param def the {@code AlarmDefinition} to toggle the override state for.
     */
    protected void toggleOverride(final AlarmDefinition def) {
        // An overridden inherited definition is removed by name; a non-overridden one gets a copy
        // added. The model is then rebuilt because the stored definitions changed.
        if (alarmConfig.isInherited(def)) {
            if (alarmConfig.isOverridden(def)) {
                alarmConfig.remove(def.getName());
            } else {
                alarmConfig.add(new BasicAlarmDefinition(def));
            }

            refresh(true);
            modified();
        }
    }

    /**
     * Called whenever an alarm is modified.
     * <p>
     * Delegates to {onModify}.
     */
    private void modified() {
        onModify();
        // The Delete action's state and the header button both depend on the configuration, so
        // they are recomputed after every edit.
        refreshButtonStates();
        overrideControl.update();
    }

    /**
     * Hook method for subclasses. Called whenever an alarm is modified.
     */
    protected void onModify() {
    }

    /**
     * Binds Ctrl+X, Ctrl+C and Ctrl+V on this panel to the TransferHandler cut, copy and paste
     * actions by their action names.
     */
    protected void initEvents() {
        ActionMap map = getActionMap();
        map.put( TransferHandler.getCutAction().getValue( Action.NAME ), TransferHandler.getCutAction() );
        map.put( TransferHandler.getCopyAction().getValue( Action.NAME ), TransferHandler.getCopyAction() );
        map.put( TransferHandler.getPasteAction().getValue( Action.NAME ), TransferHandler.getPasteAction() );

        InputMap imap = getInputMap();
        imap.put( KeyStroke.getKeyStroke( "ctrl X" ), TransferHandler.getCutAction().getValue( Action.NAME ) );
        imap.put( KeyStroke.getKeyStroke( "ctrl C" ), TransferHandler.getCopyAction().getValue( Action.NAME ) );
        imap.put( KeyStroke.getKeyStroke( "ctrl V" ), TransferHandler.getPasteAction().getValue( Action.NAME ) );
    }

    /**
     * Add is enabled whenever there is a configuration. Delete needs a real selection, and while
     * the configuration is inherited it stays disabled if any selected definition is inherited.
     */
    protected void refreshButtonStates() {
        if ( alarmConfig == null ) {
            newAlarm.setEnabled( false );
            deleteAlarm.setEnabled( false );
        } else {
            newAlarm.setEnabled( true );
            if (list.getSelectedValue() == NO_DEFS_SENTINEL || list.getSelectedIndex() < 0 || getAlarmConfig() == null) {
                deleteAlarm.setEnabled(false);
            } else {
                boolean canDelete = true;
                for (AlarmDefinition def : getSelectedAlarms()) {
                    if (controller.isConfigInherited() && getAlarmConfig().isInherited(def)){
                        canDelete = false;
                        break;
                    }
                }
                deleteAlarm.setEnabled(canDelete);
            }
        }
    }

    /**
     * The model is rebuilt before the selection is cleared; the rebuild already notifies selection
     * listeners. The list is disabled when no configuration is given.
     */
    public void init( final AlarmListController controller, AlarmConfiguration alarmConfig ) {
        this.controller = controller;
        this.alarmConfig = alarmConfig;
        ( (AlarmModel) list.getModel() ).refresh();
        getSelectionModel().clearSelection();
        list.setEnabled( alarmConfig != null );
        overrideControl.update();
        refreshButtonStates();
    }

    public AlarmConfiguration getAlarmConfig() {
        return alarmConfig;
    }

    public ListSelectionModel getSelectionModel() {
        return list.getSelectionModel();
    }

    public List<AlarmDefinition> getSelectedAlarms() {
        return getSelectedAlarms( list );
    }

    /**
     * Drops the placeholder from the selected values, so an empty list comes back when only the
     * placeholder or nothing is selected.
     */
    protected List<AlarmDefinition> getSelectedAlarms( JList list ) {
        Object[] sel = list.getSelectedValues();
        List<AlarmDefinition> ret = new ArrayList<AlarmDefinition>();
        if ( sel != null ) {
            for ( Object o : sel ) {
                if (o != NO_DEFS_SENTINEL) {
                    ret.add((AlarmDefinition) o);
                }
            }
        }
        return ret;
    }

    /**
     * rebuildModel re-reads and re-sorts the definitions, otherwise the rows are only repainted.
     * The old selection is then reselected by value and listeners are told.
     */
    public void refresh( boolean rebuildModel ) {
        Object sel = list.getSelectedValue();
        if ( rebuildModel ) {
            ( (AlarmModel) list.getModel() ).refresh();
        } else {
            ( (AlarmModel) list.getModel() ).refreshDisplay();
        }
        if ( sel != null ) {
            list.setSelectedValue( sel, true );
            fireSelectedAlarmChanged();
        }
    }

    /**
     * Needs a configuration; the Add action that calls this is disabled when init received none.
     */
    protected void addNewDefinition() {
        AlarmDefinition newDef = new BasicAlarmDefinition();
        newDef.setName( "Alarm" );
        List<AlarmDefinition> existing = new ArrayList<AlarmDefinition>( alarmConfig.getDefinitions() );
        addDefinitions( Arrays.asList( newDef ) );
        // addDefinitions stores a renamed copy, so the row to select is the definition that was
        // not present before.
        for ( AlarmDefinition def : alarmConfig.getDefinitions() ) {
            if ( !existing.contains( def ) ) {
                list.setSelectedValue( def, true );
                break;
            }
        }
        modified();
        fireSelectedAlarmChanged();
    }

    /**
     * Each incoming definition is copied and renamed with NameUtil.nextName, using a validator
     * that reports a name as taken when the configuration already holds it. Copies are added one
     * at a time, so names given earlier in the same batch count as taken too. Both the Add action
     * and paste come through here.
     */
    protected void addDefinitions( List<AlarmDefinition> defs ) {
        NameUtil.NameValidator v = value -> alarmConfig != null && alarmConfig.get( value ) != null;

        defs.stream().map( BasicAlarmDefinition::new ).forEach( def -> {
            String name = NameUtil.nextName( def.getName(), v );
            def.setName( name );
            alarmConfig.add( def );
        } );
        ( (AlarmModel) list.getModel() ).refresh();
    }

    protected void deleteSelectedAlarms() {
        List<AlarmDefinition> sel = getSelectedAlarms();
        // modified() runs after the removal so the hook and buttons see the reduced configuration.
        deleteAlarms( sel );
        modified();
    }

    private void clearConfig() {
        if ( alarmConfig != null ) {
            deleteAlarms( alarmConfig.getDefinitions() );
        }
    }

    /**
     * Removes each definition by name, rebuilds the model and selects row 0, which is the
     * placeholder when nothing remains, then notifies listeners. Null or empty input changes
     * nothing.
     */
    private void deleteAlarms( List<AlarmDefinition> defs ) {
        if ( alarmConfig != null && defs != null && defs.size() > 0 ) {
            for ( AlarmDefinition d : defs ) {
                alarmConfig.remove( d.getName() );
            }

            ( (AlarmModel) list.getModel() ).refresh();
            if ( list.getModel().getSize() == 0 ) {
                list.clearSelection();
            } else {
                list.setSelectedIndex( 0 );
            }
            fireSelectedAlarmChanged();
        }
    }

    public void addSelectedAlarmListener( SelectedAlarmListener listener ) {
        listenerList.add( SelectedAlarmListener.class, listener );
    }

    public void removeSelectedAlarmListener( SelectedAlarmListener listener ) {
        listenerList.remove( SelectedAlarmListener.class, listener );
    }

    /**
     * EventListenerList stores class and listener pairs, so the loop steps by two from the end and
     * calls only SelectedAlarmListeners.
     */
    protected void fireSelectedAlarmChanged() {
        Object[] listeners = listenerList.getListenerList();
        for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if ( listeners[i] == SelectedAlarmListener.class ) {
                ( (SelectedAlarmListener) listeners[i + 1] ).selectedAlarmsChanged();
            }
        }
    }

    /**
     * List model over the configuration's definition list. A null or empty list reports a size of
     * 1 so that the placeholder row can be shown at index 0.
     */
    protected class AlarmModel extends AbstractListModel {

        List<AlarmDefinition> model;
        AlphanumComparator comp = new AlphanumComparator();

        @Override
        public int getSize() {
            return model != null && model.size() != 0 ? model.size() : 1;
        }

        @Override
        public Object getElementAt( int index ) {
            return model != null && (model.size() != 0 || index != 0) ?
                    model.get( index ) : NO_DEFS_SENTINEL;
        }

        public void refresh() {
            model = alarmConfig == null ? null : alarmConfig.getDefinitions();
            if ( model != null ) {
                // Sorts the list that getDefinitions returned, in place; the alphanumeric
                // comparison puts "Alarm 2" before "Alarm 10".
                Collections.sort( model, ( o1, o2 ) -> comp.compare( o1.getName(), o2.getName() ) );
            }
            fireContentsChanged( this, 0, getSize() );
            // Every rebuild notifies selection listeners, even when the selection itself did not
            // change.
            fireSelectedAlarmChanged();
        }

        /**
         * Repaints rows after a definition's fields change without re-reading or re-sorting the
         * definitions.
         */
        public void refreshDisplay() {
            fireContentsChanged( this, 0, getSize() );
        }
    }

    protected class AlarmRenderer extends DefaultListCellRenderer {
        private String tooltipText = BundleUtil.i18n( "TagEditor.OverrideControl.Tooltip" );

        public AlarmRenderer() {
            setFont( getFont().deriveFont( 12f ) );
            setIconTextGap( 8 );
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {

            // The cast also holds for the placeholder, which is a BasicAlarmDefinition; its text
            // and icon are replaced below.
            JLabel c = (JLabel) super.getListCellRendererComponent( list, ( (AlarmDefinition) value ).getName(), index, isSelected, cellHasFocus );
            
            setToolTipText(null);

            if ( value == NO_DEFS_SENTINEL ) {
                c.setText( "New Alarm..." );
                c.setIcon( VectorIcons.get( "add" ).scaleToSize( 12 ) );
            } else {
                AlarmDefinition def = (AlarmDefinition) value;

                // HTML label: the name is bold, white when selected, black when enabled (enabled
                // is assumed when unset) and gray when disabled. It is followed by mode and
                // priority, which default to Equality and Low.
                String txt = "<html><b><font color='";
                if ( isSelected ) {
                    txt += "white'>";
                } else if ( def.getNonNull( CommonAlarmProperties.Enabled, true ) ) {
                    txt += "black'>";
                } else {
                    txt += "gray'>";
                }

                String subTextColor = isSelected ? "white'>" : "gray'>";
                txt += def.getName() +
                       "</font></b> - " +
                       "<font color='" + subTextColor +
                       def.getNonNull( AlarmModeProperties.Mode, AlarmMode.Equality ) + ", " +
                       def.getNonNull( CommonAlarmProperties.Priority, AlarmPriority.Low ) +
                       "</font>";

                c.setText( txt );

                // Only inherited definitions get an override icon and the tooltip, which matches
                // the icon area that mouse presses test.
                if ( getAlarmConfig().isInherited( def ) ) {
                    if (getAlarmConfig().isOverridden(def)) {
                        c.setIcon(OverrideControl.OVERRIDE_ICON);
                    } else {
                        final Icon icon = isSelected ?
                                OverrideControl.NON_OVERRIDE_ICON_SELECTED : OverrideControl.NON_OVERRIDE_ICON;
                        c.setIcon(icon);
                    }
                    setToolTipText(tooltipText);
                } else {
                    c.setIcon( null );
                }
            }
            // The 8 px left inset here is the inset that isOverrideClicked reads back from the
            // renderer.
            c.setBorder( new EmptyBorder( 4, 8, 4, 4 ) );
            return c;
        }

        @Override
        public String getToolTipText( MouseEvent event) {
            Point p = event.getPoint();
            return p.x >= 0 && p.x <= 24 ? getToolTipText() : null;
        }
    }

    /**
     * Supports copying only; a paste adds the data through addDefinitions, so pasted alarms always
     * arrive as renamed copies.
     */
    protected class AlarmTransferHandler extends TransferHandler {

        protected Transferable createTransferable( JComponent c ) {
            if ( c instanceof JList ) {
                // Copies the selected definitions without the placeholder; with nothing real
                // selected it returns null and nothing is transferred.
                List<AlarmDefinition> alarms = getSelectedAlarms( (JList) c );
                if ( alarms != null && alarms.size() > 0 ) {
                    ArrayList<AlarmDefinition> transfer = new ArrayList<AlarmDefinition>();
                    for ( AlarmDefinition d : alarms ) {
                        transfer.add( new BasicAlarmDefinition( d ) );
                    }
                    return new LocalObjectTransferable( transfer );
                }
            }
            return null;
        }

        public boolean importData( JComponent comp, Transferable t ) {
            DataFlavor flav = LocalObjectTransferable.flavorForClass( ArrayList.class );
            if ( t.isDataFlavorSupported( flav ) && comp instanceof JList ) {
                try {
                    @SuppressWarnings( "unchecked" )
                    List<AlarmDefinition> data = (List<AlarmDefinition>) t.getTransferData( flav );
                    // An empty list is still accepted; a failed read shows an error dialog and
                    // reports failure.
                    if ( data != null && data.size() > 0 ) {
                        addDefinitions( data );
                    }
                    return true;
                } catch ( Exception e ) {
                    ErrorUtil.showError( "Error pasting alarms.", e );
                }
            }
            return false;
        }

        @Override
        public int getSourceActions( JComponent c ) {
            return TransferHandler.COPY;
        }
    }

    private class RemoveOverridesButton extends OverrideControl {
        /**
         * Set while update changes the button's state, so that the action listener does not call
         * reset during that change.
         */
        private boolean paused;

        private RemoveOverridesButton() {
            super();
            setToolTipText( BundleUtil.i18n( "TagEditor.RemoveOverrides.Tooltip" ) );
            setFocusPainted( false );
            addActionListener( e -> {
                // Only the user unselecting the button resets the alarms property; the listener
                // ignores selection.
                if ( !paused && !isSelected() ) {
                    controller.reset();
                }
            } );
        }

        private void update() {
            paused = true;
            // The button is shown and selected only when the tag is inherited and its alarm
            // configuration extends the inherited one.
            boolean present = controller != null && controller.isInherited() && controller.isConfigExtended();
            setVisible( present );
            setSelected( present );
            paused = false;
        }
    }

    public interface SelectedAlarmListener extends EventListener {
        public void selectedAlarmsChanged();
    }

    /**
     * Every method has a default, so a bare implementation behaves like a tag with no inheritance
     * and a reset that does nothing.
     */
    public interface AlarmListController {
        default void reset() {
        }

        default boolean isInherited() {
            return false;
        }

        default boolean isConfigInherited() {
            return false;
        }

        default boolean isConfigExtended() {
            return false;
        }
    }
}
