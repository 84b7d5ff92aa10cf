// Stand-in for com.jidesoft.editor.CodeEditor (JIDE Code Editor, commercial, no registry serves it): a code editor on RSyntaxTextArea.
package com.jidesoft.editor;

import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;
import com.jidesoft.editor.highlight.DefaultHighlighter;
import com.jidesoft.editor.highlight.Highlighter;
import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.TokenMarker;
import com.jidesoft.margin.MarginArea;
import com.jidesoft.margin.RowNumberMargin;
import com.jidesoft.marker.MarkerArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;

/**
 * A code editor: a syntax-colored text area ({@link #getPainter()}, an RSyntaxTextArea) in a scroll
 * pane, with a margin of line numbers on its left ({@link #getMarginArea()}). Its text is colored
 * by a {@link TokenMarker} or a syntax style, usually set through a {@link LanguageSpec}; its key
 * events go through its {@link InputHandler}. Text positions are offsets into the text, lines are
 * counted from 0.
 */
public class CodeEditor extends JComponent {

    private final DefaultSettings settings;
    private final CodeEditorPainter painter;
    private final JScrollPane scrollPane;
    private final MarginArea marginArea;
    private final RowNumberMargin lineNumberMargin;
    private final MarkerArea markerArea;
    private final Highlighter highlighter;
    private final AutoCompleter autoCompleter;
    private InputHandler inputHandler;
    private TokenMarker tokenMarker;
    private LanguageSpec languageSpec;
    private boolean caretVisible = true;
    private int lineBreakStyle = LINE_BREAK_STYLE_UNIX;

    /** {@link #getText()} ends lines with the platform's line separator. */
    public static final int LINE_BREAK_STYLE_SYSTEM = 0;
    /** {@link #getText()} ends lines with "\n". */
    public static final int LINE_BREAK_STYLE_UNIX = 1;
    /** {@link #getText()} ends lines with "\r\n". */
    public static final int LINE_BREAK_STYLE_WINDOWS = 2;

    public CodeEditor() {
        this(DefaultSettings.getDefaults());
    }

    public CodeEditor(DefaultSettings settings) {
        this.settings = settings;
        painter = new CodeEditorPainter(this);
        painter.setTabSize(settings.getTabSize());
        painter.setCodeFoldingEnabled(false);
        painter.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
        for (KeyStroke ks : DefaultInputHandler.getDefaultKeyStrokes()) {
            painter.getInputMap().put(ks, "none");
        }
        inputHandler = settings.getInputHandler();

        scrollPane = new JScrollPane(painter);
        marginArea = new MarginArea(painter);
        lineNumberMargin = new RowNumberMargin(painter);
        marginArea.addMarginComponent(lineNumberMargin);
        scrollPane.setRowHeaderView(marginArea);
        markerArea = new MarkerArea(painter);
        highlighter = new DefaultHighlighter(painter.getHighlighter());
        autoCompleter = new AutoCompleter(this);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        super.setFont(painter.getFont());

        painter.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (!caretVisible) {
                    SwingUtilities.invokeLater(() -> painter.getCaret().setVisible(false));
                }
            }
        });
        // the editor's own wheel listeners (zooming, for instance) hear the wheel over the text;
        // without Ctrl the text scrolls as usual
        painter.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                MouseWheelEvent own = (MouseWheelEvent) SwingUtilities.convertMouseEvent(painter, e, CodeEditor.this);
                for (MouseWheelListener l : CodeEditor.this.getMouseWheelListeners()) {
                    l.mouseWheelMoved(own);
                }
                if (!e.isControlDown()) {
                    scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(painter, e, scrollPane));
                }
            }
        });
    }

    public DefaultSettings getSettings() {
        return settings;
    }

    /**
     * @return the text area that shows and edits the text
     */
    public CodeEditorPainter getPainter() {
        return painter;
    }

    public RSyntaxDocument getDocument() {
        return (RSyntaxDocument) painter.getDocument();
    }

    public MarginArea getMarginArea() {
        return marginArea;
    }

    public MarkerArea getMarkerArea() {
        return markerArea;
    }

    public Highlighter getHighlighter() {
        return highlighter;
    }

    public AutoCompleter getAutoCompleter() {
        return autoCompleter;
    }

    public InputHandler getInputHandler() {
        return inputHandler;
    }

    public void setInputHandler(InputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }

    // ---- language ----

    public TokenMarker getTokenMarker() {
        return tokenMarker;
    }

    /**
     * Colors the text with the token marker; null leaves it plain.
     */
    public void setTokenMarker(TokenMarker tokenMarker) {
        this.tokenMarker = tokenMarker;
        if (tokenMarker == null) {
            painter.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
        } else {
            getDocument().setSyntaxStyle(new TokenMarkerTokenMaker(tokenMarker));
            painter.repaint();
        }
    }

    /**
     * Colors the text with one of RSyntaxTextArea's syntax styles, such as "text/sql".
     */
    public void setSyntaxStyle(String syntaxStyle) {
        this.tokenMarker = null;
        painter.setSyntaxEditingStyle(syntaxStyle == null ? SyntaxConstants.SYNTAX_STYLE_NONE : syntaxStyle);
    }

    public LanguageSpec getLanguageSpec() {
        return languageSpec;
    }

    public void setLanguageSpec(LanguageSpec languageSpec) {
        this.languageSpec = languageSpec;
    }

    // ---- text ----

    public String getText() {
        String text = painter.getText();
        return switch (lineBreakStyle) {
            case LINE_BREAK_STYLE_SYSTEM -> text.replace("\n", System.lineSeparator());
            case LINE_BREAK_STYLE_WINDOWS -> text.replace("\n", "\r\n");
            default -> text;
        };
    }

    /**
     * @param style how {@link #getText()} ends lines: one of the LINE_BREAK_STYLE constants
     */
    public void setLineBreakStyle(int style) {
        this.lineBreakStyle = style;
    }

    public void setText(String text) {
        painter.setText(text);
        painter.setCaretPosition(0);
        painter.discardAllEdits();
    }

    public int getDocumentLength() {
        return painter.getDocument().getLength();
    }

    public String getSelectedText() {
        return painter.getSelectedText();
    }

    /**
     * Replaces the selection (or inserts at the caret) with the text.
     */
    public void setSelectedText(String text) {
        painter.replaceSelection(text);
    }

    /**
     * Puts text in as if it were typed: in place of the selection, or at the caret.
     */
    public void insertChar(String text) {
        painter.replaceSelection(text);
    }

    public int getCaretPosition() {
        return painter.getCaretPosition();
    }

    public void setCaretPosition(int position) {
        painter.setCaretPosition(Math.max(0, Math.min(position, getDocumentLength())));
    }

    public int getSelectionStart() {
        return painter.getSelectionStart();
    }

    public void setSelectionStart(int offset) {
        painter.setSelectionStart(offset);
    }

    public int getSelectionEnd() {
        return painter.getSelectionEnd();
    }

    public void setSelectionEnd(int offset) {
        painter.setSelectionEnd(offset);
    }

    public void select(int start, int end) {
        painter.select(start, end);
    }

    public void selectAll() {
        painter.selectAll();
    }

    public int getLineCount() {
        return painter.getLineCount();
    }

    /**
     * @return the line of an offset
     */
    public int getLineNumber(int offset) {
        return painter.getDocument().getDefaultRootElement().getElementIndex(offset);
    }

    public int getCaretLine() {
        return getLineNumber(getCaretPosition());
    }

    public int getSelectionStartLine() {
        return getLineNumber(getSelectionStart());
    }

    public int getSelectionEndLine() {
        return getLineNumber(getSelectionEnd());
    }

    /**
     * @return the offset where a line starts, or -1 if there is no such line
     */
    public int getLineStartOffset(int line) {
        Element root = painter.getDocument().getDefaultRootElement();
        return line < 0 || line >= root.getElementCount() ? -1 : root.getElement(line).getStartOffset();
    }

    /**
     * @return the offset where a line ends (before its line break), or -1 if there is no such line
     */
    public int getLineEndOffset(int line) {
        Element root = painter.getDocument().getDefaultRootElement();
        if (line < 0 || line >= root.getElementCount()) {
            return -1;
        }
        int end = root.getElement(line).getEndOffset();
        return Math.min(end - 1, getDocumentLength());
    }

    /**
     * @return the text of a line, without its line break, or null if there is no such line
     */
    public String getLineText(int line) {
        int start = getLineStartOffset(line);
        if (start < 0) {
            return null;
        }
        try {
            return painter.getDocument().getText(start, getLineEndOffset(line) - start);
        } catch (BadLocationException e) {
            return null;
        }
    }

    /**
     * @return where the caret is, in this editor's coordinates
     */
    public Point getCaretLocation() {
        try {
            Rectangle2D r = painter.modelToView2D(getCaretPosition());
            Point p = r == null ? new Point() : new Point((int) r.getX(), (int) r.getY());
            return SwingUtilities.convertPoint(painter, p, this);
        } catch (BadLocationException e) {
            return new Point();
        }
    }

    public void scrollToCaret() {
        try {
            Rectangle2D r = painter.modelToView2D(getCaretPosition());
            if (r != null) {
                painter.scrollRectToVisible(r.getBounds());
            }
        } catch (BadLocationException ignored) {
            // the caret is always in the text
        }
    }

    // ---- clipboard ----

    public void clipboardCopy() {
        painter.copy();
    }

    public void clipboardCut() {
        painter.cut();
    }

    public void clipboardPaste() {
        painter.paste();
    }

    // ---- looks and behaviour ----

    public boolean isEditable() {
        return painter.isEditable();
    }

    public void setEditable(boolean editable) {
        painter.setEditable(editable);
    }

    public boolean isCaretVisible() {
        return caretVisible;
    }

    public void setCaretVisible(boolean visible) {
        this.caretVisible = visible;
        painter.getCaret().setVisible(visible && painter.hasFocus());
    }

    public boolean isLineHighlight() {
        return painter.getHighlightCurrentLine();
    }

    public void setLineHighlight(boolean highlight) {
        painter.setHighlightCurrentLine(highlight);
    }

    public boolean isLineNumberVisible() {
        return lineNumberMargin.isVisible();
    }

    public void setLineNumberVisible(boolean visible) {
        lineNumberMargin.setVisible(visible);
        marginArea.revalidate();
    }

    public boolean isReplaceTabWithSpace() {
        return painter.getTabsEmulated();
    }

    /**
     * @param replace whether the tab key inserts spaces (as many as a tab is wide)
     */
    public void setReplaceTabWithSpace(boolean replace) {
        painter.setTabsEmulated(replace);
    }

    public void setHorizontalScrollBarPolicy(int policy) {
        scrollPane.setHorizontalScrollBarPolicy(policy);
    }

    public void setVerticalScrollBarPolicy(int policy) {
        scrollPane.setVerticalScrollBarPolicy(policy);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (painter != null && font != null) {
            painter.setFont(font);
        }
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (painter != null) {
            painter.setBackground(bg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        painter.setEnabled(enabled);
    }

    /**
     * Sets the transfer handler of the text area, which is where text is dragged from and dropped.
     */
    @Override
    public void setTransferHandler(TransferHandler handler) {
        painter.setTransferHandler(handler);
    }

    @Override
    public TransferHandler getTransferHandler() {
        return painter.getTransferHandler();
    }

    @Override
    public void requestFocus() {
        painter.requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return painter.requestFocusInWindow();
    }

    @Override
    public boolean hasFocus() {
        return painter.hasFocus();
    }

    /**
     * Lets go of what the editor holds on to: its highlights and the undo history.
     */
    public void dispose() {
        highlighter.removeAllHighlights();
        painter.discardAllEdits();
        for (MouseWheelListener l : getMouseWheelListeners()) {
            removeMouseWheelListener(l);
        }
    }

    Rectangle getCaretRectangle() {
        try {
            Rectangle2D r = painter.modelToView2D(getCaretPosition());
            return r == null ? null : r.getBounds();
        } catch (BadLocationException e) {
            return null;
        }
    }
}
