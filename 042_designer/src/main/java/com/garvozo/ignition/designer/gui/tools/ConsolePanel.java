/*
 * Runs an interactive console inside a styled text pane. Output is appended through three
 * style-tagged streams, and a document filter freezes everything before lockedPosition so that
 * only the text after the latest prompt can be edited. Pressing Enter takes the text after the
 * prompt, records it in history, and joins it with any unfinished earlier lines. The whole block
 * goes to the subclass's interpret method: true keeps the buffer and prints the continuation
 * indicator, while false clears the buffer and prints a fresh prompt. Subclasses supply the
 * prompt, banner, continuation indicator, interpretation and interrupt behaviour.
 */
package com.garvozo.ignition.designer.gui.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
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

public abstract class ConsolePanel extends JPanel {

  /**
   * Each stream looks up its style by name in the pane's document at every write, so the styles
   * only need to exist by the time something is written.
   */
  protected final TextPaneOutputStream emphasize;
  protected final TextPaneOutputStream stdOut;
  protected final TextPaneOutputStream stdErr;

  protected final JTextPane textPane;

  /**
   * The filter drops any edit that starts below lockedPosition, the offset of the first editable
   * character; everything before it is earlier output plus the current prompt.
   */
  private final DocumentFilter regionLock;
  private int lockedPosition;

  /**
   * History keeps at most 20 entries; commandBuffer collects the lines of a multi-line statement
   * until interpret reports it complete.
   */
  protected ConsoleHistory history = new ConsoleHistory(20);
  protected List<String> commandBuffer = new ArrayList<>();


  private Action copyAction;
  private final AbstractDocument document;

  public ConsolePanel() {
    super(new MigLayout("ins 0"));

    textPane = new JTextPane();
    textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
    textPane.setDragEnabled(true);
    document = (AbstractDocument) textPane.getDocument();
    // lockedPosition is still 0 here, so the banner and first prompt, which are appended at the
    // document end, pass the filter.
    regionLock = new RestrictiveFilter();
    document.setDocumentFilter(regionLock);

    textPane.setNavigationFilter(new RestrictiveMovementFilter());

    emphasize = new TextPaneOutputStream(textPane, "emphasize");
    stdOut = new TextPaneOutputStream(textPane, "standard");
    stdErr = new TextPaneOutputStream(textPane, "error");

    // Set styles for stdout and stderr
    StyledDocument doc = textPane.getStyledDocument();
    Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
    Style regular = doc.addStyle("regular", def);
    // Emphasize and error styles inherit from regular and change only the foreground colour.
    Style highlight = doc.addStyle("emphasize", regular);
    StyleConstants.setForeground(highlight, Color.blue);
    Style stdErr = doc.addStyle("error", regular);
    StyleConstants.setForeground(stdErr, Color.red);
    add(textPane, "grow, push");
    initKeyBindings(textPane);
    initConsole();
  }

  protected void initConsole() {
    // A newline is added only for a non-empty banner, so an empty banner puts the prompt on the
    // very first line.
    StringBuilder openingMessage = new StringBuilder(getBanner());
    if (!openingMessage.isEmpty()) {
      openingMessage.append("\n");
    }
    emphasize.write(openingMessage.toString());
    printPrompt();
    commandBuffer.clear();
  }

  protected void printPrompt() {
    stdOut.write(getPrompt());
    // Moving the lock to the new document end makes the prompt itself read-only, and the caret
    // starts right after it.
    lockedPosition = document.getLength();
    textPane.setCaretPosition(lockedPosition);
  }

  protected void printInProgress() {
    stdOut.write(getInProgressIndicator());
    lockedPosition = document.getLength();
    textPane.setCaretPosition(lockedPosition);
  }

  public void clear() {
    // The half-typed command is saved before wiping and rewritten after the new prompt, so it
    // lands in the editable region again.
    String currentCommand = getTextAfterPrompt();
    emptyDocument();
    printPrompt();
    stdOut.write(currentCommand);
  }

  private void emptyDocument() {
    // The filter is detached because setText("") removes from offset 0, which it would reject
    // whenever lockedPosition is above zero.
    document.setDocumentFilter(null);
    textPane.setText("");
    lockedPosition = 0;
    document.setDocumentFilter(regionLock);
  }

  public void reset() {
    emptyDocument();
    initConsole();
  }

  /**
   * Example: "if x:" makes the buffer ["if x:"]; if interpret returns true, the indicator is
   * printed. The next line, "  y()", is then sent as "if x:\n  y()". The newline is written first
   * so that interpreter output starts on its own line.
   */
  protected void enter() {
    String command = getTextAfterPrompt();
    history.append(command);
    commandBuffer.add(command);
    String multiline = StringUtils.join(commandBuffer, "\n");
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
   * Reads from the lock to the document end; any failure yields an empty command instead of an
   * exception.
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
    textPane.setCaretPosition(lockedPosition);
  }

  /**
   * Null or blank entries are ignored, so an empty history leaves the input alone; otherwise the
   * input is replaced and the caret is placed after the recalled text.
   */
  private void historyUp() {
    String previousCommand = history.historyUp();
    if (StringUtils.isNotBlank(previousCommand)) {
      try {
        textPane.select(lockedPosition, document.getLength());
        textPane.replaceSelection("");
      } catch (Exception ignored) {
      }
      stdOut.write(previousCommand);
      textPane.setCaretPosition(lockedPosition + previousCommand.length());
    }
  }

  private void historyDown() {
    // Only null is skipped, so the empty string returned past the newest entry clears the input
    // line.
    String nextCommand = history.historyDown();
    if (nextCommand != null) {
      try {
        textPane.select(lockedPosition, document.getLength());
        textPane.replaceSelection("");
      } catch (Exception ignored) {
      }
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

  protected abstract boolean interpret(String text);

  protected abstract String getPrompt();

  protected abstract String getBanner();

  protected void fireExecutionStarted() {
    // Both values are null, so Swing does not suppress the event as unchanged; listeners tell the
    // two events apart by property name alone.
    firePropertyChange("script-console-interpreter-start", null, null);
  }

  protected void fireExecutionFinished() {
    firePropertyChange("script-console-interpreter-complete", null, null);
  }

  protected void initKeyBindings(JTextComponent textPane) {
    // The stock copy action is captured before any rebinding, so toggleEditable can map it to
    // "interrupt" later. Ctrl+A is rebound to home, replacing select-all, and the Up and Down
    // arrows go to history instead of caret movement.
    copyAction = textPane.getActionMap().get("copy-to-clipboard");
    InputMap iMap = textPane.getInputMap();
    ActionMap aMap = textPane.getActionMap();

    // Clear: assign ctrl+L to clearing the console
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK), "cls");
    aMap.put("cls", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        clear();
      }
    });

    // Reset: assign ctrl+R to resetting the console
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "resetConsole");
    aMap.put("resetConsole", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        reset();
      }
    });

    // Map the enter key
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
    aMap.put("enter", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        enter();
      }
    });

    // Home: capture the home key and bring the cursor to the start of the input after the prompt
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
    aMap.put("home", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        home();
      }
    });

    // Also bind ctrl-a to home
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK), "home");

    // History up: capture the up key and traverse history upwards
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "historyUp");
    aMap.put("historyUp", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        historyUp();
      }
    });

    // History down: capture the down key and traverse history downwards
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
   * Every write path ends in write(String), which appends at the document end with this stream's
   * style; byte-array writes are decoded as UTF-8.
   */
  public static class TextPaneOutputStream extends OutputStream {
    JTextPane component;
    String   style;

    private TextPaneOutputStream(JTextPane component, String style) {
      this.component = component;
      this.style = style;
    }

    @Override
    public void write(int i) {
      write(new String(new char[]{(char) i}));
    }

    @Override
    public void write(byte[] data, int off, int len) {
      write(new String(data, off, len, StandardCharsets.UTF_8));
    }

    public void write(String s) {
      StyledDocument doc = component.getStyledDocument();
      try {
        doc.insertString(doc.getLength(), s, doc.getStyle(style));
      } catch (BadLocationException e) {
        // On failure the text is dropped and only a message is printed; nothing is rethrown to the
        // writer.
        System.err.println("Error inserting output text to textpane.");
      }
    }
  }

  /**
   * Only the starting offset is checked, so an edit starting at or after lockedPosition passes
   * unchanged and one starting before it is silently dropped.
   */
  private class RestrictiveFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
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

  private class RestrictiveMovementFilter extends NavigationFilter {
    @Override
    public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
      // Every caret move re-evaluates editability before the move is applied.
      toggleEditable(dot);
      super.moveDot(fb, dot, bias);
    }

    @Override
    public int getNextVisualPositionFrom(
        JTextComponent text,
        int pos,
        Position.Bias bias,
        int direction,
        Position.Bias[] biasRet
    ) throws BadLocationException {
      return super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
    }

    @Override
    public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
      toggleEditable(dot);
      super.setDot(fb, dot, bias);
    }

    void toggleEditable(int dot) {
      // With the caret inside locked output, the pane becomes read-only and "interrupt" maps to
      // copy. At or after the lock, the pane is editable and "interrupt" calls the subclass's
      // interrupt().
      if (dot < lockedPosition) {
        textPane.setEditable(false);
        textPane.getActionMap().put("interrupt", copyAction);
      } else {
        textPane.setEditable(true);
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
}
