/*
 * Builds the roster section of a notification block editor. There the user chooses how the on-call
 * roster is given: Direct, picked from a dropdown of roster names; Expression, written in an
 * expression editor; or Calculated, a script in a code editor. All three panels are built up front
 * and kept in a map, and the type combo swaps which one is shown. Each swap writes ROSTER_TYPE and
 * the shown panel's current roster into the block. Each panel also writes ON_CALL_ROSTER itself as
 * it is edited. Roster names come from an RPC call, and a failed call shows an error and yields an
 * empty list.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.pipelines.ExpressionBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.common.scripting.CalculatedRoster;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmBasedFunctionFactory;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CustomMenu;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.swing.JideMenu;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

class RosterTab extends JPanel {

    /**
     * These three strings are both the combo items and the values stored in ROSTER_TYPE, and the
     * panel map is keyed by them.
     */
    private static final String DIRECT = "Direct";
    private static final String EXPRESSION = "Expression";
    private static final String CALCULATED = "Calculated";

    DesignerContext context;
    PropertySet block;
    /**
     * Null until the first swapTo, which is why swapTo checks it before removing anything.
     */
    private JPanel currentPanel;

    RosterTab(DesignerContext context, PropertySet block) {
        super(new MigLayout());
        this.context = context;
        this.block = block;

        JPanel typePanel = new JPanel(new MigLayout("ins 0"));
        typePanel.add(HeaderLabel.forKey("alarm.NotificationBlock.RosterType"));
        JComboBox<String> type = new JComboBox<>(new String[]{DIRECT, EXPRESSION, CALCULATED});

        typePanel.add(type, "gapleft 5px");
        add(typePanel, "wrap");

        Map<String, RosterPanel> panels = Maps.newHashMap();
        panels.put(DIRECT, initDirectDropdown());
        panels.put(EXPRESSION, initExpressionPanel());
        panels.put(CALCULATED, initScriptPanel());

        // A stored type wins. If none is stored, a non-blank roster means Expression, otherwise
        // Direct. For example, a blank ROSTER_TYPE with ON_CALL_ROSTER "x" selects Expression.
        String rosterType;
        if (StringUtils.isBlank(block.get(NotificationBlockProperties.ROSTER_TYPE))) {
            if (StringUtils.isBlank(block.get(NotificationBlockProperties.ON_CALL_ROSTER))) {
                rosterType = DIRECT;
            } else {
                rosterType = EXPRESSION;
            }
        } else {
            rosterType = block.get(NotificationBlockProperties.ROSTER_TYPE);
        }
        type.setSelectedItem(rosterType);

        // setSelectedItem above runs before the item listener exists, so it triggers no swap; this
        // explicit swap shows the first panel and writes the type, deferred until the current
        // event finishes.
        EventQueue.invokeLater(() -> swapTo(rosterType, panels.get(rosterType)));

        // JComboBox fires a deselection event for the old item, then a selection event for the new
        // one. Both call swapTo, so the new type's panel and roster are what remain.
        type.addItemListener(e -> {
            String selectedType = e.getItem().toString();
            swapTo(selectedType, panels.get(selectedType));
        });

        // custom cell renderer that shows a tooltip explaining the Expression option
        type.setRenderer(new ComboListCellRenderer() {

            final String expressionDesc = BundleUtil.i18n("alarm.PipelineBlocks.Notification.RosterTab.Expression.Tooltip");

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The tooltip belongs to the whole list, so the empty string clears it again for
                // the other items.
                if (EXPRESSION.equals(value)) {
                    list.setToolTipText(expressionDesc);
                } else {
                    list.setToolTipText("");
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });


    }

    private void swapTo(String rosterType, RosterPanel panel) {
        if (currentPanel != null) {   // On first initialize this is meaningless
            this.remove(currentPanel);
        }
        block.set(NotificationBlockProperties.ROSTER_TYPE, rosterType);
        // Takes the roster from the panel being shown, so switching type replaces the stored
        // roster with that panel's content. Switching to Calculated, for example, stores that
        // editor's user script.
        block.set(NotificationBlockProperties.ON_CALL_ROSTER, panel.getRoster());
        currentPanel = panel;
        // Removing the old panel first keeps exactly one roster panel under the type row;
        // revalidate and repaint are needed because the children of a displayed container changed.
        add(currentPanel, "push, grow");
        revalidate();
        repaint();
    }

    private RosterPanel initDirectDropdown() {
        final DirectDropdown dropdown = new DirectDropdown();
        // The stored roster is restored into the dropdown only when the stored type is Direct, so
        // expression or script text is never offered as a selection.
        if (StringUtils.equalsIgnoreCase(block.get(NotificationBlockProperties.ROSTER_TYPE), DIRECT)) {
            dropdown.setSelectedItem(block.get(NotificationBlockProperties.ON_CALL_ROSTER));
        }
        dropdown.addItemListener(e ->
                block.set(NotificationBlockProperties.ON_CALL_ROSTER, dropdown.getSelectedItem()));

        RosterPanel panel = new RosterPanel(new MigLayout("ins 0")) {
            @Override
            String getRoster() {
                return dropdown.getSelectedItem();
            }
        };
        panel.add(dropdown);
        return panel;
    }

    private RosterPanel initExpressionPanel() {
        final ExpressionBlockEditor editor = new ExpressionBlockEditor(context.getExpressionFunctionFactory());

        final String rosterType = block.get(NotificationBlockProperties.ROSTER_TYPE);
        // A null type also loads the stored roster here, in line with the constructor choosing
        // Expression for a block with a roster and no type.
        if (rosterType == null || StringUtils.equalsIgnoreCase(rosterType, EXPRESSION)) {
            editor.getCodeEditor().setText(block.get(NotificationBlockProperties.ON_CALL_ROSTER));
        }
        // Edits reach commitEdit through this listener, and commitEdit writes the expression text
        // into ON_CALL_ROSTER.
        editor.getCodeEditor().getDocument().addDocumentListener(new DebouncedCatchAllListener(e -> editor.commitEdit()));

        RosterPanel panel = new RosterPanel(new MigLayout("ins 0")) {
            @Override
            String getRoster() {
                return editor.getCodeEditor().getText();
            }
        };

        panel.add(editor, "gapleft 2px, push, grow");
        return panel;
    }

    private RosterPanel initScriptPanel() {
        final ExtensionCodeEditor editor = new ExtensionCodeEditor(context);
        String rosterValue = null;
        // Only a Calculated block's stored roster is taken as the script body; otherwise
        // buildScript gets null and produces the commented sample body.
        if (StringUtils.equalsIgnoreCase(block.get(NotificationBlockProperties.ROSTER_TYPE), CALCULATED)) {
            rosterValue = block.get(NotificationBlockProperties.ON_CALL_ROSTER);
        }
        editor.setScript(buildScript(rosterValue));

        // the document listener is registered later on the event queue, after the initial script is set
        EventQueue.invokeLater(() -> editor.getEditor().getDocument().addDocumentListener(new DebouncedCatchAllListener(e ->
                block.set(NotificationBlockProperties.ON_CALL_ROSTER, editor.getUserScript()))));

        RosterPanel panel = new RosterPanel(new MigLayout("ins 0")) {
            @Override
            String getRoster() {
                // Reads the same user script that the document listener stores, so swapTo and live
                // edits agree.
                return editor.getUserScript();
            }
        };

        panel.add(editor, "gapleft 2px, push, grow, top");
        return panel;
    }

    /**
     * Assembles FUNCTION_DEF, then a tab-indented docstring holding the localized description and
     * an arguments section for event and builder, then the body. A non-empty body not starting
     * with a tab gets one added so its first line sits inside the function, e.g. "return []"
     * becomes "\treturn []". An empty body is appended as is.
     */
    private String buildScript(String script) {
        StringBuilder sb = new StringBuilder(CalculatedRoster.FUNCTION_DEF);
        sb.append("\t\"\"\"\n\t");
        sb.append(formatDescription(BundleUtil.i18n("alarm.PipelineBlocks.Notification.RosterTab.FuncDesc"), "\n\t", "\n\t"));
        sb.append("\n\n\t").append(BundleUtil.i18n("alarm.PipelineBlocks.Notification.RosterTab.Arguments")).append(":\n");
        String argDesc;

        // event
        argDesc = formatDescription(BundleUtil.i18n("alarm.PipelineBlocks.Scriptable.EventArgDesc"), "\n\t\t\t", "\n\t\t");
        // Produces a line such as "\t\tevent: <description>", whose wrapped continuation lines are
        // indented one tab deeper.
        sb.append(String.format("\t\t%s: %s\n", "event", argDesc));

        // builder
        argDesc = formatDescription(BundleUtil.i18n("alarm.PipelineBlocks.Notification.RosterTab.BuilderArgDesc"), "\n\t\t\t", "\n\t\t");
        sb.append(String.format("\t\t%s: %s\n", "builder", argDesc));

        sb.append("\t\"\"\"\n");
        if (script != null && script.length() > 0 && script.charAt(0) != '\t') {
            sb.append("\t");
        }

        sb.append(script == null ? "\t#user1 = {\"username\":\"bob\", \"phone\":[\"5551234567\"]}\n" +
                "\t#user2 = {\"username\":\"joe\", \"email\":[\"joe@mycompany.com\"]}\n" +
                "\t#roster = [user1, user2]\n" +
                "\t#return roster" : script);
        return sb.toString();
    }

    /**
     * Splits the text on newlines and wraps each line at 76 columns, inserting wrapChars at each
     * break without splitting long words. It then joins the lines with joinChars.
     * StringUtils.split treats adjacent newlines as one, so blank lines in the description are
     * dropped.
     */
    private String formatDescription(String desc, String wrapChars, String joinChars) {
        final String[] split = StringUtils.split(desc, "\n");
        for (int i = 0; i < split.length; i++) {
            split[i] = WordUtils.wrap(split[i], 76, wrapChars, false);
        }
        return StringUtils.join(split, joinChars);
    }

    /**
     * Each call creates an RPC proxy and asks the alarm-notification module for roster names. Any
     * exception is shown to the user and turns into an empty list, which the menus render as a
     * disabled none entry.
     */
    private List<String> getOnCallRosters() {
        AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification",
                AlarmNotificationRPC.class);
        try {
            return rpc.getOnCallRosters();
        } catch (Exception e) {
            ErrorUtil.showError(e);
            return Collections.emptyList();
        }
    }


    /**
     * Expression editor for the roster that adds alarm-property, tag and roster insertion menus;
     * commitEdit stores its expression as ON_CALL_ROSTER without touching ROSTER_TYPE.
     */
    private class ExpressionBlockEditor extends JPanel implements ExpressionBlockProperties, PipelineBlockEditor {
        private ExpressionEditor editor;
        private ActionListener rosterActionListener = actionEvent -> {
            // The clicked item's text is the roster name, so the name is inserted as a quoted
            // string literal, at the caret.
            JMenuItem selectedItem = (JMenuItem) actionEvent.getSource();
            String rosterName = selectedItem.getText();
            editor.getCodeEditor().insertChar("\"" + rosterName + "\"");
        };

        ExpressionBlockEditor(FunctionFactory funcFactory) {
            super(new MigLayout("fill, ins 0"));
            // Fetched once per editor; the context menu and every toolbar popup are built from
            // this one list.
            List<String> rosters = getOnCallRosters();

            editor = new ExpressionEditor(new AlarmBasedFunctionFactory(funcFactory));

            // setup alarm property menu item
            JideMenu.PopupMenuCustomizer customizer = new AlarmPropCustomizer(
                new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(editor.getCodeEditor())
            );

            // show the property menu in context
            editor.addContextMenu(new CustomMenu("TagEditor.Alarming.AlarmPropReference.Name", VectorIcons.get("property"), customizer));
            editor.addToolbarAction(new CustomMenuPopupAction("TagEditor.Alarming.AlarmPropReference", VectorIcons.get("property"), customizer));

            // tag reference action
            TagReferenceAction insertTagAction = new TagReferenceAction(TextlikeComponent.of(editor.getCodeEditor()), null, () -> TagSelectionTreePanel.fullBrowseTree(context));
            editor.addToolbarAction(insertTagAction);

            // roster referencing stuff
            JMenu rosterMenu = getRosterMenu(rosters);
            Icon rosterIcon = VectorIcons.get("user-concurrent");
            rosterMenu.setIcon(rosterIcon);
            editor.addContextMenu(rosterMenu);

            Action rosterAction = new BaseAction("alarm.NotificationBlock.Roster", rosterIcon) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    JComponent source = (JComponent) actionEvent.getSource();
                    // A new popup is built on each click and shown just below the clicked
                    // component.
                    getRosterPopupMenu(rosters).show(source, 0, source.getHeight());
                }
            };
            editor.addToolbarAction(rosterAction);

            add(editor, "push,grow,wrap");
        }

        private JMenu getRosterMenu(@Nonnull List<String> rosters) {
            JMenu rosterMenu = new JMenu(BundleUtil.i18n("alarm.NotificationBlock.Roster"));

            for (JMenuItem item : getRosterMenuItems(rosters)) {
                rosterMenu.add(item);
            }
            return rosterMenu;
        }

        private JPopupMenu getRosterPopupMenu(@Nonnull List<String> rosters) {
            JPopupMenu rosterPopup = new JPopupMenu();

            for (JMenuItem item : getRosterMenuItems(rosters)) {
                rosterPopup.add(item);
            }
            return rosterPopup;
        }

        private List<JMenuItem> getRosterMenuItems(@Nonnull List<String> rosters) {
            List<JMenuItem> items = Lists.newArrayList();
            // An empty list yields a single disabled placeholder item, so neither menu is ever
            // empty.
            if (!rosters.isEmpty()) {

                for (String roster : rosters) {
                    items.add(toMenuItem(roster));
                }
            } else {
                JMenuItem noneItem = new JMenuItem(BundleUtil.i18n("alarm.NotificationBlock.Roster.None"));
                noneItem.setEnabled(false);
                items.add(noneItem);
            }
            return items;
        }

        private JMenuItem toMenuItem(String rosterName) {
            // Every item shares the one listener, which tells items apart only by their text.
            JMenuItem menuItem = new JMenuItem(rosterName);
            menuItem.addActionListener(rosterActionListener);
            return menuItem;
        }


        public void commitEdit() {
            block.set(NotificationBlockProperties.ON_CALL_ROSTER, editor.getExpression());
        }

        CodeEditor getCodeEditor() {
            return editor.getCodeEditor();
        }

        class AlarmPropCustomizer extends AbstractPropertyMenuCustomizer {
            AlarmPropCustomizer(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
                super(handler);
            }

            @Override
            protected Collection<Property<?>> getProperties() {
                // A fresh copy, so callers never receive the shared BASIC_BINDABLE_PROPS
                // collection.
                return new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            }
        }
    }

    /**
     * Each roster panel starts with the Roster header on its own row; subclasses add their editor
     * beneath it and report the current roster string through getRoster, which swapTo stores in
     * the block.
     */
    private abstract static class RosterPanel extends JPanel {
        RosterPanel(LayoutManager manager) {
            super(manager);
            add(HeaderLabel.forKey("alarm.NotificationBlock.Roster"), "gaptop 5px, wrap");
        }

        abstract String getRoster();
    }

    private class DirectDropdown extends AbstractProfileOptionDropdown {

        DirectDropdown() {
            super(false);
            // Set before the first refresh runs, so the initial option load already includes the
            // none entry.
            allowNone = true;
            refresh(false);
            setNoSelectionText(BundleUtil.i18n("phrase.ChooseOne"));
        }

        @Override
        protected List<String> getOptions() {
            // a list of its own: the dropdown adds its none entry to it
            return new ArrayList<>(getOnCallRosters());
        }

        @Override
        protected void initComponents() {
            super.initComponents();
            // The superclass layout is replaced so that only the dropdown returns, stretched
            // across the row with a 150px minimum width, and no reload button is shown.
            remove(dropdown);
            remove(reloadIconButton);
            add(dropdown, "pushx, growx, wmin 150px");
            addActions();
        }
    }

}
