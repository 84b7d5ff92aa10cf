/*
 * Provides autocompletion in a JIDE code editor for dotted script function names, with a docs
 * panel beside the list of matches. The constructor builds a ScriptIntelliHintsTree from the map,
 * whose keys act as the root names. When updateHints gets context text, leading tabs are stripped
 * and remembered, the text must start with a known root, and the tree lookup fills the JList; list
 * selection then drives the docs panel. Accepting a hint yields its autocomplete text with the
 * stripped tabs put back, and accepting a package reopens the popup so its members can be chosen.
 * The list exists only after createHintsComponent runs; before that, setListData and
 * resetSelection do nothing.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.jidesoft.editor.AbstractCodeEditorIntelliHints;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.Sticky;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Code editor intellihints for script functions, with a docs panel beside the hint list.
 */
public class ScriptIntelliHints extends AbstractCodeEditorIntelliHints {

    /**
     * Marks package entries in the list so they stand apart from callable functions.
     */
    private static final Icon PACKAGE_ICON = VectorIcons.get("tree-folder");

    public static ScriptIntelliHints install(CodeEditor codeEditor, Map<String, List<ScriptFunctionHint>> hintsMap) {
        return new ScriptIntelliHints(codeEditor, hintsMap);
    }

    private JList list;
    private JideScrollPane scrollPane;
    /**
     * Built on first request and reused afterwards.
     */
    private KeyStroke[] keyStrokes;

    /**
     * All the hints in one collection, sorted by autocomplete text.
     */
    private final List<ScriptFunctionHint> aggregateHints = new ArrayList<>();
    /**
     * Its keys are the root names that updateHints requires the typed text to start with.
     */
    private final Map<String, List<ScriptFunctionHint>> hintsMap;
    private final ScriptIntelliHintsTree hintsTree;
    private volatile ScriptHintDocsPanel docsPanel;

    public ScriptIntelliHints(CodeEditor codeEditor, Map<String, List<ScriptFunctionHint>> hintsMap) {
        super(codeEditor);

        this.hintsMap = hintsMap;
        hintsTree = new ScriptIntelliHintsTree(hintsMap);

        for (Collection<ScriptFunctionHint> hints : hintsMap.values()) {
            aggregateHints.addAll(hints);
        }
        aggregateHints.sort((o1, o2) -> TypeUtilities.compareNullHigh(o1.getAutocompleteText(), o2.getAutocompleteText()));
    }

    @Override
    public JComponent createHintsComponent() {
        JPanel panel = new JPanel(new BorderLayout());

        // Caps the visible rows at the number of entries: for example, with 3 matches and Swing's
        // default of 8 visible rows, the list asks for 3, so the popup shrinks to fit.
        list = new JList() {
            @Override
            public int getVisibleRowCount() {
                int size = getModel().getSize();
                return size < super.getVisibleRowCount() ? size : super.getVisibleRowCount();
            }

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // An empty list asks for no space, so the popup has nothing to show.
                if (getModel().getSize() == 0) {
                    return new Dimension(0, 0);
                } else {
                    return super.getPreferredScrollableViewportSize();
                }
            }
        };
        new Sticky(list);
        list.setCellRenderer(new ScriptHintCellRenderer());
        // Not focusable, so keyboard focus stays in the editor; navigation reaches the list
        // through the delegate keystrokes instead.
        list.setFocusable(false);
        list.setBorder(new EmptyBorder(3, 3, 3, 3));

        scrollPane = new JideScrollPane(list);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setFocusable(false);
        scrollPane.getHorizontalScrollBar().setFocusable(false);
        panel.add(scrollPane, BorderLayout.CENTER);

        docsPanel = new ScriptHintDocsPanel();
        // A fixed preferred size keeps the docs panel 400 wide on the east side, whatever hint is
        // shown.
        docsPanel.setPreferredSize(new Dimension(400, 375));
        panel.add(docsPanel, BorderLayout.EAST);

        // A function hint shows its docs, and a package hint leaves the panel showing whatever it
        // had before. A cleared selection, which resetSelection causes whenever the list data
        // changes, sets the docs back to placeholders.
        list.addListSelectionListener(e -> {
            Object hint = list.getSelectedValue();
            if (hint instanceof ScriptFunctionHint) {
                if (!(hint instanceof PackageHint)) {
                    docsPanel.setHintDocs(((ScriptFunctionHint) hint));
                }
            } else {
                docsPanel.setHintDocs(null);
            }
        });

        return panel;
    }

    /**
     * @return the selected hint's autocomplete text, prefixed with the stripped tabs.
     */
    @Override
    public Object getSelectedHint() {
        // For example, after the context "\t\tsystem.ta" the stripped tabs are "\t\t", so
        // selecting a hint with text "system.tag" returns "\t\tsystem.tag", which keeps the line's
        // indentation.
        Object selectedValue = list.getSelectedValue();
        if (selectedValue instanceof ScriptFunctionHint) {
            return strippedTabs + ((ScriptFunctionHint) selectedValue).getAutocompleteText();
        }
        return null;
    }

    /**
     * Show the hint popup automatically when a package is entered.
     */
    @Override
    public void acceptHint(Object hint) {
        super.acceptHint(hint);

        // The popup is reopened later on the event thread, once the current event has been fully
        // handled, so the package has been entered and its members can be listed.
        if (list.getSelectedValue() instanceof PackageHint) {
            SwingUtilities.invokeLater(() -> showHintsPopup(true)); // delayed
        }
    }

    /**
     * Group 1 captures the leading tabs and group 2 the rest; because "." does not match line
     * breaks, text that spans several lines fails matches() and keeps its tabs.
     */
    private static final Pattern TAB_PATTERN = Pattern.compile("([\t]*)(.*)");

    /**
     * Holds on to the tabs for the duration of the autocomplete.
     */
    private volatile String strippedTabs = "";

    @Override
    public boolean updateHints(Object context) {
        String text = TypeUtilities.toString(context);
        text = stripTabs(text);
        // For example, "system.tag.re" splits into "system", "tag" and "re", and only a first
        // element that is a key of hintsMap allows any hints.
        String[] elements = text.split("\\.");
        boolean startsWithRoot = elements.length >= 1 && hintsMap.containsKey(elements[0]);
        if (startsWithRoot) {
            // The whole stripped text is passed on, not the split elements, because the tree does
            // its own splitting.
            return narrowDownHints(text);
        } else {
            return false;
        }
    }

    /**
     * The flag is ignored; this only forwards to the one-argument version.
     */
    public boolean updateHints(Object context, boolean flag) {
        return updateHints(context);
    }

    private String stripTabs(String s) {
        // Cleared first, so tabs from an earlier context never carry over to one that does not
        // match.
        strippedTabs = "";
        Matcher matcher = TAB_PATTERN.matcher(s);
        if (matcher.matches()) {
            strippedTabs = matcher.group(1);
            s = matcher.group(2);
        }
        return s;
    }

    @Override
    public KeyStroke[] getDelegateKeyStrokes() {
        if (keyStrokes == null) {
            // These are the keys passed to the list while the popup is open: arrows, paging,
            // Ctrl+Home and Ctrl+End for moving the selection, plus Escape and Enter.
            keyStrokes = new KeyStroke[10];
            keyStrokes[0] = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
            keyStrokes[1] = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
            keyStrokes[2] = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
            keyStrokes[3] = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
            keyStrokes[4] = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK);
            keyStrokes[5] = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK);
            keyStrokes[6] = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK);
            keyStrokes[7] = KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
            keyStrokes[8] = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            keyStrokes[9] = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        }
        return keyStrokes;
    }

    @Override
    public JComponent getDelegateComponent() {
        return list;
    }

    /**
     * @return whether any hints match the context
     */
    private boolean narrowDownHints(Object context) {
        if (context == null) {
            return false;
        }

        // For example, "system.ta" walks to the "system" node and collects its children whose
        // element starts with "ta".
        List<ScriptFunctionHint> partial = hintsTree.getHintsForContext(TypeUtilities.toString(context));
        setListData(partial);

        return partial.size() > 0;
    }

    private void setListData(List<ScriptFunctionHint> data) {
        if (list == null) {
            return;
        }
        // The selection is cleared before the data changes, so no old index points into the new
        // entries; this also resets the docs panel through the selection listener.
        resetSelection();
        list.setListData(data.toArray());
        scrollPane.setViewportView(list);
    }

    private void resetSelection() {
        if (list == null) {
            return;
        }
        // Clearing the anchor and lead as well as the selection leaves no selection index from the
        // previous data behind.
        list.getSelectionModel().setAnchorSelectionIndex(-1);
        list.getSelectionModel().setLeadSelectionIndex(-1);
        list.getSelectionModel().clearSelection();
    }

    private class ScriptHintCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Hints are listed by their method signature; any other value falls back to its string
            // form.
            String text = value instanceof ScriptFunctionHint
                    ? ((ScriptFunctionHint) value).getMethodSignature() : TypeUtilities.toString(value);

            // Uses the code editor's font, so entries look like the code being typed.
            setFont(getCodeEditor().getFont());
            setText(text);
            // The icon is set only for hint values, with the folder icon for packages and none for
            // functions.
            if (value instanceof ScriptFunctionHint) {
                if (value instanceof PackageHint) {
                    setIcon(PACKAGE_ICON);
                } else {
                    setIcon(null);
                }
            }

            return c;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // Text antialiasing is switched on before the default painting draws the label text.
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g2);
        }

    }

}
