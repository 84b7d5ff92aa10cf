/*
 * Edits a project's script library as a tree of packages and modules, with a code editor for the
 * selected module and a console for compile results. Each time the frame opens, the library's
 * dotted-name map is turned into a PackageNode/ModuleNode tree. The selection listener moves text
 * between the editor and the module nodes, so the editor text is written back into the outgoing
 * module whenever the selection changes. Apply flattens the tree back into a dotted-name map,
 * serializes it and stores it in the project. Import and export move single modules as .py files
 * and packages as .spkg XML. notifyOpened relies on the tree and actions that initComponents
 * creates.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.EasyFileFilter;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.border.PartialEtchedBorder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * <p>
 * This is the Script Module editor, which allows for editing the script modules that make up this project's script
 * library.
 *
 */
public class ModuleEditor extends LazyFrame {
    public static final String DOCKING_KEY = "ScriptModuleEditor";

    /**
     * Shows the PyTreeNode hierarchy; with single selection, every action reads its target from
     * the one selected path.
     */
    JTree tree;
    CodeEditor scriptArea;
    /**
     * Replaced on every open, and its root is swapped by a "Replace All" import, so code must
     * always read the current root from here rather than keep a node reference.
     */
    DefaultTreeModel treeModel;
    /**
     * Index-aligned with the icon and tooltip arrays in initComponents; the selection listener
     * enables and disables these together.
     */
    Action[] actions;
    ScriptTreeSelectionListener treeSelListener;
    /**
     * Read-only pane that shows either the selected module's compile error or a success message.
     */
    JTextArea errorConsole;

    /**
     * Supplies the project, the serializer and deserializer, the script hints and the frame used
     * for centering.
     */
    DesignerContext context;

    LoggerEx log = LoggerEx.newBuilder().build(getClass());

    /**
     * Created in the constructor and set as the content pane, so initComponents only has to add
     * its panels to it.
     */
    JPanel main;

    /**
     * Sets only the title, icon and empty content pane; the tree, editor and toolbar are built
     * later in lazyInit.
     */
    public ModuleEditor(DesignerContext context) {
        super(BundleUtil.get().getString("Designer.Panels.ModuleEditor.Title"));
        this.setIconImage(IconUtil.getIcon("package").getImage());
        this.context = context;

        main = new JPanel(new BorderLayout());
        main.setPreferredSize(new Dimension(750, 550));
        setContentPane(main);
    }

    @Override
    public void lazyInit() {
        initComponents();
    }

    @Override
    protected Component getCenteringParent() {
        // Centers this frame over the designer's main frame.
        return (context.getFrame());
    }

    /**
     * Hands the resource type, a fresh deserializer, the target class, the project and the logger
     * to ProjectUtil; any exception reaches notifyOpened, which falls back to an empty library.
     */
    private ScriptLibrary decodeOrCreate() throws Exception {
        return ProjectUtil.decodeOrCreate(
                ScriptLibrary.RESOURCE_TYPE,
                context.createDeserializer(),
                ScriptLibrary.class,
                context.getProject(),
                log);
    }

    /**
     * Called when the frame opens. Always reloads the script library from the project.
     */
    @Override
    protected void notifyOpened() {
        ScriptLibrary library = null;

        try {
            // The library is read from the project on every open, so edits that were never applied
            // are dropped when the frame is reopened.
            library = decodeOrCreate();
        }
        catch (Exception ex) {
            ErrorUtil.showError("Error decoding global script library.", ex);
            // An empty library still gives a usable tree with only the "app" root, so the editor
            // opens even if decoding fails.
            library = new ScriptLibrary();
        }

        // No node is selected after the reload, so every action starts disabled; the selection
        // listener enables them again.
        for (int i = 0; i < actions.length; i++)
            actions[i].setEnabled(false);

        // Selection is cleared while the old model is still installed, so the listener saves the
        // editor text into the old module and then blanks the editor before the new tree appears.
        tree.clearSelection();
        treeModel = new DefaultTreeModel(scriptLibraryToPackageNode(library));
        tree.setModel(treeModel);

    }

    /**
     * Shared by the OK and Cancel actions; it only closes the frame, so anything not applied is
     * lost.
     */
    protected void doClose() {
        super.close();
    }

    protected void initComponents() {
        JPanel leftPanel = new JPanel(new BorderLayout());
        // Starts without a model; notifyOpened installs the real one each time the frame opens.
        tree = new JTree((TreeModel) null);
        tree.setShowsRootHandles(false);
        tree.setCellRenderer(new ScriptCellRenderer());
        // Single selection lets every action treat getSelectionPath's last component as its only
        // target.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSelListener = new ScriptTreeSelectionListener();
        tree.addTreeSelectionListener(treeSelListener);
        tree.setEditable(false);

        // The tree must be registered with the tooltip manager for the renderer's compile-error
        // tooltips to appear.
        ToolTipManager.sharedInstance().registerComponent(tree);
        JScrollPane treeScroller = new JScrollPane(tree);
        treeScroller.setPreferredSize(new Dimension(175, 300));
        leftPanel.add(treeScroller, BorderLayout.CENTER);

        // The order here must match the icons and tooltips arrays below, since the loop pairs them
        // by index.
        actions = new Action[] {newModule, delModule, newPackage, delPackage, doImport, doExport};
        String[] icons = {"scroll_add", "scroll_delete", "package_add", "package_delete", "import1", "export1"};
        String[] tooltips = {"ModuleEditor.Tooltips.AddModule",
                "ModuleEditor.Tooltips.RemoveModule",
                "ModuleEditor.Tooltips.AddPackage",
                "ModuleEditor.Tooltips.RemovePackage",
                "ModuleEditor.Tooltips.ImportPackage",
                "ModuleEditor.Tooltips.ExportPackage"};
        DefaultToolBar tBar = new DefaultToolBar(SwingConstants.HORIZONTAL);
        tBar.setFloatable(false);
        tBar.setRollover(true);

        for (int i = 0; i < actions.length; i++) {
            // An empty name makes the toolbar buttons show only their icons.
            actions[i].putValue(Action.NAME, "");
            actions[i].putValue(Action.SMALL_ICON, IconUtil.getIcon(icons[i], IconUtil.S_24));
            actions[i].putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient(tooltips[i]));
            actions[i].setEnabled(false);
            tBar.add(actions[i]);
        }

        leftPanel.add(tBar, BorderLayout.SOUTH);
        leftPanel.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("Designer.Panels.ModuleEditor.PackageStructureTitle")));

        // Disabled until a module is selected; the selection listener turns it on only for
        // modules.
        scriptArea = CodeEditorFactory.newPythonEditor();
        scriptArea.setEnabled(false);
        scriptArea.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("Designer.Panels.ModuleEditor.ModuleDefinitionTitle")));
        scriptArea.setPreferredSize(new Dimension(375, 300));

        // Installs completion hints from the script manager's hint map into the editor.
        ScriptIntelliHints.install(scriptArea, context.getScriptManager().getHintsMap());

        JPanel console = new JPanel(new BorderLayout());
        console.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("Designer.Panels.ModuleEditor.ErrorConsoleTitle")));

        errorConsole = new JTextArea(2, 5);
        errorConsole.setEditable(false);
        JScrollPane consoleJsp = new JScrollPane(errorConsole);
        consoleJsp.setBorder(null);
        // Enabled by the selection listener only while a module is selected.
        compileBtn = new JButton(BundleUtil.get().getStringLenient("Designer.Panels.ModuleEditor.TestCompileButton"),
                IconUtil.getIcon("check2", IconUtil.S_16));

        compileBtn.setEnabled(false);

        compileBtn.addActionListener(e -> doCheckCompile());

        JPanel temp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        temp.add(compileBtn);
        console.add(temp, BorderLayout.EAST);
        console.add(consoleJsp, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));

        // ok, apply and cancel are field initializers, so they already exist when lazyInit calls
        // this after construction.
        ok.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("ModuleEditor.Actions.Ok.Desc"));
        apply.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("ModuleEditor.Actions.Apply.Desc"));
        cancel.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("ModuleEditor.Actions.Cancel.Desc"));

        JButton okButton = new JButton(ok);
        bottomPanel.add(okButton);
        bottomPanel.add(new JButton(apply));
        bottomPanel.add(new JButton(cancel));
        bottomPanel.setBorder(new PartialEtchedBorder(true, false, false, false));

        // In a vertical split the "left" component is the top one, so the editor sits above the
        // error console.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setLeftComponent(scriptArea);
        split.setRightComponent(console);
        split.setDividerLocation(370);
        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, split);
        mainSplit.setDividerLocation(250);

        main.add(mainSplit, BorderLayout.CENTER);
        main.add(bottomPanel, BorderLayout.SOUTH);
        okButton.setDefaultCapable(true);
        // Makes OK the frame's default button.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Builds the tree by splitting each dotted key: for key "util.text.fmt", packages "util" and
     * "text" are created or reused under the "app" root, and module "fmt" is added with the
     * entry's code.
     */
    private PackageNode scriptLibraryToPackageNode(ScriptLibrary library) {
        PackageNode root = new PackageNode("app");

        for (Map.Entry<String, String> entry : library.getScripts().entrySet()) {
            String path = entry.getKey();
            String code = entry.getValue();
            // A null code becomes empty text, because ModuleNode.setCode calls equals on the code
            // it is given.
            if (code == null) code = "";

            String[] pathParts = path.split("\\.");

            PyTreeNode parent = root;

            // Build through the path
            for (int i = 0; i < pathParts.length - 1; i++) {
                // Reuses a child that was created by an earlier key, so modules that share a
                // prefix end up in one package.
                PyTreeNode next = parent.getChildNamed(pathParts[i]);
                if (next == null) {
                    next = new PackageNode(pathParts[i]);
                    parent.add(next);
                }
                parent = next;
            }

            // Now at the parent to our leaf node
            if (!parent.isPackage()) {
                throw new IllegalArgumentException("Malformed library. Package name \"" + path + "\"equal to script name.");
            }
            // add routes through PackageNode.insert, which re-sorts the children and marks the new
            // module as updated.
            parent.add(new ModuleNode(pathParts[pathParts.length - 1], code));
        }
        // Building the tree marks every inserted node as updated, so the flags are cleared here
        // and freshly loaded nodes render in the normal, non-italic font.
        root.setUpdated(false, true);

        return root;
    }


    /**
     * Does nothing unless a module is selected; the editor text is pushed into the node, whose
     * setCode compiles it only if the text changed, so unchanged text reuses the last compile
     * result.
     */
    protected void doCheckCompile() {
        if (tree.getSelectionPath() == null || !(tree.getSelectionPath().getLastPathComponent() instanceof ModuleNode))
            return;
        ModuleNode node = (ModuleNode) tree.getSelectionPath().getLastPathComponent();
        node.setCode(scriptArea.getText());
        // Notifies the model so the renderer repaints the node's red or italic state.
        treeModel.nodeChanged(node);
        if (!node.isValid()) {
            errorConsole.setText(node.getErrorMessage());
            errorConsole.setCaretPosition(0);
        }
        else {
            errorConsole.setText("This module compiles with no errors.");
        }
    }

    /**
     * Using info from the tree model, rebuild the script library and save it into the project.
     */
    public boolean doApply() {
        // The listener saves editor text only on a selection change, so the selected module's text
        // is flushed here first, or its latest edits would be missing from the saved library.
        if (tree.getSelectionPath() != null && tree.getSelectionPath().getLastPathComponent() instanceof ModuleNode) {
            ModuleNode node = (ModuleNode) tree.getSelectionPath().getLastPathComponent();
            node.setCode(scriptArea.getText());
            treeModel.nodeChanged(node);
        }

        PackageNode rootNode = (PackageNode) treeModel.getRoot();

        // Invalid modules do not block saving; the user can confirm and save them anyway, and any
        // answer other than an explicit TRUE cancels and returns false.
        if (!allValid(rootNode)) {
            String message = "<html><p style=\"width:300px;\">" +
                    BundleUtil.get().getStringLenient("ModuleEditor.Messages.CompileErrorApplyMessage");
            Object response = ErrorUtil.showConfirm(this, message, BundleUtil.get().getString("words.confirm"));

            if (!Boolean.TRUE.equals(response)) return false;
        }

        // The whole tree is flattened from the root, so the saved library always replaces the
        // stored one in full.
        ScriptLibrary library = packageNodeToScriptLibrary(rootNode);

        DesignableProject project = context.getProject();
        try {
            byte[] bytes = serialize(library);

            ResourcePath path = ScriptLibrary.RESOURCE_TYPE.rootPath();
            // Writes the serialized bytes under the resource type's root path, creating the
            // resource or modifying it.
            project.createOrModify(path, builder -> builder.setApplicationScope(7).putData(bytes));

            // After the save every node is marked not updated and the tree structure is refreshed;
            // the selection and caret are captured first and restored afterwards, so the user
            // stays at the same place in the same module.
            int position = scriptArea.getCaretPosition();
            TreePath oldSel = tree.getSelectionPath();
            rootNode.setUpdated(false, true);
            treeModel.nodeStructureChanged(rootNode);
            tree.setSelectionPath(oldSel);
            scriptArea.setCaretPosition(position);
            scriptArea.scrollToCaret();

            return true;
        }
        catch (SerializationException ex) {
            ErrorUtil.showError("Error serializing script library", ex);
        }

        // Reached only after a serialization error; OK keeps the frame open when this returns
        // false.
        return false;
    }

    /**
     * Adds the library as the serializer's only object and returns the binary form that doApply
     * stores in the project.
     */
    private byte[] serialize(ScriptLibrary library) throws SerializationException {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(library);

        return serializer.serializeBinary(true);
    }

    /**
     * Walks the subtree depth-first and stops at the first module whose last compile failed; an
     * empty package counts as valid.
     */
    private boolean allValid(PyTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            PyTreeNode child = node.getChildAt(i);

            if (child instanceof ModuleNode) {
                if (!((ModuleNode) child).isValid()) return false;
            }
            else if (child instanceof PackageNode) {
                if (!allValid(child)) return false;
            }
        }
        return true;
    }

    /**
     * Applies Java identifier rules but rejects any '$', which Java allows and Python does not:
     * "my_mod2" passes, while "2mod", "a-b" and "" fail.
     */
    protected boolean isPythonIdentifier(String name) {
        if (name != null && name.length() > 0 && name.indexOf('$') == -1) {
            boolean ret = Character.isJavaIdentifierStart(name.charAt(0));
            for (int i = 1; i < name.length(); i++) {
                ret = ret && Character.isJavaIdentifierPart(name.charAt(i));
            }
            return ret;
        }
        return false;
    }

    /**
     * Closes only when doApply reports a successful save, so a declined confirmation or a
     * serialization error leaves the frame open.
     */
    protected AbstractAction ok = new BaseAction("Actions.OK") {
        public void actionPerformed(ActionEvent e) {
            if (doApply()) doClose();
        }
    };

    protected AbstractAction apply = new BaseAction("Actions.Apply") {
        public void actionPerformed(ActionEvent e) {
            doApply();
        }
    };

    /**
     * Closes without saving; notifyOpened rebuilds the tree from the project on the next open, so
     * the edits are discarded.
     */
    protected AbstractAction cancel = new BaseAction("Actions.Cancel") {
        public void actionPerformed(ActionEvent e) {
            doClose();
        }
    };

    protected AbstractAction newModule = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            PyTreeNode node = (PyTreeNode) tree.getSelectionPath().getLastPathComponent();
            if (node == null) return;

            // With a module selected, the new module is created beside it in its parent package.
            if (!node.isPackage()) node = node.getParent();

            if (node.isPackage()) {
                String name = JOptionPane.showInputDialog(ModuleEditor.this,
                        BundleUtil.get().getStringLenient("ModuleEditor.Dialog.NewModuleName.Message"),
                        BundleUtil.get().getStringLenient("ModuleEditor.Dialog.NewModuleName.Title"),
                        JOptionPane.QUESTION_MESSAGE);

                // A cancelled or empty dialog returns without any message.
                if (name == null || name.length() == 0) return;

                PyTreeNode obj = node.getChildNamed(name);
                // Modules and packages share one namespace per package, so the name must not match
                // any sibling of either kind.
                if (obj == null && isPythonIdentifier(name)) {
                    //If we got here, we have a legitimate name. Create it.
                    PackageNode parent = (PackageNode) node;
                    ModuleNode newNode = new ModuleNode(name, "");

                    parent.add(newNode);
                    // The structure changed, so the model is told to reload this package's
                    // children, which are now in sorted order.
                    treeModel.nodeStructureChanged(parent);
                    // Selecting the new node fires the listener, which saves the previous module's
                    // text and loads the empty code into the editor.
                    tree.setSelectionPath(new TreePath(newNode.getPath()));
                }
                else {
                    JOptionPane.showMessageDialog(ModuleEditor.this,
                            BundleUtil.get().getStringLenient("ModuleEditor.Dialog.InvalidName.Message",name),
                            BundleUtil.get().getStringLenient("ModuleEditor.Dialog.InvalidName.Title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                // Reached only if a non-package node's parent is not a package.
                throw new NullPointerException("Tree node malformed - parent of nonpackage node is not a package.");
            }
        }
    };

    protected AbstractAction delModule = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (tree.getSelectionPath() == null) return;
            PyTreeNode node = (PyTreeNode) tree.getSelectionPath().getLastPathComponent();
            // This action removes only modules; packages are handled by delPackage.
            if (node == null || node.isPackage()) return;

            int confirm = JOptionPane.showConfirmDialog(ModuleEditor.this,
                    BundleUtil.get().getStringLenient("ModuleEditor.Dialog.ConfirmDelete.Message"),
                    BundleUtil.get().getStringLenient("ModuleEditor.Dialog.ConfirmDelete.Title"),
                    JOptionPane.YES_NO_OPTION);

            if (confirm == JOptionPane.YES_OPTION) {
                PyTreeNode parent = node.getParent();
                // Removing by node goes through PackageNode.remove(int), which re-sorts and marks
                // the parent as updated.
                parent.remove(node);
                treeModel.nodeStructureChanged(parent);
                // The selection moves to the parent package, which clears and disables the editor
                // through the listener.
                tree.setSelectionPath(new TreePath(parent.getPath()));
            }
        }
    };

    protected AbstractAction newPackage = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (tree.getSelectionPath() == null) return;
            PyTreeNode parent = (PyTreeNode) tree.getSelectionPath().getLastPathComponent();
            if (parent == null) return;

            // With a module selected, the new package is created beside it, just as newModule
            // does.
            if (!parent.isPackage()) parent = parent.getParent();

            if (parent.isPackage()) {
                String name = JOptionPane.showInputDialog(ModuleEditor.this,
                        BundleUtil.get().getStringLenient("ModuleEditor.Dialog.NewPackageName.Message"),
                        BundleUtil.get().getStringLenient("ModuleEditor.Dialog.NewPackageName.Title"),
                        JOptionPane.QUESTION_MESSAGE);

                if (name == null || name.length() == 0)
                    return;

                PyTreeNode obj = parent.getChildNamed(name);
                // Uses the same rules as new modules: a valid identifier not already used by a
                // sibling.
                if (obj == null && isPythonIdentifier(name)) {
                    PackageNode newPackage = new PackageNode(name);
                    parent.add(newPackage);
                    treeModel.nodeStructureChanged(parent);
                    tree.setSelectionPath(new TreePath(newPackage.getPath()));
                }
                else {
                    JOptionPane.showMessageDialog(ModuleEditor.this,
                            BundleUtil.get().getStringLenient("ModuleEditor.Dialog.InvalidName.Message",name),
                            BundleUtil.get().getStringLenient("ModuleEditor.Dialog.InvalidName.Title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                throw new NullPointerException("Tree node malformed - parent of nonpackage node is not a package.");
            }
        }
    };

    protected AbstractAction delPackage = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (tree.getSelectionPath() == null) return;
            PyTreeNode node = (PyTreeNode) tree.getSelectionPath().getLastPathComponent();
            // The root has no parent, so it can never be deleted; the listener also disables this
            // action while the root is selected.
            if (node == null || !node.isPackage() || node.getParent() == null) return;

            int confirm = JOptionPane.showConfirmDialog(ModuleEditor.this,
                    BundleUtil.get().getStringLenient("ModuleEditor.Dialog.ConfirmDeleteAll.Message"),
                    BundleUtil.get().getStringLenient("ModuleEditor.Dialog.ConfirmDelete.Title"),
                    JOptionPane.YES_NO_OPTION);

            if (confirm == JOptionPane.YES_OPTION) {
                PyTreeNode parent = node.getParent();
                // Removes the package together with every package and module below it.
                parent.remove(node);
                treeModel.nodeStructureChanged(parent);
                tree.setSelectionPath(new TreePath(parent.getPath()));
            }
        }
    };

    protected AbstractAction doImport = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (tree.getSelectionPath() == null) return;
            PyTreeNode node = (PyTreeNode) tree.getSelectionPath().getLastPathComponent();
            if (node == null) return;

            // Imports always go into a package: the selected one, or the parent of the selected
            // module.
            if (!node.isPackage()) node = node.getParent();

            if (node.isPackage()) {
                PackageNode parent = (PackageNode) node;
                JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG,
                        "Packages and Scripts", new String[] {"spkg", "py"});
                EasyFileFilter pkgFilter = new EasyFileFilter("spkg",
                        BundleUtil.get().getStringLenient("FileFilter.ScriptPackages"));
                EasyFileFilter pyFilter = new EasyFileFilter("py",
                        BundleUtil.get().getStringLenient("FileFilter.JythonPackages"));
                chooser.addChoosableFileFilter(pkgFilter);
                chooser.addChoosableFileFilter(pyFilter);
                chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                int retVal = chooser.showDialog(ModuleEditor.this, null);
                if (retVal == JFileChooser.APPROVE_OPTION) {
                    File theFile = chooser.getSelectedFile();
                    if (theFile.exists()) {
                        //Check for file type. If *.spkg, pull it in, if *.py read it in.
                        String extension = null;
                        // The extension keeps its leading dot, for example "tools.PY" gives ".PY",
                        // which still matches ".py" because the comparison ignores case; a name
                        // with no dot leaves it null and ends in the warning branch.
                        if (theFile.getName().lastIndexOf(".") != -1) {
                            extension = theFile.getName().substring(theFile.getName().lastIndexOf("."));
                        }

                        if (".py".equalsIgnoreCase(extension)) {
                            StringWriter contents = new StringWriter();
                            int c;
                            Reader reader = null;
                            try {
                                // The file is decoded as UTF-8 and copied one character at a time
                                // into the buffer.
                                reader = new InputStreamReader(new FileInputStream(theFile), "UTF-8");

                                while ((c = reader.read()) != -1) {
                                    contents.write(c);
                                }
                            }
                            catch (FileNotFoundException ex) {
                                ErrorUtil.showError(ex);
                                return;
                            }
                            catch (IOException ioEx) {
                                ErrorUtil.showError(ioEx);
                                return;
                            }
                            finally {
                                // closeQuietly is called even when opening failed and the reader
                                // is still null.
                                IOUtils.closeQuietly(reader);
                            }

                            // The suggested name is the file name without its extension, so
                            // "tools.py" proposes "tools".
                            String name = (String) JOptionPane.showInputDialog(ModuleEditor.this,
                                    "What would you like to name this module?",
                                    "Name Module", JOptionPane.QUESTION_MESSAGE, null, null,
                                    theFile.getName().substring(0, theFile.getName().lastIndexOf(".")));

                            if (name == null) return;

                            boolean nameValid = isPythonIdentifier(name) && parent.getChildNamed(name) == null;
                            // Keeps asking until the name is a valid identifier that no sibling
                            // uses, or the user cancels; an empty entry fails the identifier check
                            // and asks again.
                            while (!nameValid) {
                                name = (String) JOptionPane.showInputDialog(ModuleEditor.this,
                                        "Sorry, that name is either in use or illegal. Try again.",
                                        "Name Module", JOptionPane.QUESTION_MESSAGE, null, null, name);

                                if (name == null) return;
                                nameValid = isPythonIdentifier(name) && parent.getChildNamed(name) == null;
                            }

                            ModuleNode newNode = new ModuleNode(name, contents.toString());
                            parent.add(newNode);

                            treeModel.nodeStructureChanged(parent);
                            tree.setSelectionPath(new TreePath(newNode.getPath()));
                        }
                        else if (".spkg".equalsIgnoreCase(extension)) {
                            //Pull in the spkg file.
                            try {
                                FileInputStream fis = new FileInputStream(theFile);
                                XMLDeserializer deser = context.createDeserializer();
                                DeserializationContext context = deser.deserialize(fis);
                                //The lib will be the root object
                                ScriptLibrary newPackage = (ScriptLibrary) context.getRootObjects().get(0);
                                Object[] options = {"Insert into '"
                                        + parent.getName()
                                        + "'", "Replace All", "Cancel"};
                                // Yes inserts into the current package, No replaces the whole
                                // library, and Cancel or closing the dialog does nothing.
                                int insert = JOptionPane.showOptionDialog(ModuleEditor.this,
                                        "<HTML><P>Would you like to insert the imported package" +
                                                "<P>into the selected package, or replace the" +
                                                "<P>entire script library with the imported package?</HTML>",
                                        "Insert or Replace?", JOptionPane.YES_NO_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                                if (insert == JOptionPane.YES_OPTION) {
                                    // The imported library becomes a temporary tree whose "app"
                                    // root is dropped; only its top-level children are moved
                                    // across.
                                    PackageNode newNode = scriptLibraryToPackageNode(newPackage);
                                    //Check for conflicts, then add
                                    List<PyTreeNode> children = new ArrayList<PyTreeNode>(newNode.getChildCount());
                                    for (int i = 0; i < newNode.getChildCount(); i++)
                                        children.add(newNode.getChildAt(i));

                                    // All names are checked before anything is added, so one clash
                                    // aborts the whole import; only top-level names are compared
                                    // and nothing is merged into an existing package.
                                    for (PyTreeNode child : children) {
                                        if (parent.getChildNamed(child.getName()) != null) {
                                            ErrorUtil.showWarning("There is already something with the name '"
                                                    + child.getName() + "' in the package '"
                                                    + parent.getName() + "'");
                                            return;
                                        }
                                    }

                                    // Each add also marks the moved child and its subtree as
                                    // updated, so the imported nodes show in italics until they
                                    // are applied.
                                    for (PyTreeNode child : children)
                                        parent.add(child);

                                    treeModel.nodeStructureChanged(parent);
                                }
                                else if (insert == JOptionPane.NO_OPTION) {
                                    PackageNode newNode = scriptLibraryToPackageNode(newPackage);
                                    // The conversion cleared every updated flag, so they are set
                                    // again to show that the whole new tree is unsaved; selection
                                    // is cleared first so the listener saves and blanks the editor
                                    // before the root is swapped.
                                    newNode.setUpdated(true, true);
                                    tree.clearSelection();
                                    treeModel.setRoot(newNode);
                                }
                            }
                            catch (Exception ex) {
                                ErrorUtil.showError(ex);
                                return;
                            }
                        }
                        else {
                            ErrorUtil.showWarning("<HTML><P>The specified file cannot be recognized as a " +
                                    "<P>Jython script (*.py) or a Script Package (*.spkg)");
                        }
                    }
                    else {
                        ErrorUtil.showError("The specified file does not exist.");
                    }
                }

            }
            else {
                throw new NullPointerException("Tree node malformed - parent of nonpackage node is not a package.");
            }
        }
    };


    /**
     * Flattens a subtree into a dotted-name map. Only the name "app" drops the prefix, so
     * exporting package "util" that holds module "fmt" gives the key "util.fmt", while the root's
     * module "fmt" gives just "fmt".
     */
    private ScriptLibrary packageNodeToScriptLibrary(PackageNode root) {
        Map<String, String> map = new HashMap<>();

        String base = "";
        if (!"app".equals(root.getName())) {
            base = root.getName() + ".";
        }

        addAll(map, base, root);
        return new ScriptLibrary(map);
    }

    /**
     * Keys each module as base plus its name and recurses into subpackages with the base extended
     * by their name and a dot; an empty package adds no key, so scriptLibraryToPackageNode will
     * not rebuild it.
     */
    private void addAll(Map<String, String> map, String base, PackageNode root) {
        for (ModuleNode n : root.getModuleChildren()) {
            map.put(base + n.getName(), n.getCode());
        }

        for (PackageNode n : root.getPackageChildren()) {
            addAll(map, base + n.getName() + ".", n);
        }
    }





    protected AbstractAction doExport = new AbstractAction() {

        // The file content is built in memory before the save dialog opens: a selected package as
        // .spkg XML, a selected module as .py text.
        public void actionPerformed(ActionEvent e) {
            if (tree.getSelectionPath() == null) return;
            PyTreeNode node = (PyTreeNode) tree.getSelectionPath().getLastPathComponent();
            if (node == null) return;

            JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, null, new String[0]);

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            String extension;
            String description;

            if (node.isPackage()) {
                ScriptLibrary pkg = packageNodeToScriptLibrary((PackageNode) node);
                XMLSerializer serializer = context.createSerializer();
                serializer.addObject(pkg);

                try {
                    // The package is written as UTF-8 XML, the same form that doImport's .spkg
                    // branch reads back.
                    serializer.serializeXML(data, "UTF-8");
                }
                catch (SerializationException ex) {
                    ErrorUtil.showError(ex);
                    return;
                }

                extension = "spkg";
                description = BundleUtil.get().getStringLenient("FileFilter.ScriptPackages");
            }
            else {
                ModuleNode module = (ModuleNode) node;
                try {
                    // The module's code is written as UTF-8 bytes, matching the encoding doImport
                    // uses for .py files.
                    data.write(module.getCode().getBytes("UTF-8"));
                }
                catch (IOException ex) {
                    ErrorUtil.showError(ex);
                }
                extension = "py";
                description = BundleUtil.get().getStringLenient("FileFilter.JythonScript");
            }

            EasyFileFilter pkgFilter = new EasyFileFilter(extension, description);
            chooser.addChoosableFileFilter(pkgFilter);
            chooser.setFileFilter(pkgFilter);
            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            int retVal = chooser.showDialog(ModuleEditor.this, null);
            if (retVal == JFileChooser.APPROVE_OPTION) {
                File theFile = chooser.getSelectedFile();
                //Append the extension if necessary
                if (!theFile.exists() && theFile.getName().indexOf(".") == -1) {
                    theFile = new File(theFile.getAbsolutePath() + "." + extension);
                }

                if (theFile.exists()) {
                    // This default dialog also offers Cancel; only Yes goes on to overwrite the
                    // file.
                    int overwrite = JOptionPane.showConfirmDialog(ModuleEditor.this,
                            BundleUtil.get().getStringLenient("ModuleEditor.Dialog.ConfirmOverwrite.Message"));
                    if (overwrite != JOptionPane.YES_OPTION) return;
                }
                else {
                    try {
                        theFile.createNewFile();
                    }
                    catch (IOException ioEx) {
                        ErrorUtil.showError("IO Exception while trying to create file.", ioEx);
                        return;
                    }
                }

                FileOutputStream fos;
                try {
                    // Opening the stream truncates an existing file before the buffered bytes are
                    // written.
                    fos = new FileOutputStream(theFile);
                    data.writeTo(fos);
                    fos.close();
                }
                catch (FileNotFoundException fnfEx) {
                    ErrorUtil.showError("File was not found while trying to write to: " + theFile.getAbsolutePath(), fnfEx);
                }
                catch (IOException ioEx) {
                    ErrorUtil.showError("IO Exception while writing to file: " + theFile.getAbsolutePath(), ioEx);
                }
            }
        }
    };

    /**
     * Test-compile button; initComponents creates it and the selection listener enables it only
     * for modules.
     */
    protected JButton compileBtn;

    /**
     * Leaf node holding a module's code; valid and errorMessage record the result of the most
     * recent compile of that code.
     */
    static class ModuleNode extends PyTreeNode {
        String code;
        boolean valid = true;
        String errorMessage;

        ModuleNode(String name, String code) {
            setName(name);
            // A new module is compiled here right away, so every module in a loaded library is
            // already checked when the tree first appears.
            setCode(code);
            setAllowsChildren(false);
            // Marks the node as new; scriptLibraryToPackageNode clears this flag again for modules
            // loaded from the project.
            setUpdated(true);
        }

        /**
         * Compiles only when the text differs from the stored code, so pushing unchanged editor
         * text back keeps the earlier result without compiling again.
         */
        public void setCode(String code) {
            if (!code.equals(this.code)) {
                this.code = code;
                setUpdated(true);

                try {
                    // Test-compile the code to record whether it is valid
                    Py.compile_flags(code, "<string>", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));

                    valid = true;
                }
                catch (PyException pyE) {
                    valid = false;
                    errorMessage = pyE.toString();
                }
            }
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getCode() {
            return code;
        }

        public boolean isPackage() {
            return false;
        }
    }

    /**
     * Package node whose children stay sorted after every insert and remove, with packages first
     * and then names in order.
     */
    static class PackageNode extends PyTreeNode {
        static Comparator<TreeNode> NODE_COMPARATOR = new NodeComparator();

        PackageNode(String name) {
            setName(name);
            setAllowsChildren(true);
        }

        public boolean isPackage() {
            return true;
        }

        List<PackageNode> getPackageChildren() {
            List<PackageNode> children = new ArrayList<PackageNode>();
            for (int i = 0; i < getChildCount(); i++) {
                PyTreeNode node = getChildAt(i);
                if (node instanceof PackageNode) children.add((PackageNode) node);
            }
            return children;
        }

        List<ModuleNode> getModuleChildren() {
            List<ModuleNode> children = new ArrayList<ModuleNode>();
            for (int i = 0; i < getChildCount(); i++) {
                PyTreeNode node = getChildAt(i);
                if (node instanceof ModuleNode) children.add((ModuleNode) node);
            }
            return children;
        }

        @Override
        public void insert(MutableTreeNode newChild, int childIndex) {
            super.insert(newChild, childIndex);
            // Sorting after the insert means the index passed in does not control the final
            // position: adding module "a" and then package "z" still puts "z" first.
            Collections.sort(children, NODE_COMPARATOR);
            setUpdated(true);
            ((PyTreeNode) newChild).setUpdated(true, true);
        }

        /**
         * DefaultMutableTreeNode's remove by node calls this index version, so both ways of
         * removing re-sort and mark the package as updated.
         */
        public void remove(int childIndex) {
            super.remove(childIndex);
            Collections.sort(children, NODE_COMPARATOR);
            setUpdated(true);
        }

        /** Sorts packages before modules, then by name. */
        private static class NodeComparator implements Comparator<TreeNode> {
            public int compare(TreeNode node1, TreeNode node2) {

                PyTreeNode o1 = (PyTreeNode) node1;
                PyTreeNode o2 = (PyTreeNode) node2;

                if ((o1.isPackage() && o2.isPackage()) ||
                        (!o1.isPackage() && !o2.isPackage())) return o1.getName().compareTo(o2.getName());
                else if (o1.isPackage() && !o2.isPackage()) return -1;
                return 1;
            }
        }
    }

    /**
     * Base node for the tree; name is also stored as the user object, so the node's text form is
     * its name.
     */
    static abstract class PyTreeNode extends DefaultMutableTreeNode {
        protected String name;
        protected boolean updated;

        public abstract boolean isPackage();

        public PyTreeNode getParent() {
            return (PyTreeNode) super.getParent();
        }

        protected void setName(String name) {
            setUserObject(name);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getModulePath() {
            // Joins the text form of every node from the root, so module "fmt" in package "util"
            // gives "app.util.fmt".
            return StringUtils.join(getPath(), ".");
        }

        public boolean isUpdated() {
            return updated;
        }

        public void setUpdated(boolean updated) {
            setUpdated(updated, false);
        }

        /**
         * With recurse set, the flag is copied depth-first through the whole subtree, which is how
         * apply and load reset every node at once.
         */
        public void setUpdated(boolean updated, boolean recurse) {
            this.updated = updated;

            if (recurse) {
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setUpdated(updated, true);
                }
            }
        }

        public PyTreeNode getChildAt(int i) {
            return (PyTreeNode) super.getChildAt(i);
        }

        /**
         * Linear search for a case-sensitive exact match over packages and modules alike; returns
         * null when nothing matches.
         */
        public PyTreeNode getChildNamed(String name) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getName().equals(name)) return getChildAt(i);
            }
            return null;
        }
    }

    /**
     * Draws a package or script icon, italics for unsaved nodes, and red text with a warning icon
     * and HTML tooltip for modules that fail to compile.
     */
    class ScriptCellRenderer extends PanelBasedTreeCellRenderer {
        Icon packageIcon = IconUtil.getIcon("package", IconUtil.S_16);
        Icon scriptIcon = IconUtil.getIcon("scroll", IconUtil.S_16);
        Font normalFont;
        Font italicFont;

        public ScriptCellRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // The fonts are derived once from the font of the first rendered cell and reused for
            // every later row.
            if (normalFont == null) {
                normalFont = getFont();
                italicFont = normalFont.deriveFont(Font.ITALIC);
            }

            PyTreeNode node = (PyTreeNode) value;

            if (node.isPackage()) setIcon(packageIcon);
            else setIcon(scriptIcon);

            // Italics mark nodes whose updated flag is set, meaning changes that are not yet
            // applied.
            if (node.isUpdated()) label.setFont(italicFont);
            else label.setFont(normalFont);

            if (node instanceof ModuleNode && !((ModuleNode) node).isValid()) {
                label.setForeground(Color.red);
                addIcon(IconUtil.getIcon("warning", IconUtil.S_16));

                //Tooltip should warn them of the error.
                String message = ((ModuleNode) node).getErrorMessage();
                // The compiler message is turned into HTML for the tooltip: newlines become <BR>,
                // spaces become &nbsp;, and each tab becomes four &nbsp;.
                message = message.replaceAll("\n", "<BR>");
                message = message.replaceAll(" ", "&nbsp;");
                message = message.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");

                setToolTipText("<HTML><B>" +
                        BundleUtil.get().getStringLenient("ModuleEditor.Messages.CompileError") +
                        "</b><p style='margin-left:5px'>" + message);
            }
            else {
                // The renderer is reused for every row, so the color and tooltip must be reset for
                // valid nodes.
                label.setForeground(Color.black);
                setToolTipText(null);
            }

            return this;
        }
    }

    /**
     * Keeps the editor and the tree in step: it saves the outgoing module's text, then loads the
     * new selection and enables the matching actions.
     */
    class ScriptTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            PyTreeNode oldNode = null, newNode = null;

            if (e.getOldLeadSelectionPath() != null)
                oldNode = (PyTreeNode) e.getOldLeadSelectionPath().getLastPathComponent();
            if (e.getNewLeadSelectionPath() != null)
                newNode = (PyTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();

            // Saving happens before the editor text is replaced; otherwise edits typed since the
            // last selection change would be lost.
            if (oldNode != null && !oldNode.isPackage()) {
                ModuleNode module = (ModuleNode) oldNode;
                module.setCode(scriptArea.getText());
                treeModel.nodeChanged(module);
            }

            compileBtn.setEnabled(newNode != null && !newNode.isPackage());

            if (newNode != null) {
                if (newNode.isPackage()) {
                    // This is the listener's own setEnabled, which enables every action; the
                    // actions that do not apply are then disabled one by one.
                    setEnabled(true);
                    delModule.setEnabled(false);
                    if (newNode == treeModel.getRoot()) {
                        //the root package can't be deleted
                        delPackage.setEnabled(false);
                    }
                    // Packages have no code, so the editor is blanked and locked while a package
                    // is selected.
                    scriptArea.setText("");
                    scriptArea.setEnabled(false);
                    errorConsole.setText("");
                    setTitle(BundleUtil.get().getString("Designer.Panels.ModuleEditor.Title"));
                }
                else {
                    ModuleNode module = (ModuleNode) newNode;
                    setEnabled(true);
                    delPackage.setEnabled(false);
                    scriptArea.setEnabled(true);
                    scriptArea.setText(module.getCode());
                    // setText leaves the caret at the end, so it is moved back to the start of the
                    // module.
                    scriptArea.setCaretPosition(0);
                    scriptArea.requestFocusInWindow();
                    //Write error message to console
                    if (!module.isValid()) {
                        errorConsole.setText(module.getErrorMessage());
                        errorConsole.setCaretPosition(0);
                    }
                    else {
                        errorConsole.setText(BundleUtil.get().getStringLenient("ModuleEditor.Messages.CompileSuccess"));
                    }

                    // The title shows the module's dotted path, for example "app.util.fmt".
                    setTitle(BundleUtil.get().getString("Designer.Panels.ModuleEditor.Title") +
                            " - " + module.getModulePath());
                }
            }
            else {
                // With nothing selected the editor and console are cleared and every action is
                // disabled.
                scriptArea.setText("");
                scriptArea.setEnabled(false);
                errorConsole.setText("");
                setEnabled(false);
                setTitle(BundleUtil.get().getString("Designer.Panels.ModuleEditor.Title"));
            }
        }

        private void setEnabled(boolean b) {
            for (int i = 0; i < actions.length; i++)
                actions[i].setEnabled(b);
        }
    }
}
