/*
 * Represents one script module in the project navigation tree and routes tree actions to the
 * ScriptWorkspace that edits it. Opening, closing, saving and selecting all go through the
 * workspace, keyed by the node's resource path. The constructor registers a workspace change
 * listener that selects this node when the workspace reports its path, and uninstall removes that
 * listener again. The popup offers close-and-commit and close-and-revert for open local scripts
 * and open-read-only for inherited ones. A rename is checked against the package names already in
 * the script library.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.awt.event.ActionEvent;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.JPopupMenu;

public class ModuleNode extends AbstractResourceNavTreeNode {
    private final ScriptWorkspace workspace;

    protected ModuleNode(DesignerContext context, ScriptWorkspace workspace, ProjectResourceId resourceId) {
        super(context, resourceId.getResourcePath());
        this.workspace = workspace;

        String name = ResourceUtil.getResourceName(resourceId);
        setName(name);
        setText(name);
        setIcon(NavTreeIcon.createIcon("nav/script.png"));

        // Italic text marks a resource that has uncommitted changes at the time the node is built.
        setItalic(isChanged());

        // selectionListener is a field initializer, which Java runs before this constructor body,
        // so it is already non-null here even though it is declared below.
        workspace.addWorkspaceChangeListener(selectionListener);
    }

    private final ScriptWorkspaceListener selectionListener = resourcePath -> {
        // Selection happens only for this node's own path and is skipped when the node is already
        // selected.
        if (getResourcePath().equals(resourcePath) && !isSelected()) select();
    };

    private Action openReadOnly = new BaseAction("ScriptWorkspace.OpenReadOnly") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The true argument asks the workspace for a read-only editor.
            workspace.openScript(resourcePath, true);
        }
    };

    private Action closeAndCommit = new BaseAction("Actions.CloseAndCommit", VectorIcons.get("close-commit")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The commit runs first, while the script may still be open in the workspace, and then
            // the editor is closed.
            commitIfOpen();
            closeIfOpen();
        }
    };

    private Action closeAndRevert = new BaseAction("Actions.CloseAndRevert", VectorIcons.get("close-revert")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The editor is closed before the project discards the resource's uncommitted changes.
            closeIfOpen();
            context.getProject().discardChanges(resourcePath);
        }
    };

    @Override
    protected void addEditActions(JPopupMenu menu) {
        // Inherited scripts get the standard edit actions plus read-only open. Local scripts get
        // the two close actions only while open, placed ahead of the standard ones.
        if (isInherited()) {
            super.addEditActions(menu);
            menu.add(openReadOnly);
        }
        else {
            if (isOpen() && !isInherited()) {
                menu.add(closeAndCommit);
                menu.add(closeAndRevert);
            }
            super.addEditActions(menu);
        }
    }

    @Override
    public String getWorkspaceName() {
        // No workspace name is given while the frame editor is open; otherwise the node names the
        // script workspace.
        if (workspace.isFrameEditorOpen()) return null;
        else                               return "script-workspace";
    }

    @Override
    protected void open() {
        workspace.openScript(getResourcePath());
    }

    @Override
    protected boolean isOpen() {
        return workspace.isScriptOpen(getResourcePath());
    }

    @Override
    public void commitIfOpen() {
        workspace.save(getResourcePath());
    }

    @Override
    public void onSelected() {
        // Selecting the node only brings forward a script that is already open; it never opens
        // one.
        if (workspace.isScriptOpen(getResourcePath())) workspace.selectScript(getResourcePath());
    }

    void closeIfOpen() {
        // Closes only when the workspace has the script open, so it can be called on any module
        // node.
        if (workspace.isScriptOpen(getResourcePath())) workspace.closeScript(getResourcePath());
    }

    @Override
    protected void uninstall() {
        // Detaches the node from its parent and stops listening, so a removed node no longer
        // reacts to workspace selection reports.
        super.parent = null;
        workspace.removeWorkspaceChangeListener(selectionListener);
    }

    @Override
    protected boolean isValidName(@Nonnull String aName) {
        // A name must pass the base checks and also ModuleLibrary.validatePackageName, run against
        // the existing modules in this resource's parent folder.
        return super.isValidName(aName) &&
            ModuleLibrary.validatePackageName(
                context.getScriptManager().getModules(),
                resourcePath.getParent(),
                aName);
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("NavTree.InvalidName.Script", attemptedName);
    }
}
