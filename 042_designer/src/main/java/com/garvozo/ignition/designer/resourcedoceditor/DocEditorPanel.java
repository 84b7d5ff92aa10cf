/*
 * Shows a small window for editing the documentation text of one project resource, and keeps at
 * most one open window per resource path in a static map. open either builds and centers a new
 * window or reuses the one already registered, then shows it. Commit writes the text area's
 * contents back to the project through modifyResource, and Remove writes null; both then close the
 * window. Cancel, Escape and the title-bar close button only close it. Each of these paths ends in
 * close, which removes the map entry before disposing, so a later open builds a fresh window.
 */
package com.garvozo.ignition.designer.resourcedoceditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

public class DocEditorPanel extends BrandedFrame {

    private final DesignerContext context;
    private final @NonNull Resource resource;

    /**
     * Registry of open windows keyed by resource path; entries are added only in open and removed
     * in close or closeAll.
     */
    private static final ConcurrentHashMap<ResourcePath, DocEditorPanel> FRAMES = new ConcurrentHashMap<>();

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("designer.DocumentationEditor");

    /**
     * computeIfAbsent builds and centers a window only when none exists for the path. Repeated
     * calls return the same frame, which still shows the text and resource captured when it was
     * first built. toFront is deferred with invokeLater so that it runs on a later pass of the
     * event queue, after the window has been shown.
     */
    public static DocEditorPanel open(DesignerContext context, Resource resource) {
        DocEditorPanel editorPanel = FRAMES.computeIfAbsent(resource.getResourcePath(), resourcePath -> {
            var newPanel = new DocEditorPanel(context, resource);
            CommonUI.centerComponent(newPanel, context.getFrame());
            return newPanel;
        });
        editorPanel.setVisible(true);
        EventQueue.invokeLater(editorPanel::toFront);
        return editorPanel;
    }

    public static void closeAll() {
        // forEachValue with a parallelism threshold of Long.MAX_VALUE runs sequentially on this
        // thread; each close removes its own entry, and the clear afterwards empties anything
        // left.
        FRAMES.forEachValue(Long.MAX_VALUE, DocEditorPanel::close);
        FRAMES.clear();
    }

    private DocEditorPanel(DesignerContext context, Resource resource) {
        super(BundleUtil.i18n("Designer.Windows.DocumentationEditor.Title", resource.getResourceName()));
        this.context = context;
        this.resource = resource;

        JTextArea textArea = new JTextArea();

        // Word wrapping keeps long documentation inside the scroll pane's width, so no horizontal
        // scrolling is needed.
        textArea.setText(resource.getDocumentation());
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        JPanel main = new JPanel(new MigLayout("ins 0, fill"));

        JScrollPane scrollPane = new JScrollPane(textArea);

        main.add(scrollPane, "push, grow, gap 8 8 8 8, wrap");

        JPanel buttons = new JPanel(new MigLayout("ins 8, fill"));
        buttons.setBackground(IgnitionLookAndFeel.Colors.Base100);
        buttons.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));

        // The method reference means the text is read when Commit runs, not when the action is
        // built; Remove supplies null to setDocumentation instead of any text.
        BaseAction commitAction = BaseAction.create("Actions.Commit", null, modifyDocumentation(textArea::getText));
        BaseAction removeAction = BaseAction.create("Actions.Remove", VectorIcons.get("delete"), modifyDocumentation(() -> null));

        BaseAction cancelAction = BaseAction.create("Actions.Cancel", null, this::close);

        JButton commit = new JButton(commitAction);
        Later.makeDefaultButton(commit);

        buttons.add(new JButton(removeAction), "");
        buttons.add(commit, "pushx, right");
        buttons.add(new JButton(cancelAction), "");

        main.add(buttons, "growx");

        setMinimumSize(new Dimension(300, 150));
        setPreferredSize(new Dimension(375, 300));

        setContentPane(main);
        pack();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Routes the title-bar close through close so that the window's entry leaves FRAMES;
        // without it, open would keep returning this same frame for the path.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW lets these keys fire while focus is anywhere in the window. The
        // menu shortcut mask makes Enter with Ctrl, or Command on macOS, commit, while plain Enter
        // still inserts a newline in the text area.
        InputMap inputMap = textArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        int menuShortcutKeyMaskEx = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuShortcutKeyMaskEx), "submit");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");

        ActionMap actionMap = textArea.getActionMap();
        actionMap.put("submit", commitAction);
        actionMap.put("escape", cancelAction);
    }

    /**
     * Builds the runnable behind Commit or Remove: when run, it reads the supplied text, replaces
     * the resource's documentation through the project, and closes the window. If the resource no
     * longer exists, the failure is logged and the window still closes, so the edit is dropped.
     */
    private Runnable modifyDocumentation(Supplier<String> text) {
        return () -> {
            String documentation = text.get();
            try {
                DocEditorPanel.this.context.getProject().modifyResource(
                    DocEditorPanel.this.resource.getResourcePath(),
                    builder -> builder.setDocumentation(documentation));
            } catch (ResourceNotFoundException e) {
                LOG.errorf("Unable to update documentation for %s (to %s)",
                    DocEditorPanel.this.resource.getResourcePath(), documentation, e);
            }
            close();
        };
    }

    /**
     * Removing the map entry before dispose lets a later open create a new window for this path.
     */
    private void close() {
        FRAMES.remove(resource.getResourcePath());
        dispose();
    }
}
