/*
 * Provides a split panel for editing a map of keyed Python scripts, with a list of keys on the
 * left and one script editor on the right. The list's SelectionListener moves text between the
 * editor and the scripts map: it writes the editor text back under currentEdit before it loads
 * another key, so the map is only current after such a flush. init copies scripts out of a
 * ScriptConfig, and the new, delete and reconfigure actions change keys in the map and refresh the
 * list model. doSave flushes the editor, parse-checks each script and hands the map to
 * storeScripts, while subclasses supply the key type, how keys are chosen and how scripts are read
 * from and written to the config.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.designer.gui.MapListModel;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import javax.swing.JComponent;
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
 * Handles editing multiple scripts in the context of a ScriptConfig.
 *
 * @param <K> the type of the key in the Map used to hold the scripts.
 */
public abstract class AbstractMultiScriptEditor<K> extends GlobalScriptEditor.ScriptConfigPanel {

    protected final DesignerContext context;
    protected JSplitPane splitPane;
    protected PythonTextArea scriptArea;
    protected JList<K> list;
    /**
     * Working copy edited by this panel; init replaces it with a fresh HashMap and rebinds
     * listModel, so other code must read it through this field rather than keep an old reference.
     */
    protected Map<K, String> scripts;
    protected MapListModel listModel;

    // when we switch scripts, keep the key along so when we deselect
    // we can easily save the script on the screen to the right place.
    // also lets us account for mutations in the scripts list
    protected K currentEdit;

    /**
     * Runs after this class's field initializers have built the three actions but before any
     * subclass constructor body, so initComponents and the abstract methods it calls
     * (isReconfigureActionPresent, getNoun, createScriptEditor) cannot rely on subclass fields.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    protected AbstractMultiScriptEditor(DesignerContext context) {
        super(new BorderLayout());
        this.context = context;
        scripts = new HashMap<>();
        initComponents();
    }

    @SuppressWarnings("unused")
    protected void initComponents() {
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);

        // left: the list
        listModel = new MapListModel(scripts);
        list = new JList<>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selection changes drive all loading and saving of editor text; see SelectionListener.
        list.getSelectionModel().addListSelectionListener(new SelectionListener());
        // The default renderer first sets the label from the value, then configureListCell may
        // restyle that same label for the key it shows.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                //noinspection unchecked
                configureListCell(this, (K)value, isSelected);
                return this;
            }
        });

        // Double-click runs doReconfigure only when the subclass enables reconfiguration; the
        // toolbar button is added under the same condition.
        if (isReconfigureActionPresent()) {
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    if (me.getClickCount() == 2) {
                        doReconfigure();
                    }
                }
            });
        }

        scriptArea = createScriptEditor();

        String noun = getNoun();

        DefaultToolBar tBar = new DefaultToolBar(SwingConstants.HORIZONTAL);
        newAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.NewScript.Desc", noun));
        deleteAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.RemoveScript.Desc", noun));
        reconfigureAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.ChangeScript.Desc", noun));
        // Both start disabled because nothing is selected yet; SelectionListener enables them when
        // a key is selected and disables them again when the selection is cleared.
        deleteAction.setEnabled(false);
        reconfigureAction.setEnabled(false);
        tBar.add(newAction);
        tBar.add(deleteAction);
        if (isReconfigureActionPresent()) {
            tBar.add(reconfigureAction);
        }
        tBar.setRollover(true);
        tBar.setFloatable(false);

        JPanel listPanel = new JPanel(new BorderLayout());
        JScrollPane listScroller = new JScrollPane(list);

        listScroller.setPreferredSize(new Dimension(125, 500));
        listPanel.add(listScroller, BorderLayout.CENTER);
        listPanel.add(tBar, BorderLayout.SOUTH);

        // Called after createScriptEditor, so an override can wrap the scriptArea that already
        // exists.
        splitPane.setRightComponent(getScriptEditorPanel());
        splitPane.setLeftComponent(listPanel);
        splitPane.setDividerLocation(200);
        splitPane.setBorder(new EmptyBorder(16, 0, 0, 0));

        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Override this method to enhance the {@link #scriptArea} (e.g. to add a toolbar).
     */
    protected JComponent getScriptEditorPanel() {
        return scriptArea;
    }

    protected PythonTextArea createScriptEditor() {
        PythonTextArea editor = new PythonTextArea();
        // The editor stays disabled until a key is selected, so no text can be typed without a key
        // to store it under.
        editor.setEnabled(false);
        editor.setMinimumSize(new Dimension(200, 200));
        return editor;
    }

    @SuppressWarnings("SameReturnValue")
    protected String getScript() {
        return scriptArea.getText();
    }

    protected void setScript(String script) {
        scriptArea.setText(script);
    }

    protected String getDefaultNewScript() {
        return "";
    }

    protected void configureListCell(JLabel cell, @SuppressWarnings("UnusedParameters") K item,
        @SuppressWarnings("UnusedParameters") boolean isSelected) {
    }

    protected abstract boolean isReconfigureActionPresent();

    protected abstract String getNoun();

    /**
     * @deprecated this is not used by this class
     */
    @Deprecated
    protected String getListTitle() {
        return null;
    }

    protected abstract Icon getNewIcon();

    protected abstract Icon getDeleteIcon();

    protected abstract Icon getReconfigureIcon();

    /**
     * A null key from chooseNewKey adds nothing, and a key already in the map only raises a
     * warning, so an existing script is never overwritten; otherwise the key gets the
     * getDefaultNewScript text and the list model is refreshed.
     */
    protected void doNew() {
        K newKey = chooseNewKey();
        if (newKey != null) {
            if (scripts.containsKey(newKey)) {
                ErrorUtil.showWarning(String.format("%s script '%s' already exists.", getCappedNoun(), toString(newKey).trim()));
            }
            else {
                scripts.put(newKey, getDefaultNewScript());
                listModel.update();
                // Selection is deferred to a later event so the refreshed model already holds the
                // new row; selecting it fires SelectionListener, which saves the previous script
                // and loads the new one.
                EventQueue.invokeLater(()->{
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
        // For example, a noun of "event" gives "Event"; getNoun must return at least one
        // character, or substring throws.
        return getNoun().substring(0, 1).toUpperCase() + getNoun().substring(1);
    }

    protected abstract K chooseNewKey();

    /**
     * Acts only on a selected key and only when the confirm dialog returns true.
     */
    protected void doDelete() {
        K key = list.getSelectedValue();
        if (key != null && Boolean.TRUE.equals(ErrorUtil.showConfirm(this,
                String.format("<HTML><P>Are you sure you want to delete this %s script?", getNoun()), "Really Delete?"))) {
            scripts.remove(key);
            // Cleared before clearSelection so the listener that fires does not write the editor
            // text back under the removed key and so re-create it.
            currentEdit = null;
            setScript("");
            scriptArea.setEnabled(false);
            listModel.update();
            list.clearSelection();
        }
    }

    protected abstract K reconfigureKey(K key);

    protected void doReconfigure() {
        // Flush the editor first, because currentEdit is set to null below and the listener that
        // runs on clearSelection then no longer saves.
        if (currentEdit != null) {
            scripts.put(currentEdit, getScript());
        }
        K key = list.getSelectedValue();
        if (key != null) {
            K newKey = reconfigureKey(key);
            // Only a different key that already exists is refused, e.g. renaming A to B while B
            // exists warns and keeps both; a key equal to the old one passes and just re-inserts
            // the same entry.
            if (newKey != null && !newKey.equals(key) && scripts.containsKey(newKey)) {
                ErrorUtil.showWarning(String.format("%s script '%s' already exists.", getCappedNoun(), toString(newKey).trim()));
            }
            else if (newKey != null) {
                String script = scripts.remove(key);
                scripts.put(newKey, script);
                // Nulled so clearing the selection does not put the editor text back under the old
                // key.
                currentEdit = null;
                listModel.update();
                list.clearSelection();
            }
        }
    }

    protected abstract Map<K, String> getScripts(ScriptConfig sc);

    protected abstract void storeScripts(ScriptConfig sc, Map<K, String> scripts);

    /**
     * These initializers run during construction before any subclass field is set, so
     * getCappedNoun (through getNoun) and the icon getters must not depend on subclass state.
     */
    @SuppressWarnings("Convert2Lambda")
    private final AbstractAction newAction = new AbstractAction(BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.NewScript.Name", getCappedNoun()), getNewIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doNew();
        }
    };

    @SuppressWarnings("Convert2Lambda")
    private final AbstractAction deleteAction = new AbstractAction(BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.RemoveScript.Name", getCappedNoun()), getDeleteIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doDelete();
        }
    };

    @SuppressWarnings("Convert2Lambda")
    private final AbstractAction reconfigureAction = new AbstractAction(BundleUtil.get().getStringLenient("AbstractScriptEditor.Actions.ChangeScript.Name", getCappedNoun()), getReconfigureIcon()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doReconfigure();
        }
    };

    /**
     * Copies the config's scripts into a new map, so edits stay off the config until doSave;
     * returns true only when at least one script exists.
     */
    @Override
    public boolean init(ScriptConfig sc) {
        scripts = new HashMap<>(getScripts(sc));
        currentEdit = null;
        listModel.setMap(scripts);
        list.clearSelection();
        return scripts.size() > 0;
    }

    @Override
    public void doSave(ScriptConfig sc) throws PropertyVetoException {
        // Store the text still in the editor, which otherwise exists only in scriptArea.
        if (currentEdit != null) {
            scripts.put(currentEdit, getScript());
        }
        for (K key : scripts.keySet()) {
            // Zero equals JOptionPane.YES_OPTION, so a script that compiles, or one the user chose
            // to save anyway, passes; answering No or closing the dialog gives a nonzero value.
            int confirm = 0;
            try {
                String script = getScript(key);
                // compile script, no output, just for parse checking
                Py.compile_flags(script, "<string>", CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256));
            }
            catch (PyException e) {
                confirm = JOptionPane.showConfirmDialog(this,
                    String.format("<HTML><P>Warning: The script for %s script:<P>'%s' did not compile!<P>Do you still" +
                            "want to save it?<P>Parse Error:<P>%s", getNoun(),
                        toString(key), e), "Compile Error: Still Save Changes?",
                    JOptionPane.YES_NO_OPTION);
            }
            // The first refused script throws, ending the loop, so storeScripts is skipped and the
            // config keeps its old scripts.
            if (confirm != 0) {
                // throwing this vetoes the save
                throw new PropertyVetoException("Parse Error", null);
            }
        }
        storeScripts(sc, scripts);
    }

    /**
     * Reads from the map, not the editor, which is why doSave and doReconfigure flush the editor
     * before relying on the map.
     */
    protected String getScript(K key) {
        return scripts.get(key);
    }

    @Override
    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        scriptArea.setScriptHintMap(hints);
    }

    protected class SelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events while the selection is still changing are ignored, so each
            // finished change saves and loads exactly once.
            if (!e.getValueIsAdjusting()) {
                K key = list.getSelectedValue();
                // Save the outgoing script before currentEdit is replaced; doDelete and
                // doReconfigure null currentEdit beforehand to skip this save.
                if (currentEdit != null) {
                    scripts.put(currentEdit, getScript());
                }
                if (key != null) {
                    currentEdit = key;
                    String scriptText = scripts.get(key);
                    setScript(scriptText);
                    scriptArea.setEnabled(true);
                    scriptArea.requestFocusInWindow();
                    deleteAction.setEnabled(true);
                    reconfigureAction.setEnabled(true);
                }
                else {
                    // With no selection the editor is emptied and disabled, and so are the delete
                    // and reconfigure actions.
                    currentEdit = null;
                    setScript("");
                    scriptArea.setEnabled(false);
                    deleteAction.setEnabled(false);
                    reconfigureAction.setEnabled(false);
                }
            }
        }
    }
}
