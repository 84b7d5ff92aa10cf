package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.MapListModel;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * Edits a map of keys to script bodies: keys are listed on the left, and the selected key's body
 * is edited on the right. The map, not the editor, holds the saved text, so the editor text is
 * copied back into the map before any switch, rename or save.
 */
public abstract class AbstractMultiExtensionFunctionScriptEditor<K extends Comparable<K>> extends
    GlobalScriptEditor.ScriptConfigPanel {

    /**
     * The main split pane. The left side forms the list of scripts, the right the script editor.
     **/
    protected JSplitPane splitPane;

    /**
     * This is the editor component. It allows the user to write the body of the script. The "def" block is tacked on
     * automatically in the background based on the config description.
     **/
    protected ExtensionFunctionPanel scriptArea;

    /**
     * The list displays the names of the methods or properties for which scripts have been defined.
     */
    protected JList<K> list;

    /**
     * The map of property / param names to python code defining their scripts
     */
    protected Map<K, String> scripts = new HashMap<>();

    /**
     * The model that is attached to the list.
     */
    protected MapListModel listModel;

    /**
     * The currently "open" script... ie, the one that's shown in the ExtensionFunctionPanel. If this is set, its
     * edited text is stored back into the map when the user changes list items. This may be NULL.
     */
    protected K currentEdit;

    protected static Font LIST_NORMAL = new Font(Font.DIALOG, Font.PLAIN, 12);
    protected static Font LIST_DISABLED = new Font(Font.DIALOG, Font.ITALIC, 12);


    protected AbstractMultiExtensionFunctionScriptEditor() {
        super(new BorderLayout());

        initComponents();
    }

    protected void initComponents() {
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);

        // Wire up the list model
        listModel = new MapListModel(scripts);
        list = new JList<>(listModel);
        // Single selection keeps exactly one key tied to the editor through currentEdit.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.getSelectionModel().addListSelectionListener(new SelectionListener());

        list.setCellRenderer(new DefaultListCellRenderer() {
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                K item = (K) value;
                configureListCell(this, item, isSelected);
                return this;
            }
        });

        // Double-click reconfigures only when subclasses offer that action, matching the toolbar.
        if (isReconfigureActionPresent()) {
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    if (me.getClickCount() == 2) {
                        doReconfigure();
                    }
                }
            });
        }

        scriptArea = createScriptEditor();
        String noun = getNoun();

        // The toolbar is at the bottom
        DefaultToolBar tBar = new DefaultToolBar(SwingConstants.HORIZONTAL);
        newAction.putValue(Action.SHORT_DESCRIPTION,
            BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.NewScript.Desc", new Object[]{noun}));
        deleteAction.putValue(Action.SHORT_DESCRIPTION,
            BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.RemoveScript.Desc", new Object[]{noun}));
        reconfigureAction.putValue(Action.SHORT_DESCRIPTION,
            BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.ChangeScript.Desc", new Object[]{noun}));

        // Both actions stay disabled until a key is selected; the selection listener turns them
        // on.
        deleteAction.setEnabled(false);
        reconfigureAction.setEnabled(false);
        tBar.add(newAction);
        tBar.add(deleteAction);

        if (isReconfigureActionPresent())
            tBar.add(reconfigureAction);

        tBar.setRollover(true);
        tBar.setFloatable(false);

        JPanel listPanel = new JPanel(new BorderLayout());
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(125, 500));
        listPanel.add(listScroller, BorderLayout.CENTER);
        listPanel.add(tBar, BorderLayout.SOUTH);

        splitPane.setRightComponent(getScriptEditorPanel());
        splitPane.setLeftComponent(listPanel);
        splitPane.setDividerLocation(200);
        splitPane.setBorder(new EmptyBorder(16, 0, 0, 0));

        add(splitPane, BorderLayout.CENTER);
    }

    protected ExtensionFunctionPanel getScriptEditorPanel() {
        return scriptArea;
    }

    /**
     * Creates the editor panel UI and returns it. It is only called once at setup in {@link #initComponents()}.
     *
     * @return the new editor panel.
     */
    protected ExtensionFunctionPanel createScriptEditor() {
        ExtensionFunctionPanel editor = new ExtensionFunctionPanel();
        editor.setEnabled(false);
        editor.setDescriptor(null);
        editor.setMinimumSize(new Dimension(200, 200));
        return editor;
    }

    /**
     * Returns the text of what the user wrote in the editor. Needed because the editor just manages the descriptor.
     */
    protected String getUserScript() {
        return scriptArea.getUserScript();
    }

    /**
     * Set the given script code as the code in the editor. Needed because the ExtensionFunctionPanel manages the
     * descriptor.
     */
    protected void setUserScript(K key) {
        scriptArea.setUserScript(scripts.get(key));
    }

    /**
     * Returns the full python source including the "def" side.
     */
    protected String getCompilableScript(K key) {
        // The full source is the generated def line plus the stored body. It reads the map, so the
        // editor text must be copied back first, as doSave does.
        return buildDescriptor().buildDef() + scripts.get(key);
    }

    protected abstract ExtensionFunctionDescriptor buildDescriptor();

    protected String getDefaultNewScript() {
        // A single tab makes a new body start indented under the generated def line.
        return "\t";
    }

    protected void configureListCell(JLabel cell, K item, boolean isSelected) {
        // Overrideable
    }

    protected abstract boolean isReconfigureActionPresent();

    protected abstract String getNoun();

    protected abstract Icon getNewIcon();

    protected abstract Icon getDeleteIcon();

    protected abstract Icon getReconfigureIcon();

    /**
     * Lets the user choose a key for a new script and adds it to the list, selecting it.
     */
    protected void doNew() {
        K newKey = chooseNewKey();

        if (newKey != null) {
            // A duplicate key only warns; the existing script is left unchanged.
            if (scripts.containsKey(newKey)) {
                ErrorUtil.showWarning(String.format("%s script '%s' already exists.", getCappedNoun(),
                    toString(newKey).trim()));
            } else {
                scripts.put(newKey, getDefaultNewScript());
                listModel.update();
                // Selection is deferred so the list sees the updated model first. Clearing first
                // makes sure a selection event fires for the new key.
                EventQueue.invokeLater(() -> {
                    list.clearSelection();
                    list.setSelectedValue(newKey, true);
                });
            }
        }
    }

    protected String toString(K key) {
        return key.toString();
    }

    protected String getCappedNoun() {
        // For example "property" becomes "Property". An empty noun would throw here.
        return getNoun().substring(0, 1).toUpperCase() + getNoun().substring(1);
    }

    /**
     * Shows the create dialog for selecting/editing the new script.
     *
     * @return returns the key for the new script, or NULL if the user cancelled or no script needs to be created.
     */
    protected abstract K chooseNewKey();

    protected void doDelete() {
        K key = list.getSelectedValue();
        if (key != null && Boolean.TRUE.equals(ErrorUtil.showConfirm(this,
            String.format("<HTML><P>Are you sure you want to delete this %s script?", getNoun()), "Really Delete?"))) {
            scripts.remove(key);
            // currentEdit is cleared before the selection is cleared, so the listener does not
            // write the deleted script back into the map.
            currentEdit = null;
            scriptArea.setDescriptor(null);
            scriptArea.setEnabled(false);
            listModel.update();
            list.clearSelection(); // Just in case the selected value is still in the list
        }
    }

    /**
     * Shows the edit dialog for selecting/editing the new script, with param or property already selected or defined.
     */
    protected abstract K reconfigureKey(K key);

    protected void doReconfigure() {
        // The editor text is saved under the old key first, so the body moved to the new key
        // includes unsaved edits.
        if (currentEdit != null) {
            scripts.put(currentEdit, getUserScript());
        }

        K key = list.getSelectedValue();
        if (key != null) {
            K newKey = reconfigureKey(key);
            if (newKey != null && !newKey.equals(key) && scripts.containsKey(newKey)) {
                ErrorUtil.showWarning(String.format("%s script '%s' already exists.", getCappedNoun(),
                    toString(newKey).trim()));
            } else if (newKey != null) {
                String script = scripts.remove(key);
                scripts.put(newKey, script);
                // Cleared so the selection change does not store the text again under the removed
                // old key.
                currentEdit = null;
                listModel.update();
                list.clearSelection();
                list.setSelectedValue(newKey, true);
            }
        }
    }

    /**
     * Fetches the map from the given script config.
     */
    protected abstract Map<K, String> getScripts(ScriptConfig sc);

    protected abstract void storeScripts(ScriptConfig sc, Map<K, String> scripts);


    /**
     * These field initializers run before the constructor body, so the actions already exist when
     * initComponents configures them.
     */
    private final AbstractAction newAction = new AbstractAction(
        BundleUtil.i18n("AbstractScriptEditor.Actions.NewScript.Name", new Object[]{getCappedNoun()}), getNewIcon()) {
        public void actionPerformed(ActionEvent e) {
            doNew();
        }
    };

    private final AbstractAction deleteAction = new AbstractAction(
        BundleUtil.i18n("AbstractScriptEditor.Actions.RemoveScript.Name", new Object[]{getCappedNoun()}), getDeleteIcon()) {
        public void actionPerformed(ActionEvent e) {
            doDelete();
        }
    };

    private final AbstractAction reconfigureAction = new AbstractAction(
        BundleUtil.i18n("AbstractScriptEditor.Actions.ChangeScript.Name", new Object[]{getCappedNoun()}), getReconfigureIcon()) {
        public void actionPerformed(ActionEvent e) {
            doReconfigure();
        }
    };


    protected class SelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events during a drag are ignored; only the final selection switches
            // scripts.
            if (e.getValueIsAdjusting())
                return;

            K key = list.getSelectedValue();

            // Save the old script first
            if (currentEdit != null)
                scripts.put(currentEdit, getUserScript());

            if (key != null) {
                currentEdit = key;
                scriptArea.setDescriptor(buildDescriptor());
                setUserScript(key);
                scriptArea.setEnabled(true);
                scriptArea.requestFocusInWindow();
                deleteAction.setEnabled(true);
                reconfigureAction.setEnabled(true);
            } else {
                currentEdit = null;
                scriptArea.setDescriptor(null);
                scriptArea.setEnabled(false);
                deleteAction.setEnabled(false);
                reconfigureAction.setEnabled(false);
            }

        }
    }

    // ~ Methods used by the ScriptEditor
    public boolean init(ScriptConfig sc) {
        // A copy is edited, so the config is unchanged until doSave stores it.
        scripts = new HashMap<>(getScripts(sc));
        currentEdit = null;
        listModel.setMap(scripts);
        list.clearSelection();
        // Reports whether the config held any scripts.
        return scripts.size() > 0;
    }

    public void doSave(ScriptConfig sc) throws PropertyVetoException {
        // Flushes the open editor so the compile check sees the latest text.
        if (currentEdit != null)
            scripts.put(currentEdit, getUserScript());

        for (K key : scripts.keySet()) {
            int confirm = JOptionPane.YES_OPTION;
            // Before we update the ScriptConfig with the new script, let's compile it and see if it contains errors.
            try {
                String script = getCompilableScript(key);
                // Compiles only to check syntax; the result is discarded.
                Py.compile_flags(script, "<string>", CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException py) {
                confirm = JOptionPane.showConfirmDialog(this, String.format(
                    "<HTML><P>Warning: The script for %s script:<P>'%s' did not compile!<P>Do you still want to save it?<P>Parse Error:<P>%s",
                    getNoun(), toString(key), py), "Compile Error: Still Save Changes?", JOptionPane.YES_NO_OPTION);
            }

            // Only continue if the compiler returned without an error, or the user chose to continue anyway.
            if (confirm != JOptionPane.YES_OPTION) {
                throw new PropertyVetoException("Parse Error", null);
            }
        }

        storeScripts(sc, scripts);
    }

    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        scriptArea.getEditor().setScriptHintMap(hints);
    }
}
