// Stand-in for com.jidesoft.diff.CodeEditorDiffPane (JIDE Diff, commercial, no registry serves it): two texts side by side with their differing lines marked.
package com.jidesoft.diff;

import com.jidesoft.editor.CodeEditor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a "from" and a "to" text side by side in code editors, each under a title. {@link #diff()}
 * compares them line by line and marks the lines that changed (on both sides), were inserted (in
 * "to") and were deleted (from "from") in their colors; the tool bar moves to the previous and next
 * difference, and the legend bar names the colors.
 */
public class CodeEditorDiffPane extends JPanel {

    /** a run of differing lines: [fromStart, fromEnd) and [toStart, toEnd) */
    private record Change(int fromStart, int fromEnd, int toStart, int toEnd) {
    }

    private final CodeEditor fromEditor = new CodeEditor();
    private final CodeEditor toEditor = new CodeEditor();
    private final JComponent fromTitle;
    private final JComponent toTitle;
    private Color changedColor = new Color(0xD6E4FF);
    private Color insertedColor = new Color(0xD4F5D4);
    private Color deletedColor = new Color(0xFFD9D9);
    private JLabel changedSwatch;
    private JLabel insertedSwatch;
    private JLabel deletedSwatch;
    private final List<Change> changes = new ArrayList<>();
    private int current = -1;

    public CodeEditorDiffPane(String from, String to) {
        super(new BorderLayout());
        fromEditor.setText(from == null ? "" : from);
        toEditor.setText(to == null ? "" : to);

        fromTitle = createFromTitle();
        toTitle = createToTitle();
        JPanel fromPanel = new JPanel(new BorderLayout());
        fromPanel.add(fromTitle, BorderLayout.NORTH);
        fromPanel.add(fromEditor, BorderLayout.CENTER);
        JPanel toPanel = new JPanel(new BorderLayout());
        toPanel.add(toTitle, BorderLayout.NORTH);
        toPanel.add(toEditor, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fromPanel, toPanel);
        split.setResizeWeight(0.5);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JButton previous = new JButton("Previous Difference");
        previous.addActionListener(e -> moveTo(current - 1));
        JButton next = new JButton("Next Difference");
        next.addActionListener(e -> moveTo(current + 1));
        toolBar.add(previous);
        toolBar.add(next);
        customizeToolBar(toolBar);

        JPanel top = new JPanel(new BorderLayout());
        top.add(toolBar, BorderLayout.NORTH);
        top.add(createLegendBar(), BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
    }

    /**
     * @return the bar naming the colors of changed, inserted and deleted lines
     */
    protected JComponent createLegendBar() {
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEADING));
        changedSwatch = swatch("Changed", changedColor);
        insertedSwatch = swatch("Inserted", insertedColor);
        deletedSwatch = swatch("Deleted", deletedColor);
        legend.add(changedSwatch);
        legend.add(insertedSwatch);
        legend.add(deletedSwatch);
        return legend;
    }

    private static JLabel swatch(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setOpaque(true);
        label.setBackground(color);
        label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        return label;
    }

    /**
     * Lets subclasses add to (or empty) the tool bar.
     */
    protected void customizeToolBar(JComponent toolBar) {
        // the tool bar keeps its two buttons
    }

    /**
     * @return the component above the "from" text; {@link #setFromTitle(String)} sets its text
     * when it is a label
     */
    protected JComponent createFromTitle() {
        return new JLabel();
    }

    /**
     * @return the component above the "to" text
     */
    protected JComponent createToTitle() {
        return new JLabel();
    }

    public void setFromTitle(String title) {
        if (fromTitle instanceof JLabel label) {
            label.setText(title);
        }
    }

    public void setToTitle(String title) {
        if (toTitle instanceof JLabel label) {
            label.setText(title);
        }
    }

    public CodeEditor getFromEditor() {
        return fromEditor;
    }

    public CodeEditor getToEditor() {
        return toEditor;
    }

    public void setReadOnly(boolean readOnly) {
        fromEditor.setEditable(!readOnly);
        toEditor.setEditable(!readOnly);
    }

    public void setChangedColor(Color changedColor) {
        this.changedColor = changedColor;
        if (changedSwatch != null) {
            changedSwatch.setBackground(changedColor);
        }
    }

    public void setInsertedColor(Color insertedColor) {
        this.insertedColor = insertedColor;
        if (insertedSwatch != null) {
            insertedSwatch.setBackground(insertedColor);
        }
    }

    public void setDeletedColor(Color deletedColor) {
        this.deletedColor = deletedColor;
        if (deletedSwatch != null) {
            deletedSwatch.setBackground(deletedColor);
        }
    }

    /**
     * Compares the texts and marks their differing lines.
     */
    public void diff() {
        String[] a = fromEditor.getText().split("\n", -1);
        String[] b = toEditor.getText().split("\n", -1);
        changes.clear();
        changes.addAll(compare(a, b));
        fromEditor.getHighlighter().removeAllHighlights();
        toEditor.getHighlighter().removeAllHighlights();
        for (Change c : changes) {
            boolean changed = c.fromEnd() > c.fromStart() && c.toEnd() > c.toStart();
            if (c.fromEnd() > c.fromStart()) {
                mark(fromEditor, c.fromStart(), c.fromEnd(), changed ? changedColor : deletedColor);
            }
            if (c.toEnd() > c.toStart()) {
                mark(toEditor, c.toStart(), c.toEnd(), changed ? changedColor : insertedColor);
            }
        }
        current = -1;
    }

    private static void mark(CodeEditor editor, int fromLine, int toLine, Color color) {
        int start = editor.getLineStartOffset(fromLine);
        int end = editor.getLineEndOffset(toLine - 1);
        if (start < 0 || end < 0) {
            return;
        }
        try {
            int stop = Math.min(end + 1, editor.getDocumentLength());
            editor.getHighlighter().addHighlight(start, stop, new com.jidesoft.editor.highlight.DefaultHighlighter.DefaultHighlightPainter(color));
        } catch (BadLocationException ignored) {
            // the lines come from the text itself
        }
    }

    private void moveTo(int index) {
        if (changes.isEmpty()) {
            return;
        }
        current = Math.max(0, Math.min(changes.size() - 1, index));
        Change c = changes.get(current);
        int fromOffset = fromEditor.getLineStartOffset(Math.min(c.fromStart(), fromEditor.getLineCount() - 1));
        int toOffset = toEditor.getLineStartOffset(Math.min(c.toStart(), toEditor.getLineCount() - 1));
        fromEditor.setCaretPosition(Math.max(0, fromOffset));
        fromEditor.scrollToCaret();
        toEditor.setCaretPosition(Math.max(0, toOffset));
        toEditor.scrollToCaret();
    }

    /**
     * The runs of lines that differ, from a longest common subsequence of the lines (after common
     * leading and trailing lines are set aside; inputs too large for that are one change).
     */
    private static List<Change> compare(String[] a, String[] b) {
        int start = 0;
        while (start < a.length && start < b.length && a[start].equals(b[start])) {
            start++;
        }
        int endA = a.length;
        int endB = b.length;
        while (endA > start && endB > start && a[endA - 1].equals(b[endB - 1])) {
            endA--;
            endB--;
        }
        List<Change> result = new ArrayList<>();
        int n = endA - start;
        int m = endB - start;
        if (n == 0 && m == 0) {
            return result;
        }
        if ((long) n * m > 4_000_000L) {
            result.add(new Change(start, endA, start, endB));
            return result;
        }
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a[start + i].equals(b[start + j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        int runA = -1;
        int runB = -1;
        while (i < n || j < m) {
            if (i < n && j < m && a[start + i].equals(b[start + j])) {
                if (runA >= 0) {
                    result.add(new Change(start + runA, start + i, start + runB, start + j));
                    runA = -1;
                }
                i++;
                j++;
            } else {
                if (runA < 0) {
                    runA = i;
                    runB = j;
                }
                if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
                    i++;
                } else {
                    j++;
                }
            }
        }
        if (runA >= 0) {
            result.add(new Change(start + runA, start + n, start + runB, start + m));
        }
        return result;
    }
}
