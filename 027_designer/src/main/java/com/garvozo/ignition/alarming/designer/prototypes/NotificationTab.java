/*
 * Edits a notification block in the designer: an ordered list of notification profile names,
 * per-profile settings and a delay between notifications, all written straight into the block's
 * PropertySet. ProfileChooserPanel shows the list and fires "selectedIndex", and the tab then
 * rebuilds the property table while a SwingWorker fetches the chosen profile's properties over
 * RPC. Each table row is a JideProperty that reads and writes a nested set for its profile inside
 * the block. Rows with an expression source use BoundPropertyEditor, whose button slides to a
 * second pane holding an expression editor; commitEdit, or the back link, writes that expression
 * into the selected row.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CustomMenu;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.DefaultPropertyPane;
import com.garvozo.ignition.designer.propertyeditor.config.table.OptionEditor;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.BooleanCellEditor;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StringCellEditor;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * TIME_BETWEEN_NOTIFICATIONS and NOTIFICATION_PROFILES are used unqualified here and come in
 * through the implemented NotificationBlockProperties.
 */
class NotificationTab extends JPanel implements NotificationBlockProperties {
    /**
     * Default for getArray, so a block with no stored profiles yields a zero-length array rather
     * than null.
     */
    private static final String[] EMPTY = new String[0];

    /**
     * Shared by every part of the tab; the spinner, the chooser and each JideProperty write into
     * it as soon as a value changes.
     */
    PropertySet block;

    ProfileChooserPanel chooser;
    PropertyPane propertyPane;
    PropertyTable propertyTable;
    LoadingLabel loadingLabel;

    JLabel exprLabel;
    LinkButton backLink;
    ExpressionEditor expressionEditor;
    AlarmPropCustomizer menu;

    /**
     * Pane 0 holds the property table with its loading overlay and pane 1 the expression editor,
     * in the order they are added in the constructor.
     */
    SlidingPane slider;


    /**
     * Shows seconds while the block stores milliseconds.
     */
    JSpinner delayBetween;

    /**
     * Two separate instances, because setCurrentProperty resets the text field; if one instance
     * also painted other rows, that would overwrite the text of the row being edited.
     */
    BoundPropertyEditor expressionCellEditor = new BoundPropertyEditor();
    BoundPropertyEditor expressionCellRenderer = new BoundPropertyEditor();


    public NotificationTab(DesignerContext context, PropertySet block) {
        this.block = block;
        chooser = new ProfileChooserPanel();

        JLabel delayBetweenHeader = new JLabel(BundleUtil.i18n("alarm.NotificationBlock.DelayBetween"));
        // The stored value is in milliseconds, so 300000 becomes 300 seconds; integer division
        // drops any remainder, and a missing value gives 0.
        int delay = TypeUtilities.toInteger(this.block.getNonNull(TIME_BETWEEN_NOTIFICATIONS,0L) / 1000);
        // Minimum 0 and a step of 60, so each arrow click moves the delay by one minute.
        delayBetween = new JSpinner(new SpinnerNumberModel(delay, 0, Integer.MAX_VALUE, 60));
        delayBetween.setToolTipText(BundleUtil.i18n("alarm.NotificationBlock.DelayBetween.Tooltip"));
        // delayBetweenListener is declared below, but field initializers run before the
        // constructor body, so it is already set here.
        delayBetween.addChangeListener(delayBetweenListener);


        // Sets up JIDE's default converters and cell editors before the PropertyTable below is
        // created.
        ObjectConverterManager.initDefaultConverter();
        CellEditorManager.initDefaultEditor();


        propertyTable = new PropertyTable();
        // A single click starts editing, so the binding button of an expression row reacts to the
        // first click.
        propertyTable.setClickCountToStart(1);
        propertyTable.setRowHeight(20);
        propertyPane = new DefaultPropertyPane(propertyTable);
        propertyPane.setShowDescription(false);

        loadingLabel = new LoadingLabel();
        // Stays hidden until a NotificationProfilePropertyLoader shows it, and is hidden again in
        // that loader's done().
        loadingLabel.setVisible(false);
        loadingLabel.setBackground(LoadingLabel.SEMI_TRANSPARENT);
        loadingLabel.setFillBackground(true);


        JPanel editorPanel = new JPanel(new MigLayout("ins 0, fill"));
        exprLabel = new HeaderLabel("");
        backLink = new LinkButton(backAction);
        // StringWithReferences mode, so the edited text is a string that can hold property
        // references.
        expressionEditor = new ExpressionEditor(context.getExpressionFunctionFactory(), ExpressionEditor.Mode.StringWithReferences);
        // The menu is given the editor's own code editor, so choosing an alarm property inserts
        // its reference into the expression being edited.
        menu = new AlarmPropCustomizer(new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(
            expressionEditor.getCodeEditor()
        ));
        expressionEditor.addContextMenu(new CustomMenu("TagEditor.Alarming.AlarmPropReference.Name", VectorIcons.get("property"), menu));
        expressionEditor.addToolbarAction(new CustomMenuPopupAction("TagEditor.Alarming.AlarmPropReference", VectorIcons.get("property"), menu));
        editorPanel.add(exprLabel);
        editorPanel.add(backLink, "gapleft 2cm, wrap");
        editorPanel.add(expressionEditor, "spanx 2, push,grow");


        // ensure the loading panel is on top
        JPanel propertyLoadingHolder = new JPanel(new FillingLayout()) {
            // Returning false tells Swing the children may overlap, so it paints all of them and
            // the loading label can cover the property pane.
            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }
        };

        // Swing paints lower-indexed children last, so adding the label first puts it on top of
        // the property pane.
        propertyLoadingHolder.add(loadingLabel);
        propertyLoadingHolder.add(propertyPane);

        // The add order fixes the pane indices 0 and 1 used by setSelectedPane and commitEdit.
        slider = new SlidingPane();
        slider.add(propertyLoadingHolder);
        slider.add(editorPanel);


        setLayout(new MigLayout("fill"));
        add(chooser, "pushx, growx, wrap u");
        add(slider, "push, grow, wrap");
        add(delayBetweenHeader,"split");
        add(delayBetween);

        // Fires only from ProfileChooserPanel.setSelectedIndex, and only when the index really
        // changes.
        chooser.addPropertyChangeListener("selectedIndex", evt -> {
            int index = ((Integer)evt.getNewValue()).intValue();
            chooserIndexChanged(index);
        });


        // The chooser still reports -1 here because it selects index 0 later through invokeLater,
        // so this first call only empties the table; the deferred selection then fires the
        // listener above.
        chooserIndexChanged(chooser.getSelectedIndex());
    }

    /**
     * Turns the spinner's seconds back into milliseconds, so 120 is stored as 120000.
     */
    private ChangeListener delayBetweenListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            Number num = (Number)delayBetween.getModel().getValue();
            block.set(TIME_BETWEEN_NOTIFICATIONS, num.longValue() * 1000L);
        }
    };

    /**
     * An index of -1 means no selection, which gives a null profile and leaves the table empty
     * without starting a loader; any other index must lie inside getArray().
     */
    protected void chooserIndexChanged(int index) {
        String profile = null;
        if (index >= 0) {
            profile = getArray()[index];
        }
        rebuildUI(profile);
    }

    /**
     * Acts only while the expression pane is showing; the text goes to whichever row is selected
     * in the table, and with no selected row it is dropped.
     */
    public void commitEdit() {
        if (slider.getSelectedPane() == 1) {
            int row = propertyTable.getSelectedRow();
            if (row >= 0) {
                Property prop =  ((PropertyTableModel)propertyTable.getModel()).getPropertyAt(row);
                prop.setValue(expressionEditor.getExpression());
            }
        }
    }

    /**
     * Callers never change the returned array in place; they build new ones with ArrayUtils and
     * store them through writeArray.
     */
    private String[] getArray() {
        return block.getNonNull(NOTIFICATION_PROFILES,EMPTY);
    }

    /**
     * Commits before sliding back, so the text in the expression editor is written to the property
     * before the table is shown again.
     */
    private final Action backAction = new AbstractAction(BundleUtil.get().getStringLenient("words.back"),
        VectorIcons.get("arrow-left")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            commitEdit();
            slider.setSelectedPane(0);
        }
    };


    /**
     * Returns to the table pane and empties the table at once, so rows of the previous profile are
     * not shown while the new ones load.
     */
    private void rebuildUI(String profileName) {
        slider.setSelectedPane(0);
        List<JideProperty> list = Collections.emptyList();
        propertyTable.setModel(new PropertyTableModel(list));
        propertyTable.expandAll();
        if (profileName != null)
            new NotificationProfilePropertyLoader(profileName).execute();
    }

    /**
     * Shows one ProfilePanel per stored profile plus the controls to add more, and keeps track of
     * which row is selected.
     */
    private class ProfileChooserPanel extends JPanel {

        /**
         * -1 means no selection; otherwise it indexes both panels and getArray().
         */
        int selectedIndex = -1;

        NotificationDropdown dropdown = new NotificationDropdown();

        IconButton addMore;
        List<ProfilePanel> panels = Lists.newArrayList();

        ProfileChooserPanel() {
            super(new MigLayout("ins 0, fillx"));

            // Acts only on SELECTED events and ignores the blank none entry. A profile already in
            // the list raises a warning and the dropdown is cleared in a later event rather than
            // inside this listener; any other profile is appended.
            dropdown.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String profile = dropdown.getSelectedItem();
                    if (StringUtils.isNotBlank(profile)) {
                        String[] existing = getArray();
                        if (ArrayUtils.contains(existing, profile)) {
                            ErrorUtil.showWarning(BundleUtil.i18n("alarm.NotificationBlock.RepeatedProfile"));
                            EventQueue.invokeLater(() -> dropdown.setSelectedItem(null));
                        }
                        else
                            writeArray(ArrayUtils.add(existing,profile));
                    }
                }
            });


            // Hides itself and shows the dropdown in its place; buildUI swaps them back once a
            // profile has been added.
            addMore = new IconButton(VectorIcons.get("add"), "alarm.NotificationBlock.AddMore.Desc") {
                @Override
                protected void onPress(MouseEvent e) {
                    setVisible(false);
                    dropdown.setVisible(true);
                }
            };

            buildUI();

            // Deferred because the tab adds its "selectedIndex" listener only after this
            // constructor returns; the deferred change therefore reaches that listener and
            // triggers the first load.
            EventQueue.invokeLater(() -> {
                if (getArray().length > 0)
                    setSelectedIndex(0);
            });
        }


        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Does nothing when the index is unchanged; otherwise it clears the old panel's highlight,
         * sets the new one and fires. Any index other than -1 must have a matching entry in
         * panels.
         */
        public void setSelectedIndex(int selectedIndex) {
            if (selectedIndex != this.selectedIndex) {
                int old = this.selectedIndex;
                if (this.selectedIndex != -1)
                    panels.get(this.selectedIndex).setSelected(false);
                this.selectedIndex = selectedIndex;
                if (selectedIndex != -1)
                    panels.get(selectedIndex).setSelected(true);
                firePropertyChange("selectedIndex", old, selectedIndex);
            }
        }

        /**
         * Stores the array at once but rebuilds the rows in a later event. When the list goes from
         * empty to non-empty, as when the first profile is added (old length 0, new length 1),
         * that profile is selected.
         */
        private void writeArray(String[] array) {
            int oldLength = getArray().length;

            block.set(NOTIFICATION_PROFILES,array);
            EventQueue.invokeLater(() -> {
                dropdown.setSelectedItem(null);
                buildUI();
                if (oldLength == 0 && array.length > 0)
                    setSelectedIndex(0);
            });
        }







        /**
         * Recreates every ProfilePanel from getArray(). Up is hidden on the first row and down on
         * the last, so with three profiles row 0 shows only down, row 1 both and row 2 only up.
         * MigLayout's hidemode 3 lets a hidden add button or dropdown take no space.
         */
        private void buildUI() {

            removeAll();
            panels.clear();

            String[] profiles = getArray();
            for (int i=0 ; i<profiles.length ; i++) {
                final ProfilePanel profilePanel = new ProfilePanel(i);
                profilePanel.up.setVisible(i>0);
                profilePanel.down.setVisible(i < profiles.length-1);
                if (i == selectedIndex)
                    profilePanel.setSelected(true);
                panels.add(profilePanel);
                add(profilePanel, "pushx, growx, wrap");
             }
            add(addMore, "ax 100%, hidemode 3");
            add(dropdown, "hidemode 3, wmin 5cm");

            addMore.setVisible(profiles.length > 0);
            dropdown.setVisible(profiles.length == 0);
            revalidate();
            repaint();
        }




        /**
         * The index is fixed when the panel is created; after every write buildUI makes new
         * panels, so each one always matches its position.
         */
        class ProfilePanel extends JPanel {

            private Border normalBorder = new EmptyBorder(1,1,1,1);
            /**
             * Used as a hover highlight while the pointer is over the row.
             */
            private Border mouseoverBorder = UIManager.getBorder("List.focusCellHighlightBorder");


            boolean selected;
            int index;

            IconButton up;
            IconButton down;
            IconButton delete;


            ProfilePanel(int index) {
                super(new MigLayout("ins 0, fillx, hidemode 3"));

                this.index = index;

                // Swaps this profile with the one above; with [A,B,C] and index 2 the array
                // becomes [A,B] and then [A,C,B]. A selected row gets its new index after
                // writeArray's rebuild, since both are queued in that order. If the row above was
                // selected, the field is set directly to this index without firing, because the
                // same profile stays selected.
                up = new IconButton(VectorIcons.get("chevron-up"), "words.up") {
                    @Override
                    protected void onPress(MouseEvent e) {
                        String[] arr = getArray();
                        String value = arr[ProfilePanel.this.index];
                        arr = ArrayUtils.remove(arr,ProfilePanel.this.index);
                        arr = ArrayUtils.add(arr,ProfilePanel.this.index-1,value);
                        writeArray(arr);

                        if (selected)
                            EventQueue.invokeLater(() -> setSelectedIndex(ProfilePanel.this.index-1));
                        else if (ProfileChooserPanel.this.selectedIndex == ProfilePanel.this.index-1)
                            ProfileChooserPanel.this.selectedIndex = ProfilePanel.this.index;
                    }
                };

                // The mirror of up: with [A,B,C] and index 0 the array becomes [B,C] and then
                // [B,A,C], and the selection follows the moved profile or is shifted up by one.
                down = new IconButton(VectorIcons.get("chevron-down"), "words.down") {
                    @Override
                    protected void onPress(MouseEvent e) {
                        String[] arr = getArray();
                        String value = arr[ProfilePanel.this.index];
                        arr = ArrayUtils.remove(arr,ProfilePanel.this.index);
                        arr = ArrayUtils.add(arr,ProfilePanel.this.index+1,value);
                        writeArray(arr);
                        if (selected)
                            EventQueue.invokeLater(() -> setSelectedIndex(ProfilePanel.this.index+1));
                        else if (ProfileChooserPanel.this.selectedIndex == ProfilePanel.this.index+1)
                            ProfileChooserPanel.this.selectedIndex = ProfilePanel.this.index;

                    }
                };

                // The selection is fixed before the write so the rebuild highlights the right row.
                // Deleting the selected row fires -1 and empties the table; a selection after this
                // row drops by one without firing, so deleting row 0 while row 2 is selected
                // leaves row 1 selected.
                delete = new IconButton(VectorIcons.get("delete"), "words.delete") {
                    @Override
                    protected void onPress(MouseEvent e) {
                        if (selected)
                            setSelectedIndex(-1);
                        else if (ProfileChooserPanel.this.selectedIndex > ProfilePanel.this.index)
                            ProfileChooserPanel.this.selectedIndex--;
                        writeArray(ArrayUtils.remove(getArray(),ProfilePanel.this.index));
                    }
                };

                // Shows a one-based position, so index 0 reads "1.".
                JLabel indexLabel = new JLabel(ProfilePanel.this.index+1 + ".");
                JLabel label = new JLabel(getArray()[ProfilePanel.this.index]);
                add(indexLabel);
                add(label,"pushx");
                add(up);
                add(down);
                add(delete);

                setBorder(normalBorder);

                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        setBorder(mouseoverBorder);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        // getDeepestComponentAt finds something only while the point is still
                        // inside this panel, i.e. when the pointer has moved onto one of its
                        // buttons or labels; in that case the highlight stays.
                        Component c = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
                        if (c != null) {
                            if (SwingUtilities.isDescendingFrom(c, ProfileChooserPanel.this))
                                return;
                        }

                        setBorder(normalBorder);
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        // Selecting a row fires "selectedIndex", which makes the tab reload the
                        // property table for that profile.
                        setSelectedIndex(ProfilePanel.this.index);
                    }
                });
            }

            /**
             * Changes only the background; which row is selected is held in
             * ProfileChooserPanel.selectedIndex.
             */
            public void setSelected(boolean selected) {
                this.selected = selected;
                if (selected)
                    setBackground(UIManager.getColor("List.selectionBackground"));
                else
                    setBackground(UIManager.getColor("Panel.background"));

            }
        }
    }

    /**
     * The constructor runs on the event thread and shows the loading label; doInBackground calls
     * the gateway off that thread, and done() installs the rows, shows any error and always hides
     * the label again.
     */
    private class NotificationProfilePropertyLoader extends SwingWorker<List<JideProperty>, Object> {

        String profileName;


        NotificationProfilePropertyLoader(String profileName) {
            this.profileName = profileName;
            loadingLabel.setVisible(true);
        }

        @Override
        protected List<JideProperty> doInBackground() throws Exception {
            AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);

            List<JideProperty> list = Collections.emptyList();
            Collection<NotificationProfileProperty<?>> properties = rpc.getProfileProperties(profileName);
            if (properties != null) {
                // Collections2.transform returns a lazy view that calls its function on each
                // access, so copying it into an ArrayList builds each JideProperty only once.
                list = new ArrayList<>(Collections2.transform(properties, item -> new JideProperty<>(profileName,item)));
            }

            return list;
        }

        @Override
        protected void done() {
            try {
                propertyTable.setModel(new PropertyTableModel(get()));
                propertyTable.expandAll();
            }
            catch (Exception e) {
                ErrorUtil.showError(e);
            }
            finally {
                loadingLabel.setVisible(false);
            }
        }
    }

    /**
     * Adapts one profile property to a table row. A blank display name falls back to the
     * property's name and a blank category to the profile name. The editor is an OptionEditor when
     * options exist, the shared BoundPropertyEditor for expression sources, a checkbox editor for
     * Boolean and a string editor otherwise.
     */
    private class JideProperty<T> extends Property {

        private String profileName;

        private NotificationProfileProperty property;


        public JideProperty(String profileName, NotificationProfileProperty<T> prop) {
            this.profileName = profileName;
            this.property = prop;
            String name = prop.getDisplayName().toString();
            setName(StringUtils.isBlank(name) ? prop.getName() : name);
            String cat = prop.getCategory().toString();
            setCategory(StringUtils.isBlank(cat) ? profileName : cat);
            setDescription(BundleUtil.i18n("alarm.NotificationBlock.ScriptNameFormat", prop.getName()));

            List<ConfigurationProperty.Option<T>> options = prop.getOptions().orElse(null );
            if (options != null) {
                setCellEditor(new OptionEditor(options));
                setTableCellRenderer(new OptionEditor(options));
            }
            else if (prop.isExpressionSource()) {
                setCellEditor(expressionCellEditor);
                setTableCellRenderer(expressionCellRenderer);
            }
            else {
                if (prop.getType() == Boolean.class) {
                    setCellEditor(new BooleanCellEditor());
                } else {
                    setCellEditor(new StringCellEditor());
                }
                setTableCellRenderer(new DefaultTableCellRenderer());
            }
        }


        public NotificationProfileProperty<?> getProperty() {
            return property;
        }

        /**
         * Each profile's values live in a nested PropertySet stored in the block under
         * "settingsFor_" plus the profile name, created on first access. Deleting a profile from
         * the list leaves this set in the block, so adding the profile again brings its values
         * back.
         */
        private PropertySet ps() {
            BasicProperty<PropertySet> prop = new BasicProperty<>("settingsFor_" + profileName, PropertySet.class);
            PropertySet ps = block.get(prop);
            if (ps == null) {
                ps = new BasicPropertySet();
                block.set(prop,ps);
            }
            return ps;
        }

        @Override
        @Nullable
        public Object getValue() {
            // Goes through ps(), so even reading a value can add an empty nested set to the block.
            return ps().getOrDefault(property);
        }

        @Override
        public void setValue(Object value) {
            ps().set(property, value);
        }
    }



    /**
     * Lists the profiles offered by the gateway; allowNone gives a blank entry, which the chooser
     * uses to clear the selection after each addition.
     */
    private class NotificationDropdown extends AbstractProfileOptionDropdown {
        public NotificationDropdown() {
            super(false);
            allowNone = true;
            refresh(false);
            setNoSelectionText(BundleUtil.i18n("phrase.ChooseOne"));
        }

        @Override
        protected List<String> getOptions() {
            AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
            try {
                // a list of its own: the dropdown adds its none entry to it
                return new ArrayList<>(rpc.getNotificationProfiles());
            }
            catch (Exception e) {
                // A failed RPC is shown to the user and leaves the dropdown with no options
                // instead of throwing.
                ErrorUtil.showError(e);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Uses one CompositeEditor for every row; getCurrentComponent points it at the row's property
     * and returns it, both when painting and when editing.
     */
    public class BoundPropertyEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

        CompositeEditor editor = new CompositeEditor();

        @Override
        public Object getCellEditorValue() {
            // The table takes this text field's text as the edited value once editing stops.
            return editor.getEditorValue();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return getCurrentComponent(table, value, isSelected, row, column, true);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return getCurrentComponent(table, value, isSelected, row, column, false);
        }

        protected Component getCurrentComponent(JTable table, Object value, boolean isSelected, int row, int column, boolean renderer) {
            PropertyTableModel model = (PropertyTableModel)table.getModel();
            Property property = model.getPropertyAt(row);
            editor.setCurrentProperty(property);
            return editor;
        }




        /**
         * A text field for the expression text and a binding button that opens the full expression
         * editor.
         */
        protected class CompositeEditor extends JPanel {

            JTextField textField;
            JideButton button;

            Property curProp;

            public CompositeEditor() {

                super(new MigLayout("ins 0,fill"));
                // The text field is made non-opaque below, so this white background shows through
                // it.
                setBackground(Color.WHITE);
                textField = new JTextField();
                textField.setOpaque(false);
                textField.setBorder(null);
                // Pressing Enter in the text field stops editing, so the typed text is handed to
                // the table through getCellEditorValue.
                textField.addActionListener(onEdit);

                button = new JideButton(VectorIcons.get("binding"));
                // Not focusable, so clicking it does not take focus away from the table.
                button.setFocusable(false);
                button.setMargin(new Insets(1,1,1,1));
                button.addActionListener(exitFixer);
                button.addActionListener(onClick);


                add(textField, "grow,push");
                add(button);
            }

            public String getEditorValue() {
                return textField.getText();
            }

            private final ActionListener onEdit = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireEditingStopped();
                }
            };

            /**
             * Stops editing first so typed text is kept, then loads the row's value into the
             * expression editor and slides to pane 1. The value must be a String or null because
             * of the cast.
             */
            private final ActionListener onClick = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireEditingStopped();
                    exprLabel.setText(curProp.getName());
                    expressionEditor.setExpression( (String)curProp.getValue() );
                    slider.setSelectedPane(1);
                    fireEditingCanceled();

                }
            };

            // sends a synthetic mouse-exited event to the button's mouse listeners
            private final ActionListener exitFixer = new ActionListener() {
                // Calls the button's listeners from last to first with an event at (0,0), so
                // whatever they do on mouse exit runs even though the pane slides away while the
                // pointer is still over the button.
                @Override
                public void actionPerformed(ActionEvent e) {
                    Component source = (Component)e.getSource();
                    MouseListener[] listeners = source.getMouseListeners();
                    MouseEvent me = new MouseEvent(source,MouseEvent.MOUSE_EXITED,System.currentTimeMillis(),0,0,0,0,false);
                    for (int i=listeners.length-1 ; i>=0 ; i--)
                        listeners[i].mouseExited(me);
                }
            };

            /**
             * Also points the reference menu at this property's expression variables, so the menu
             * offers the variables of the row it was last set to.
             */
            public void setCurrentProperty(Property prop) {
                curProp = prop;
                Object value = prop.getValue();
                if (prop instanceof JideProperty)
                    menu.setProperty(((JideProperty)prop).getProperty());
                // A null value shows as an empty field.
                textField.setText(value == null ? "" : value.toString());
            }


        }
    }

    /**
     * Supplies the alarm properties that the expression editor's reference menu and toolbar action
     * offer.
     */
    protected class AlarmPropCustomizer extends AbstractPropertyMenuCustomizer {

        List<com.garvozo.ignition.common.config.Property<?>> options;

        public AlarmPropCustomizer(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
            super(handler);
            // Sets the list up front, so getProperties has a list even before any row has been
            // shown.
            setProperty(null);
        }

        /**
         * Builds a new list each time so the shared BASIC_BINDABLE_PROPS stays unchanged; a null
         * property, or one with no expression variables, leaves only the basic bindable alarm
         * properties.
         */
        public void setProperty(@Nullable NotificationProfileProperty prop) {
            Collection<com.garvozo.ignition.common.config.Property<?>> p = (prop == null) ? null : prop.getExpressionVariables();
            List<com.garvozo.ignition.common.config.Property<?>> ret = new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            if (p != null)
                ret.addAll(p);
            options = ret;
        }

        @Override
        protected Collection<com.garvozo.ignition.common.config.Property<?>> getProperties() {
            return options;
        }
    }


}
