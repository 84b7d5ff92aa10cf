/*
 * Builds the script console window: an editable Python buffer on the left and a JythonConsole on
 * the right of a proportional split pane, both using the context's ScriptManager. Running the
 * buffer, by button or by the menu-shortcut key with Enter, passes the whole buffer text to the
 * console as one multi-line block. The console's start and complete property changes reach
 * InterpreterListener, which swaps the button between the execute and interrupt actions. The
 * Action fields are initialized before the constructor body calls initComponents, so they are
 * ready to be bound there.
 */
package com.garvozo.ignition.designer.gui.tools;

import static com.garvozo.ignition.client.util.action.BaseAction.create;
import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.jythonconsole.JythonConsole;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The Script Console for interactive jython scripting.
 */
public class InteractiveScriptPlayground extends JFrame {

    /**
     * Property names fired by ConsolePanel's fireExecutionStarted and fireExecutionFinished and
     * matched in InterpreterListener.
     */
    static final String INTERPRETER_EXECUTION_STARTED = "script-console-interpreter-start";
    static final String INTERPRETER_EXECUTION_COMPLETED = "script-console-interpreter-complete";

    private JythonConsole console;
    private PythonTextArea buffer;
    private JButton executeButton;
    private final DesignerContext context;

    public InteractiveScriptPlayground(DesignerContext context) {
        super(i18n("Designer.Panels.ScriptPlayground.Title"));
        setIconImages(BootstrapSwing.getBrandIcons());

        this.context = context;

        initComponents();

        // Focus starts in the console rather than the buffer.
        console.requestFocusInWindow();
    }

    private void initComponents(){
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
        final KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

        buffer = new PythonTextArea();
        buffer.setScriptHintMap(context.getScriptManager().getHintsMap());
        buffer.getTextArea().getInputMap().put(ctrlEnter, executeAction);

        HeaderLabel bufferTitle = HeaderLabel.forKey("Designer.Panels.ScriptPlayground.Buffer");
        HeaderLabel interpreterTitle = HeaderLabel.forKey("Designer.Panels.ScriptPlayground.Console");

        console = new JythonConsole(context.getScriptManager());
        console.setBackground(getContentPane().getBackground());
        console.addPropertyChangeListener(new InterpreterListener());

        JPanel leftPanel = new JPanel(new MigLayout());
        leftPanel.add(bufferTitle, "wrap");
        leftPanel.add(buffer, "gapleft 5px, span 2, push, grow, wrap");
        executeButton = new JButton(executeAction);
        leftPanel.add(executeButton, "pushx, ax 50%");

        JPanel rightPanel = new JPanel(new MigLayout(""));
        final JScrollPane outScroll = new JScrollPane(console);
        rightPanel.add(interpreterTitle, "wrap");
        rightPanel.add(outScroll, "gapleft 5px, push, grow");

        // Clear and reset sit in a vertical toolbar aligned to the top.
        rightPanel.add(JideToolbarButton.newVerticalToolbar(clearAction, resetAction), "ay 0%");

        JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        split.setShowGripper(true);
        split.setProportionalLayout(true);
        split.setOneTouchExpandable(true);
        // Bound for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so the shortcut works wherever focus sits
        // inside either panel, including the console.
        split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlEnter, "execute");
        split.getActionMap().put("execute", executeAction);

        JPanel holder = new JPanel(new BorderLayout());
        holder.add(split);

        split.add(leftPanel);
        split.add(rightPanel);
        split.setProportionalLayout(true);
        // A single divider at 0.5 gives each side half the width.
        split.setProportions(new double[]{.5});

        setContentPane(split);
    }

    private final Action clearAction = create("Designer.Panels.ScriptPlayground.ClearConsole", VectorIcons.get("clear-erase"), () -> {
        console.clear();
    });

    private final Action resetAction = create("Designer.Panels.ScriptPlayground.ResetConsole", VectorIcons.get("rollback"), () -> {
        console.reset();
    });

    private final Action executeAction = BaseAction.create("Designer.Panels.ScriptPlayground.ExecBuffer", VectorIcons.get("preview"),() -> {
        // Null text becomes empty, and trailing whitespace is stripped only to test for emptiness,
        // so a buffer of just spaces and newlines runs nothing. The untrimmed text is sent with
        // one newline appended.
        String source = StringUtils.defaultString(buffer.getText()).stripTrailing();
        if (!source.isEmpty()) {
            console.interpretMultiline(buffer.getText() + "\n");
        }
    });

    /**
     * Put on the execute button while a run is in progress; its loading icon marks the run as
     * ongoing.
     */
    private final Action interruptAction = BaseAction.create("Designer.Panels.ScriptPlayground.Interrupt", IconUtil.getRootIcon("loading.gif"), () -> {
        console.interrupt();
    });

    /**
     * We have started console evaluation, change execute button to interruption.
     */
    public void disableExecutionButton() {
        // Does nothing until initComponents has created the button.
        if (executeButton != null) {
            executeButton.setAction(interruptAction);
        }
    }

    /**
     * We are done with execution, re-allow users to execute buffer
     */
    public void enableExecutionButton() {
        if (executeButton != null) {
            executeButton.setAction(executeAction);
        }
    }

    /**
     * Updates third party libraries for the interpreter.
     */
    public void updateThirdPartyModules() {
        console.updateThirdPartyModules();
    }

    /**
     * Updates the script libraries in this console
     * @param manager - Script manager holding all script context info.
     */
    public void updateScriptLibraries(ScriptManager manager) {
        console.updateScriptLibraries(manager);
    }

    /**
     * The interpreter is closed before the window is disposed.
     */
    public void close(){
        console.closeInterpreter();
        setVisible(false);
        dispose();
    }

    /**
     * Maps the console's start and complete events to the button swaps; other property changes are
     * ignored.
     */
    class InterpreterListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (INTERPRETER_EXECUTION_STARTED.equals(evt.getPropertyName())) {
                disableExecutionButton();
            } else if (INTERPRETER_EXECUTION_COMPLETED.equals(evt.getPropertyName())) {
                enableExecutionButton();
            }
        }
    }
}
