/*
 * Builds a window with a Python edit buffer on the left and an interactive Jython console on the
 * right. The execute action sends the buffer's text to the console to be run as multiline input.
 * Ctrl/Cmd+Enter triggers that action from the buffer or from anywhere else in the split pane. The
 * console reports when a run starts and ends through property changes, and an inner listener uses
 * them to switch the run button between the execute and interrupt actions. The actions are fields
 * that are set up before the constructor body runs, so initComponents can bind them, and close
 * shuts the interpreter before disposing the window.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.jythonconsole.JythonConsole;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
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

public class InteractiveScriptPlayground extends JFrame {

    /**
     * Property names that the listener compares against the console's property change events, to
     * tell when a run begins and when it ends.
     */
    static final String INTERPRETER_EXECUTION_STARTED = "script-console-interpreter-start";
    static final String INTERPRETER_EXECUTION_COMPLETED = "script-console-interpreter-complete";

    private JythonConsole console;
    private PythonTextArea buffer;
    private JButton executeButton;
    private final DesignerContext context;

    /**
     * The context must be stored before initComponents, which reads the script manager from it for
     * the buffer hints and the console. Focus goes to the console once the window is built.
     */
    public InteractiveScriptPlayground(DesignerContext context) {
        super(BundleUtil.i18n("Designer.Panels.ScriptPlayground.Title"));
        setIconImages(BootstrapSwing.getBrandIcons());
        this.context = context;
        initComponents();
        console.requestFocusInWindow();
    }

    private void initComponents() {
        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS, so this keystroke is
        // the platform's Ctrl+Enter.
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMaskEx());

        buffer = new PythonTextArea();
        buffer.setScriptHintTree(context.getScriptManager().getHintsTree());
        buffer.getTextArea().getInputMap().put(ctrlEnter, executeAction);
        HeaderLabel bufferTitle = HeaderLabel.forKey("Designer.Panels.ScriptPlayground.Buffer");
        HeaderLabel interpreterTitle = HeaderLabel.forKey("Designer.Panels.ScriptPlayground.Console");

        console = new JythonConsole(context.getScriptManager());
        console.setBackground(getContentPane().getBackground());
        // Start and complete events from the console drive the swap between the execute and
        // interrupt actions.
        console.addPropertyChangeListener(new InterpreterListener());

        JPanel leftPanel = new JPanel(new MigLayout());
        leftPanel.add(bufferTitle, "wrap");
        leftPanel.add(buffer, "gapleft 5px, span 2, push, grow, wrap");
        executeButton = new JButton(executeAction);
        executeButton = new JButton(executeAction) {
            @Override
            public Point getToolTipLocation(MouseEvent event) {
                return new Point(event.getX(), -45);
            }
        };
        leftPanel.add(executeButton, "pushx, ax 50%");

        JPanel rightPanel = new JPanel(new MigLayout(""));
        JScrollPane outScroll = new JScrollPane(console);
        rightPanel.add(interpreterTitle, "wrap");
        rightPanel.add(outScroll, "gapleft 5px, push, grow");
        // Clear and reset sit in a vertical toolbar beside the console, aligned to the top.
        rightPanel.add(JideToolbarButton.newVerticalToolbar(clearAction, resetAction), "ay 0%");

        JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        split.setShowGripper(true);
        split.setProportionalLayout(true);
        split.setOneTouchExpandable(true);
        // Binding on the split pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Ctrl/Cmd+Enter
        // run the buffer while focus is in the console or any other child, not only in the text
        // area.
        split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlEnter, "execute");
        split.getActionMap().put("execute", executeAction);
        JPanel holder = new JPanel(new BorderLayout());
        holder.add(split);
        split.add(leftPanel);
        split.add(rightPanel);
        split.setProportionalLayout(true);
        // A single divider at 0.5 gives each side half the width, and the proportional layout
        // keeps that ratio as the window is resized.
        split.setProportions(new double[] {0.5});
        setContentPane(split);
    }

    private final Action clearAction = BaseAction.create("Designer.Panels.ScriptPlayground.ClearConsole",
        VectorIcons.get("clear-erase"), () -> console.clear());

    private final Action resetAction = BaseAction.create("Designer.Panels.ScriptPlayground.ResetConsole",
        VectorIcons.get("rollback"), () -> console.reset());

    /**
     * Nothing runs when the buffer is null, empty or only whitespace. Otherwise the full,
     * unstripped text plus a trailing newline is sent. For example, a buffer of two spaces is
     * skipped, while "print 1" is sent as "print 1\n".
     */
    private final Action executeAction = BaseAction.create("Designer.Panels.ScriptPlayground.ExecBuffer",
        VectorIcons.get("preview"), () -> {
            String source = StringUtils.defaultString(buffer.getText()).stripTrailing();
            if (!source.isEmpty()) {
                console.interpretMultiline(buffer.getText() + "\n");
            }
        }
    );

    /**
     * Installed on the run button while a script executes; it asks the console to stop the running
     * code.
     */
    private final Action interruptAction = BaseAction.create("Designer.Panels.ScriptPlayground.Interrupt",
        IconUtil.getRootIcon("loading.gif"), () -> {
            console.interrupt();
        }
    );

    /**
     * Disable this while an execution is happening and replace with an interrupt
     */
    public void disableExecutionButton() {
        // The button is null until initComponents creates it, so an interpreter event that arrives
        // earlier changes nothing.
        if (executeButton == null) {
            return;
        }
        executeButton.setAction(interruptAction);
    }

    /**
     * Re-enable the execution button
     */
    public void enableExecutionButton() {
        if (executeButton == null) {
            return;
        }
        executeButton.setAction(executeAction);
    }

    public void updateThirdPartyModules() {
        console.updateThirdPartyModules();
    }

    public void updateScriptLibraries(ScriptManager manager) {
        console.updateScriptLibraries(manager);
    }

    /**
     * Shuts down the interpreter first, then hides the window and releases its resources.
     */
    public void close() {
        console.closeInterpreter();
        setVisible(false);
        dispose();
    }

    /**
     * Only the two execution property names matter here; any other property change from the
     * console is ignored.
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
