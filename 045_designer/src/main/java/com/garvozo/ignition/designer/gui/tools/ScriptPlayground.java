/*
 * Runs Jython snippets typed into a code editor through the designer's ScriptManager, keeping one
 * locals map across runs so names defined earlier stay available until Reset. Script stdout and
 * stderr reach the output pane through two TextPaneOutputStream instances, which are attached to
 * the manager on the first window activation and detached when the window closes. The constructor
 * must call initComponents before initLayout and initEvents, since both use the fields it creates.
 * Each successful run appends the script text to a read-only history area, while a
 * JythonExecException shows an error dialog instead.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.text.WordUtils;
import org.python.core.PyStringMap;

/**
 * A Frame that will be used to allow the user to interactively experiment with scripts.
 */
public class ScriptPlayground extends JFrame {

    JideSplitPane split;
    JTextArea history;
    com.jidesoft.editor.CodeEditor codeEditor;
    JTextPane output;
    JButton goButton;

    JButton resetButton;
    JButton clearButton;
    JCheckBox retainOption;

    /**
     * Namespace shared by every run; null until the first run or a reset, and replaced by a fresh
     * map from the manager on reset, which discards all defined names.
     */
    org.python.core.PyStringMap locals;
    JComboBox scoping;

    private static final BalloonTipLabel TIP = new BalloonTipLabel("""
            <html><body style="width:320px;">Use this window to interactively experiment \
            with different scripts. You can enter snippets of scripts in the \
            <b>Buffer</b> area, and then press \
            the <i>Run Buffer</i> button. The output of your script will appear in \
            the <b>Output</b> area.""");

    /**
     * Built in the constructor after initComponents because both wrap the output pane; registered
     * with the manager only when the window is activated.
     */
    OutputStream out;
    OutputStream err;

    DesignerContext context;


    enum Scope {
        STANDARD_SCOPE,
        LEGACY_SCOPE;

        @Override
        public String toString() {
            // Label shown in the scope combo box; underscores become spaces and capitalizeFully
            // lowercases then capitalizes each word, so STANDARD_SCOPE displays as "Standard
            // Scope".
            return WordUtils.capitalizeFully(name().replace("_", " "));
        }
    }


    public ScriptPlayground(DesignerContext context) {
        super("Interactive Script Tester");
        setIconImage(IconUtil.getIcon("scroll_run").getImage());
        this.context = context;

        // Order matters: layout and listeners reference components that initComponents creates,
        // and would hit null fields if run first.
        initComponents();
        initLayout();
        initEvents();

        // The style names must match the styles added to the output document in initComponents, so
        // ordinary output and error output render differently.
        out = new TextPaneOutputStream(output, "regular");
        err = new TextPaneOutputStream(output, "error");

        addWindowListener(new WindowAdapter() {

            // Only install the streams once, even if the window is activated repeatedly.
            boolean streamsInstalled = false;

            @Override
            public void windowActivated(WindowEvent e) {
                if (!streamsInstalled) {
                    manager().addStdOutStream(out);
                    manager().addStdErrStream(err);
                    streamsInstalled = true;
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Clearing the flag lets the next activation register the streams again after the
                // window is reopened.
                if (streamsInstalled) {
                    manager().removeStdOutStream(out);
                    manager().removeStdErrStream(err);
                    streamsInstalled = false;
                }
                // Hides rather than disposes, so locals, history and output survive and reappear
                // when the frame is shown again.
                setVisible(false);
            }
        });

        // Closing is handled by the window listener above, which hides the frame.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    private ScriptManager manager() {
        return context.getScriptManager();
    }

    protected void initComponents() {
        split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.setShowGripper(true);
        codeEditor = CodeEditorFactory.newPythonEditor();

        // Completion hints come from the manager's hints map.
        ScriptIntelliHints.install(codeEditor, context.getScriptManager().getHintsMap());

        history = new JTextArea();
        history.setFont(codeEditor.getFont());
        history.setEditable(false);
        // Read-only panes take the content pane's background so they look distinct from the
        // editable buffer.
        history.setBackground(getContentPane().getBackground());
        history.setTabSize(2);

        output = new JTextPane();
        output.setEditable(false);
        output.setBackground(getContentPane().getBackground());


        goButton = new JButton("Run Buffer");
        goButton.setToolTipText("Run the script in the buffer");
        resetButton = new JButton("Reset");
        resetButton.setToolTipText("Reset the scripting environment, clearing the buffers and name definitions.");
        clearButton = new JButton("Clear");
        clearButton.setToolTipText("Clear the output.");
        clearButton.setMnemonic('C');

        goButton.setDefaultCapable(true);
        goButton.setMnemonic('R');
        resetButton.setMnemonic('E');
        retainOption = new JCheckBox("Retain", true);
        retainOption.setToolTipText(
            "Retain the buffer's contents after execution. Un-check to clear the buffer on every run.");
        scoping = new JComboBox<>(Scope.values());
        scoping.setSelectedItem(Scope.STANDARD_SCOPE);
        scoping.setToolTipText("Set the scope of the scripting environment.");

        StyledDocument doc = output.getStyledDocument();
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style regular = doc.addStyle("regular", def);
        // The error style inherits from regular, so red foreground is the only difference between
        // the two.
        Style error = doc.addStyle("error", regular);
        StyleConstants.setForeground(error, Color.red);
    }

    protected void initLayout() {
        codeEditor.setBorder(BorderFactory.createTitledBorder("Buffer"));

        JScrollPane outScroll = new JScrollPane(output);
        outScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        outScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        outScroll.setBorder(BorderFactory.createTitledBorder("Output"));
        // Gives the output area an initial height of 150 pixels inside the split pane.
        outScroll.setPreferredSize(new Dimension(500, 150));

        JPanel buttonPanel = new JPanel(new MigLayout());
        buttonPanel.add(resetButton, "top");
        // The push constraint lets this cell absorb spare width, leaving the option group added
        // next at the far side of the row.
        buttonPanel.add(clearButton, "top, push");

        JPanel optionGroup = new JPanel(new MigLayout("ins 0"));
        optionGroup.add(scoping);
        optionGroup.add(retainOption);
        optionGroup.add(goButton);

        buttonPanel.add(optionGroup, "top");

        JScrollPane historyScroll = new JScrollPane(history);
        historyScroll.setBorder(BorderFactory.createTitledBorder("History"));

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(codeEditor, BorderLayout.CENTER);
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(historyScroll, BorderLayout.CENTER);
        topPanel.add(TIP, BorderLayout.NORTH);

        // Panes stack top to bottom in insertion order: history with the tip, the buffer with its
        // buttons, then output.
        split.add(topPanel);
        split.add(centerPanel);
        split.add(outScroll);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
    }

    /**
     * Restores a clean session: new namespace, empty buffer, output and history, and standard
     * scope; the Retain checkbox is left as it is.
     */
    protected void resetEnvironment() {
        locals = manager().createLocalsMap();
        codeEditor.setText("");
        output.setText("");
        history.setText("");
        scoping.setSelectedItem(Scope.STANDARD_SCOPE);
    }


    /**
     * Run the buffer's contents as a script.
     */
    protected void runScript() {
        if (locals == null) {
            locals = manager().createLocalsMap();
        }

        try {
            String scriptText = codeEditor.getText();
            // Standard scope passes the same map as both namespaces, whereas legacy calls the
            // overload that takes only the locals map.
            if (Scope.STANDARD_SCOPE.equals(scoping.getSelectedItem())) {
                manager().runCode(scriptText, locals, locals, "<script playground>");
            } else {
                manager().runCode(scriptText, locals, "<script playground>");
            }

            String existingHistory = history.getText();
            // Adds a newline only when needed: history "a = 1" plus script "print a" gives "a =
            // 1\nprint a"; an empty history does not end with a newline, so the first entry starts
            // with one.
            String historyText = existingHistory + (existingHistory.endsWith("\n") ? "" : "\n") + scriptText;
            history.setText(historyText);

            // Reached only after a successful run, so a failing script stays in the buffer for
            // editing.
            if (!retainOption.isSelected()) {
                codeEditor.setText("");
            }
        } catch (JythonExecException e) {
            // The exception skips the history update and buffer clearing above.
            ErrorUtil.showError("Script threw uncaught exception.", e);
        }
    }

    /**
     * Initialize some simple listeners, just plumbing.
     */
    protected void initEvents() {
        goButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runScript();
            }
        });

        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only OK resets; Cancel or closing the dialog returns another value and leaves
                // the session untouched.
                int ret = JOptionPane.showConfirmDialog(ScriptPlayground.this,
                    BundleUtil.i18n("scriptPlayground.reset.message"), "Reset", JOptionPane.OK_CANCEL_OPTION);
                if (ret == JOptionPane.OK_OPTION) {
                    resetEnvironment();
                }
            }
        });

        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                output.setText("");
            }
        });

        // Makes Enter in the frame trigger Run Buffer wherever the focused component does not
        // consume it.
        getRootPane().setDefaultButton(goButton);
    }

    /**
     * Appends text written by the script manager to the end of the pane's document in one named
     * style; one instance serves stdout and another stderr.
     */
    private class TextPaneOutputStream extends OutputStream {

        JTextPane component;
        String style;

        private TextPaneOutputStream(JTextPane component, String style) {
            this.component = component;
            this.style = style;
        }

        public void write(int i) {
            // Turns the value straight into one char of the same code, so byte 65 becomes "A"; no
            // UTF-8 decoding happens on this path.
            write(new String(new char[]{(char) i}));
        }

        @Override
        public void write(byte[] data, int off, int len) {
            // Decodes only the len bytes starting at off as UTF-8 before appending them.
            write(new String(data, off, len, StandardCharsets.UTF_8));
        }

        void write(String s) {
            StyledDocument doc = component.getStyledDocument();
            try {
                // Inserting at the current length always appends, so output accumulates in the
                // order it is written.
                doc.insertString(doc.getLength(), s, doc.getStyle(style));
            } catch (BadLocationException e) {
                // The text of a failed insertion is dropped after this message.
                System.err.println("Error inserting output text to textpane.");
            }
        }

    }
}
