/*
 * Implements an interactive text console on a JTextPane in which everything before lockedPosition
 * is read-only output and the text after it is the user's current input. Subclasses supply the
 * prompt, banner, continuation indicator, interpret and interrupt. enter() adds the input to
 * commandBuffer, joins the buffered lines with newlines and hands them to interpret, which returns
 * true while the statement is incomplete. Output is appended at the document end through three
 * styled TextPaneOutputStreams, and after each prompt lockedPosition moves to that end. A
 * DocumentFilter rejects edits before it and a NavigationFilter toggles editability as the caret
 * crosses it.
 */
package com.garvozo.ignition.designer.gui.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple console panel.
 */
public abstract class ConsolePanel extends JPanel {

    protected final JTextPane textPane;
    /**
     * Kept so emptyDocument can detach the filter and reattach the same instance.
     */
    private final DocumentFilter regionLock;

    protected final TextPaneOutputStream emphasize;
    protected final TextPaneOutputStream stdOut;
    protected final TextPaneOutputStream stdErr;

    private final AbstractDocument document;
    /**
     * Offset where the current input begins; text before it is protected by RestrictiveFilter, and
     * it is moved whenever a prompt or indicator is printed.
     */
    private int lockedPosition;

    protected ConsoleHistory history = new ConsoleHistory(20);
    /**
     * Lines of a statement that interpret reported as incomplete; cleared once a statement
     * completes or the console is reset.
     */
    protected List<String> commandBuffer = new ArrayList<>();

    /**
     * The pane's stock copy action, reused for the "interrupt" action name while the caret is in
     * the output region.
     */
    private Action copyAction;

    public ConsolePanel() {
        super(new MigLayout("ins 0"));

        textPane = new JTextPane();
        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textPane.setDragEnabled(true);
        // A JTextPane document is a styled AbstractDocument, which is what allows a DocumentFilter
        // to be installed.
        document = (AbstractDocument) textPane.getDocument();

        regionLock = new RestrictiveFilter();
        document.setDocumentFilter(regionLock);

        textPane.setNavigationFilter(new RestrictiveMovementFilter());

        // Streams hold only a style name and look it up on each write, so creating them before the
        // styles are added is fine.
        emphasize = new TextPaneOutputStream(textPane, "emphasize");
        stdOut = new TextPaneOutputStream(textPane, "standard");
        stdErr = new TextPaneOutputStream(textPane, "error");

        StyledDocument doc = textPane.getStyledDocument();
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style regular = doc.addStyle("regular", def);

        // Emphasize and error inherit from regular and change only the foreground colour.
        Style highlight = doc.addStyle("emphasize", regular);
        StyleConstants.setForeground(highlight, Color.blue);

        Style error = doc.addStyle("error", regular);
        StyleConstants.setForeground(error, Color.red);

        add(textPane, "grow, push");
        initKeyBindings(textPane);
        // Runs last so the named styles exist before the banner and prompt are written.
        initConsole();
    }

    protected void initConsole() {
        // A blank line separates a non-empty banner from the first prompt; an empty banner writes
        // nothing but the prompt.
        StringBuilder openingMessage = new StringBuilder(getBanner());
        if (openingMessage.length() > 0) {
            openingMessage.append("\n\n");
        }

        emphasize.write(openingMessage.toString());
        printPrompt();
        commandBuffer.clear();
    }

    protected void printPrompt() {
        stdOut.write(getPrompt());
        // Locking after writing makes the prompt itself read-only, and the caret goes to the start
        // of the editable area.
        lockedPosition = document.getLength();
        textPane.setCaretPosition(lockedPosition);
    }

    protected void printInProgress() {
        stdOut.write(getInProgressIndicator());
        lockedPosition = document.getLength();
        textPane.setCaretPosition(lockedPosition);
    }

    /**
     * Clears all output but carries over the partly typed input: it is read before emptying and
     * written back after the new prompt, where it stays editable.
     */
    public void clear() {
        String currentCommand = getTextAfterPrompt();
        emptyDocument();
        printPrompt();
        stdOut.write(currentCommand);
    }

    private void emptyDocument() {
        // The filter must be off here, since setText("") removes text from offset 0, which
        // RestrictiveFilter would refuse while lockedPosition is above 0.
        document.setDocumentFilter(null);
        textPane.setText("");
        lockedPosition = 0;
        document.setDocumentFilter(regionLock);
    }

    /**
     * Unlike clear, this drops the current input and commandBuffer and prints the banner again;
     * the command history is kept.
     */
    public void reset() {
        emptyDocument();
        initConsole();
    }

    /**
     * Example: with commandBuffer holding "if x:" and the input "  y()", interpret receives "if
     * x:\n  y()". If it returns true, the in-progress indicator is shown and the buffer keeps both
     * lines; otherwise the buffer is emptied and a fresh prompt printed.
     */
    protected void enter() {
        String command = getTextAfterPrompt();
        history.append(command);
        commandBuffer.add(command);
        String multiline = StringUtils.join(commandBuffer, "\n");
        // The newline is written before interpreting so any output begins on its own line below
        // the input.
        newline();
        boolean incomplete = interpret(multiline);
        if (incomplete) {
            printInProgress();
        } else {
            commandBuffer.clear();
            printPrompt();
        }
    }

    protected void newline() {
        stdOut.write("\n");
    }

    /**
     * Returns the text from lockedPosition to the end, or an empty string if reading fails.
     */
    protected String getTextAfterPrompt() {
        try {
            return document.getText(lockedPosition, document.getLength() - lockedPosition);
        } catch (Exception e) {
            return "";
        }
    }

    protected abstract String getInProgressIndicator();

    private void home() {
        // HOME goes to the start of the input rather than the start of the line, so the caret
        // skips the prompt.
        textPane.setCaretPosition(lockedPosition);
    }

    private void historyUp() {
        String previousCommand = history.historyUp();
        // A null or blank result leaves the input untouched; otherwise the input region is
        // replaced by the recalled line and the caret is placed after it.
        if (StringUtils.isNotBlank(previousCommand)) {
            try {
                // The selection starts at lockedPosition, so replaceSelection passes
                // RestrictiveFilter.
                textPane.select(lockedPosition, document.getLength());
                textPane.replaceSelection("");
            } catch (Exception ignored) {}
            stdOut.write(previousCommand);
            textPane.setCaretPosition(lockedPosition + previousCommand.length());
        }
    }

    private void historyDown() {
        String nextCommand = history.historyDown();
        // An empty string is accepted here so moving past the newest entry clears the input; only
        // null, meaning no history, is ignored.
        if (nextCommand != null) {
            try {
                textPane.select(lockedPosition, document.getLength());
                textPane.replaceSelection("");
            } catch (Exception ignored) {}
            stdOut.write(nextCommand);
            textPane.setCaretPosition(lockedPosition + nextCommand.length());
        }
    }

    protected OutputStream getStdOut() {
        return stdOut;
    }

    protected OutputStream getStdErr() {
        return stdErr;
    }

    protected abstract boolean interpret(String code);

    protected abstract String getPrompt();

    protected abstract String getBanner();

    protected void fireExecutionStarted() {
        // Both values are null, which Swing's property-change support still delivers as an event;
        // InteractiveScriptPlayground listens for these names.
        firePropertyChange(InteractiveScriptPlayground.INTERPRETER_EXECUTION_STARTED, null, null);
    }

    protected void fireExecutionFinished() {
        firePropertyChange(InteractiveScriptPlayground.INTERPRETER_EXECUTION_COMPLETED, null, null);
    }

    protected void initKeyBindings(JTextComponent textPane) {
        // Captured before any rebinding, while the map still holds the default copy action.
        copyAction = textPane.getActionMap().get("copy-to-clipboard");

        InputMap iMap = textPane.getInputMap();
        ActionMap aMap = textPane.getActionMap();

        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), "cls");
        aMap.put("cls", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "resetConsole");
        aMap.put("resetConsole", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reset();
            }
        });

        // Replacing the default ENTER binding means the pane never inserts a raw newline;
        // multi-line input is assembled from commandBuffer instead.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        aMap.put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enter();
            }
        });

        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
        aMap.put("home", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                home();
            }
        });

        // CTRL+A moves the caret to the start of the input, like HOME.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "home");

        // UP and DOWN recall history instead of moving the caret between lines.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "historyUp");
        aMap.put("historyUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                historyUp();
            }
        });

        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "historyDown");
        aMap.put("historyDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                historyDown();
            }
        });

    }

    public abstract void interrupt();

    /**
     * Silently drops any insert, remove or replace whose start offset lies before lockedPosition.
     * Output streams append at the document end, which is at or past that offset, so their writes
     * pass.
     */
    private class RestrictiveFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // While the pane is empty, inserts are allowed at any offset.
            if (StringUtils.isNotEmpty(textPane.getText())) {
                if (restricted(offset)) {
                    return;
                }
            }
            super.insertString(fb, offset, string, attr);
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (restricted(offset)) {
                return;
            }
            super.remove(fb, offset, length);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (restricted(offset)) {
                return;
            }
            super.replace(fb, offset, length, text, attrs);
        }

        private boolean restricted(int offset) {
            return offset < lockedPosition;
        }
    }

    /**
     * Lets the caret move anywhere so output can be selected, but makes the pane non-editable
     * while the caret sits before lockedPosition. In that region the "interrupt" action name
     * points at copy; within the input it points at interrupt().
     */
    private class RestrictiveMovementFilter extends NavigationFilter {
        @Override
        public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
            toggleEditable(dot);
            super.moveDot(fb, dot, bias);
        }

        @Override
        public int getNextVisualPositionFrom(JTextComponent text, int pos, Position.Bias bias, int direction, Position.Bias[] biasRet) throws BadLocationException {
            return super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
        }

        @Override
        public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
            toggleEditable(dot);
            super.setDot(fb, dot, bias);
        }

        void toggleEditable(int dot) {
            if (dot < lockedPosition) {
                textPane.setEditable(false);
                textPane.getActionMap().put("interrupt", copyAction);
            } else {
                textPane.setEditable(true);
                // A new action is created on every caret move inside the input region.
                textPane.getActionMap().put("interrupt", new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        interrupt();
                    }
                });
                repaint();
            }
        }
    }

    /**
     * Appends text at the end of the pane's document using the named style, one insert per write
     * call; insert failures are reported to standard error rather than thrown.
     */
    public static class TextPaneOutputStream extends OutputStream {

        JTextPane component;
        String style;

        private TextPaneOutputStream(JTextPane component, String style) {
            this.component = component;
            this.style = style;
        }

        @Override
        public void write(int i) {
            // A single int is cast straight to one char.
            write(new String(new char[]{(char) i}));
        }

        @Override
        public void write(byte[] data, int off, int len) {
            // Byte ranges are decoded as UTF-8 before insertion.
            write(new String(data, off, len, StandardCharsets.UTF_8));
        }

        public void write(String s) {
            StyledDocument doc = component.getStyledDocument();
            try {
                doc.insertString(doc.getLength(), s, doc.getStyle(style));
            } catch (BadLocationException e) {
                System.err.println("Error inserting output text to textpane.");
            }
        }
    }

}
