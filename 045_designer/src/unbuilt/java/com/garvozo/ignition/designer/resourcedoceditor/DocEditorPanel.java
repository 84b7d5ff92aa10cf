/*
 * A dockable popup window for editing the documentation text of one project resource.
 * editResourceDocs loads the resource's documentation into a word-wrapping text area and opens the
 * window. OK and Apply write the text back by modifying the resource at its path in the project
 * reached through the context proxy. OK (after a successful apply) and Cancel clear the resource
 * and close the window.
 */
package com.garvozo.ignition.designer.resourcedoceditor;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.DesignerContextProxy;
import com.garvozo.ignition.designer.DockableFramePopupWindowParent;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;
import com.jidesoft.docking.DockingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DocEditorPanel extends DockableFramePopupWindowParent implements PopupWindowContents {
    JPanel main;
    JTextArea textArea;

    /**
     * Holds the context given to setDesignerContext; doApply gets the project from it.
     */
    private final DesignerContextProxy context = new DesignerContextProxy();

    ProjectResource resource;

    /**
     * Closes only when doApply returns true, so if the resource is no longer found the window
     * stays open and the typed text is kept.
     */
    protected AbstractAction ok = BaseAction.create(
        "Actions.OK", null, () -> {
            if (doApply()) doClose();
        });

    protected AbstractAction apply = BaseAction.create(
        "Actions.Apply", null, this::doApply);

    protected AbstractAction cancel = BaseAction.create(
        "Actions.Cancel", null, this::doClose);


    public DocEditorPanel(DockingManager manager) {
        super("DocEditor", IconUtil.getIcon("document_edit"), manager);

        setInitMode(-1);
        setTitle(BundleUtil.get().getString("Designer.Panels.DocEditor.Title"));
        setTabTitle(BundleUtil.get().getString("Designer.Panels.DocEditor.TabTitle"));
        setSideTitle(BundleUtil.get().getString("Designer.Panels.DocEditor.SideTitle"));

        initComponents();
        setContents(this);
    }

    public void setDesignerContext(DesignerContext context) {
        this.context.setContext(context);
    }

    protected ProjectResource getResource() {
        return resource;
    }

    /**
     * A null documentation is shown as an empty string. A null resource empties and disables the
     * text area and disables OK.
     */
    protected void setResource(ProjectResource resource) {
        this.resource = resource;
        if (resource != null) {
            String doc = resource.getDocumentation();
            textArea.setEnabled(true);
            ok.setEnabled(true);
            apply.setEnabled(true);
            textArea.setText(doc == null ? "" : doc);
        } else {
            textArea.setText("");
            textArea.setEnabled(false);
            ok.setEnabled(false);
            apply.setEnabled(true);
        }
    }

    protected void initComponents() {
        main = new JPanel(new BorderLayout());
        main.setPreferredSize(new Dimension(375, 300));

        textArea = new JTextArea(10, 10);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        main.add(new JScrollPane(textArea), BorderLayout.CENTER);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.TRAILING));

        // FlowLayout ignores these constraint strings, so the buttons are laid out in the order
        // they are added, aligned to the trailing edge.
        btns.add(new JButton(ok), "cell 0 1, align right");
        btns.add(new JButton(apply), "cell 0 1");
        btns.add(new JButton(cancel), "cell 0 1");

        main.add(btns, BorderLayout.SOUTH);
    }

    public void editResourceDocs(ProjectResource resource) {
        setResource(resource);

        super.open();
    }

    /**
     * With no resource set, nothing is written and the result is true. A ResourceNotFoundException
     * from modifyResource gives false. The lambda copies the current text into the resource's
     * documentation.
     */
    protected boolean doApply() {
        if (resource != null) {
            try {
                context.getProject().modifyResource(
                    resource.getResourcePath(),
                    b -> b.setDocumentation(textArea.getText())
                );
            } catch (ResourceNotFoundException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clearing the resource first empties and disables the editor, so nothing from this edit
     * carries over to the next editResourceDocs call.
     */
    protected void doClose() {
        if (resource != null) {
            setResource(null);
        }

        super.close();
    }

    @Override
    public JComponent getComponent_2() {
        return main;
    }

    @Override
    public void notifyClosed() {
    }

    /**
     * Returns the same main panel as getComponent_2.
     */
    @Override
    public Component getComponent() {
        return getComponent_2();
    }
}
