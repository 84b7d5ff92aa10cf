/*
 * Redirects the JVM's standard output and error into a read-only Swing text pane shown in a popup
 * window. init, called once, saves the original System.out and System.err, wraps each in a
 * BifurcatingOutputStream installed as the new stream, and builds the single console. The
 * console's constructor adds a ConsoleAppender as a sub-stream of each wrapper: black for output
 * and red for errors. Each appender decodes bytes and inserts them into the pane on the event
 * dispatch thread, where a DocumentSizeFilter trims the oldest text past 100000 characters. On
 * client shutdown a lifecycle listener restores the saved streams and clears the singleton.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClientLifecycle;
import com.garvozo.ignition.client.util.ClientLifecycleListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.BifurcatingOutputStream;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class OutputConsole extends JPanel
                           implements
                               PopupWindowContents,
                               ActionListener {
    private static final LoggerEx log = LoggerEx.newBuilder().build(OutputConsole.class.getSimpleName());

    /**
     * The single console; null before init and again after shutdown, so callers of getInstance
     * must handle null.
     */
    private static OutputConsole _instance;

    /**
     * Wrappers installed as System.err and System.out; the console's appenders are added to them
     * as sub-streams.
     */
    private static BifurcatingOutputStream _err;
    private static BifurcatingOutputStream _out;

    /**
     * Streams that were current before init, kept so destroy can put them back.
     */
    private static PrintStream _sysErr;
    private static PrintStream _sysOut;

    private JTextPane pane;
    private JToggleButton scrollLock;

    private PopupWindowParent parent;

    /**
     * Synchronized and guarded by the null check, so repeated calls do nothing. The originals must
     * be captured before System.setOut and setErr replace them, or destroy would restore the
     * wrappers instead.
     */
    public static synchronized void init(PopupWindowParent parent) {
        if (_instance == null) {
            _sysErr = System.err;
            _sysOut = System.out;

            _err = new BifurcatingOutputStream(System.err);
            _out = new BifurcatingOutputStream(System.out);
            System.setOut(new PrintStream(_out));
            System.setErr(new PrintStream(_err));

            // Built only after _out and _err exist, because the constructor adds its appenders to
            // them.
            _instance = new OutputConsole(parent);

            ClientLifecycle.addListener(new ClientLifecycleListener() {
                @Override
                public void clientShutdown() {
                    destroy();
                }
            });
        }
    }
    
    /**
     * Restores the saved streams and drops the singleton, so a later init installs fresh wrappers
     * and a new console.
     */
    private static synchronized void destroy() {
        if (_instance != null) {
            System.setOut(_sysOut);
            System.setErr(_sysErr);

            _instance = null;
        }
    }

    public static OutputConsole getInstance() {
        return _instance;
    }

    public void open()
    {
        parent.center();
        parent.open();
    }

    /**
     * Relies on init having created _out and _err first; called directly before that, the
     * addSubStream calls would fail on null.
     */
    public OutputConsole(PopupWindowParent parent) {
        super(new BorderLayout());

        this.parent = parent;
        this.parent.setTitle(BundleUtil.get().getStringLenient("OutputConsole.Title"));
        parent.setContents(this);

        ConsoleAppender outAppender = new ConsoleAppender(this, Color.black);
        ConsoleAppender errAppender = new ConsoleAppender(this, Color.red);

        _out.addSubStream(outAppender);
        _err.addSubStream(errAppender);

        // The pane is read-only to the user, and the filter installed on its document below caps
        // it at 100000 characters.
        pane = new JTextPane();
        pane.setEditable(false);
        pane.setFont(new Font("Monospaced", Font.PLAIN, 12));

        ((AbstractDocument) pane.getStyledDocument()).setDocumentFilter(new DocumentSizeFilter(100000));

        JButton clearBtn = new JButton(VectorIcons.get("clear-erase"));
        clearBtn.setToolTipText(BundleUtil.get().getString("OutputConsole.ClearButton.Tooltip"));
        clearBtn.setMnemonic('l');
        clearBtn.setActionCommand("clear");
        clearBtn.addActionListener(this);

        // scrollDown reads this on every append; while it is selected the view stays where the
        // user left it.
        scrollLock = new JToggleButton(VectorIcons.get("scroll-lock"));
        scrollLock.setToolTipText(BundleUtil.get().getString("OutputConsole.ScrollLockButton.Tooltip"));

        AbstractButton[] buttons = new AbstractButton[] {scrollLock, clearBtn};

        JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.add(scrollLock);
        toolBar.add(clearBtn);

        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(pane), BorderLayout.CENTER);

        setPreferredSize(new Dimension(500, 500));

        // Sizes the parent window to the 500 by 500 preferred size set above.
        parent.pack();
    }

    /**
     * Called after each append. It does nothing while the console is not on screen. modelToView at
     * the document end can return null before the pane is laid out, hence the check.
     */
    public void scrollDown() throws BadLocationException {
        if (isShowing()) {
            if (pane.getSelectedText() == null) {
                pane.select(0, 0);
            }

            if (!scrollLock.isSelected()) {
                Rectangle end = pane.modelToView(pane.getDocument().getLength());

                if (end != null) {
                    pane.scrollRectToVisible(end);
                }
            }
        }
    }

    /**
     * The text to copy from the console: the selection, or all of the output when nothing is
     * selected.
     */
    public String copy() {
        String selected = pane.getSelectedText();
        return selected != null ? selected : pane.getText();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the clear button carries an action command. Removing from offset 0 through the full
        // length empties the pane, and a BadLocationException is ignored.
        if (e.getActionCommand().equals("clear")) {
            try {
                pane.getStyledDocument().remove(0, pane.getStyledDocument().getLength());
            } catch (BadLocationException e1) {
                // swallow
            }
        }
    }

    /**
     * OutputStream that turns each write into text appended to the console pane; bg is applied as
     * the foreground colour of the inserted text.
     */
    static class ConsoleAppender extends OutputStream {
        OutputConsole console;
        Color bg;

        public ConsoleAppender(OutputConsole console, Color bg) {
            this.console = console;
            this.bg = bg;
        }

        @Override
        public void write(int b) throws IOException {
            // Treats the single byte as one character.
            print(Character.toString((char) b));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            }

            // Same bounds rules as OutputStream.write; the off + len < 0 test catches int overflow
            // of the sum.
            if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }

            if (len == 0) {
                return;
            }

            byte[] copied;
            // A whole-array write is decoded in place. Otherwise only the len bytes from off are
            // copied out, so off 4 and len 3 copy b[4] through b[6].
            if (off == 0 && len == b.length) {
                copied = b;
            } else {
                copied = new byte[len];
                System.arraycopy(b, off, copied, 0, len);
            }

            print(new String(copied, StandardCharsets.UTF_8));
        }

        /**
         * The document is touched only on the event dispatch thread: there the text is inserted at
         * once, and from any other thread the same work is queued with invokeLater, which runs
         * queued writes in order. The pane's input attributes are shared, so the colour is set
         * immediately before each insert.
         */
        private void print(String s) {
            if (EventQueue.isDispatchThread()) {
                MutableAttributeSet attr = console.pane.getInputAttributes();
                StyleConstants.setForeground(attr, bg);

                try {
                    // Inserts at the end through DocumentSizeFilter, then scrolls; a
                    // BadLocationException drops this piece of text.
                    console.pane.getStyledDocument().insertString(console.pane.getDocument().getLength(), s, attr);
                    console.scrollDown();
                } catch (BadLocationException e) {
                }
            } else {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MutableAttributeSet attr = console.pane.getInputAttributes();
                        StyleConstants.setForeground(attr, bg);

                        try {
                            console.pane.getStyledDocument().insertString(console.pane.getDocument().getLength(), s, attr);
                            console.scrollDown();
                        } catch (BadLocationException e1) {
                        }
                    }
                });

            }

        }
    }

    /**
     * Nothing is released on close; the appenders stay registered, so output keeps collecting
     * while the window is hidden.
     */
    @Override
    public void notifyClosed() {
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Keeps the document at most maxCharacters long by removing text from the start after each
     * insert or replace, so the newest output survives.
     */
    class DocumentSizeFilter extends DocumentFilter {
        int maxCharacters;

        public DocumentSizeFilter(int maxChars) {
            maxCharacters = maxChars;
        }

        public void insertString(FilterBypass fb, int offs, String str, AttributeSet attributes) throws BadLocationException {
            log.debug("in DocumentSizeFilter's insertString method");

            // A string longer than the limit keeps only its last maxCharacters characters.
            if (str.length() > maxCharacters)
                str = str.substring(str.length() - maxCharacters, str.length());

            int newLen = fb.getDocument().getLength() + str.length();
            // Example with limit 100000: a document 99990 long plus a 20-character insert gives
            // newLen 100010 and over 10, so the first 10 characters go after the insert. An
            // oversized string cut to 100000 makes over equal the old length, so all old text is
            // removed.
            int over = newLen - maxCharacters;

            // The insert comes before the trim, so the removal from offset 0 applies to the
            // combined text.
            super.insertString(fb, offs, str, attributes);
            if (over > 0) {
                super.remove(fb, 0, over);
            }
        }

        public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet attributes) throws BadLocationException {
            log.debug("in DocumentSizeFilter's replace method");

            if (str.length() > maxCharacters)
                str = str.substring(str.length() - maxCharacters, str.length());

            // The replaced length leaves the document, so it is subtracted before comparing with
            // the limit.
            int newLen = fb.getDocument().getLength() + str.length() - length;
            int over = newLen - maxCharacters;

            super.replace(fb, offs, length, str, attributes);
            if (over > 0) {
                super.remove(fb, 0, over);
            }
        }
    }
}
