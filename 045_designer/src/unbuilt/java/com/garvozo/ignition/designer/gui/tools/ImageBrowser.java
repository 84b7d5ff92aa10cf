/*
 * A Swing panel for browsing images and folders kept on the gateway, which it reaches through
 * DTGatewayInterface; the full browser can also upload, download, rename, move and delete them.
 * The current folder is held in folder: null for the root, otherwise a path ending in '/'.
 * setFolder reloads the ThumbnailPanel from the gateway's image list, and refresh calls it again
 * for the same folder. Toolbar buttons and popup items send command strings to actionPerformed,
 * which dispatches to the do* and upload methods; key bindings call those methods directly.
 * Opening a folder, or choosing an image by double-click or Enter, goes through pathChosen, which
 * fires a selectedPath property change for images. With lightWeight set, only navigation, new
 * folder and copy path remain.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.EasyFileFilter;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.VerticalScrollingFlowLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.ImageThumbnail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;

public class ImageBrowser extends JPanel implements ActionListener, PropertyChangeListener {
    /**
     * Owner windows: selectParent prefers the dialog, and gateway calls and new dialogs are
     * parented on whichever one is set.
     */
    Dialog dParent;
    Frame fParent;
    /**
     * Current remote folder, null at the root; otherwise it ends in '/', which setFolder enforces.
     */
    String folder = null;
    /**
     * Last image path chosen by double-click or Enter, published through the selectedPath
     * property.
     */
    String selectedPath = null;

    ThumbnailPanel thumbnails;
    /**
     * Mutually exclusive size toggles; only the newly selected one triggers a resize in
     * thumbnailSizeListener.
     */
    JToggleButton thumbSmall, thumbMed, thumbLarge;
    JTextField addressField;
    JPopupMenu thumbnailPopup;

    /**
     * In lightWeight mode deleteAction, renameAction, uploadAction and downloadAction stay null,
     * and every use of them is guarded by !lightWeight.
     */
    Action deleteAction, refreshAction, upAction, newFolderAction,
          uploadAction, downloadAction, renameAction, copyPathAction;

    /**
     * When true the browser is a reduced picker, with no upload, download, rename, delete, drag
     * and drop, address box or tip label.
     */
    private boolean lightWeight;


    /**
     * initComponents must run first: it builds the actions and the thumbnail panel that initEvents
     * binds keys on, and that setFolder(null) uses to disable upAction and load the root listing.
     */
    public ImageBrowser(Dialog dParent, Frame fParent, boolean lightWeight) {
        this.dParent = dParent;
        this.fParent = fParent;
        this.lightWeight = lightWeight;

        initComponents();
        initEvents();
        setFolder(null);
    }

    public ImageBrowser(Dialog dParent, Frame fParent) {
        this(dParent, fParent, false);
    }

    /**
     * The bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire while focus is on the
     * panel or one of its thumbnails, which take focus when clicked.
     */
    protected void initEvents() {
        if (!lightWeight) {
            // Delete is bound only in the full browser, in step with the delete action, which
            // exists only there.
            thumbnails.registerKeyboardAction(
                e -> doDeleteSelected(),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
            );
        }
        thumbnails.registerKeyboardAction(
            e -> {
                int[] selected = thumbnails.getSelectedThumbnails();
                // Enter acts only on a single selection: a folder opens, and an image becomes the
                // selected path through pathChosen.
                if (selected.length == 1) {
                    String path = ((ImageThumbnail) thumbnails.getComponent(selected[0])).getPath();
                    pathChosen(path);
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        thumbnails.registerKeyboardAction(
            e -> {
                if (thumbnails.getComponentCount() > 0) {
                    // Selecting index 0 first sets the anchor; extending from it to the last
                    // thumbnail then selects the whole range.
                    thumbnails.changeSelection(0, false, false);
                    thumbnails.changeSelection(thumbnails.getComponentCount()-1, false, true);
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
    }

    /**
     * Every action built here forwards to actionPerformed, which dispatches on the
     * ACTION_COMMAND_KEY, so each command string must match a branch there.
     */
    private Action createAction(String command, String name, String tooltip, Icon icon) {
        AbstractAction action = new AbstractAction(name, icon) {
            public void actionPerformed(ActionEvent e) {
                ImageBrowser.this.actionPerformed(e);
            }
        };
        action.putValue(Action.ACTION_COMMAND_KEY, command);
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        return action;
    }

    private static void addButton(DefaultToolBar tbar, Action a) {
        JButton b = new JButton(a);
        // Toolbar buttons show only the icon; the tooltip still comes from the action's
        // SHORT_DESCRIPTION.
        b.setText("");
        b.setMargin(new Insets(0, 4, 0, 4));
        tbar.add(b);
    }

    /**
     * Reads the action fields, so initActions must have run before this.
     */
    private DefaultToolBar createToolBar() {
        DefaultToolBar tbar = new DefaultToolBar(SwingConstants.HORIZONTAL);
        addButton(tbar, upAction);
        addButton(tbar, refreshAction);
        tbar.addSeparator();

        thumbSmall = new JToggleButton(VectorIcons.get("image").scaleToSize(12));
        thumbMed = new JToggleButton(VectorIcons.get("image"));
        thumbLarge = new JToggleButton(VectorIcons.get("image").scaleToSize(20));
        Insets margin = new Insets(0, 2, 0, 2);
        thumbSmall.setMargin(margin);
        thumbMed.setMargin(margin);
        thumbLarge.setMargin(margin);
        // Small is the initial choice, in line with the SIZE_SMALL default of
        // ThumbnailPanel.thumbnailSize.
        thumbSmall.setSelected(true);

        ButtonGroup bg = new ButtonGroup();
        bg.add(thumbSmall);
        bg.add(thumbMed);
        bg.add(thumbLarge);

        // thumbnailSizeListener is set by a field initializer, so it already exists when the
        // constructor reaches this call.
        thumbSmall.addItemListener(thumbnailSizeListener);
        thumbMed.addItemListener(thumbnailSizeListener);
        thumbLarge.addItemListener(thumbnailSizeListener);

        thumbSmall.setToolTipText("Small Thumbnails");
        thumbMed.setToolTipText("Medium Thumbnails");
        thumbLarge.setToolTipText("Large Thumbnails");

        tbar.add(thumbSmall);
        tbar.add(thumbMed);
        tbar.add(thumbLarge);
        tbar.addSeparator();

        // The lightWeight toolbar keeps only folder creation among the editing buttons.
        if (!lightWeight) {
            addButton(tbar, uploadAction);
            addButton(tbar, downloadAction);
            addButton(tbar, renameAction);
            addButton(tbar, newFolderAction);
            addButton(tbar, deleteAction);
        }
        else {
            addButton(tbar, newFolderAction);
        }

        tbar.setRollover(true);
        tbar.setFloatable(false);

        return tbar;
    }

    /**
     * Copy Path is always offered; rename and delete join it only in the full browser.
     */
    private JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(new JMenuItem(copyPathAction));
        if (!lightWeight) {
            popupMenu.add(new JMenuItem(renameAction));
            popupMenu.add(new JMenuItem(deleteAction));
        }

        return popupMenu;
    }

    private ThumbnailPanel createThumbnailPanel() {
        ThumbnailPanel panel = new ThumbnailPanel();
        // The browser listens to its own panel for the doubleClick property that ClickListener
        // fires.
        panel.addPropertyChangeListener(this);

        return panel;
    }

    private JComponent createAddressBox() {
        Box addressBox = Box.createHorizontalBox();
        JLabel addressLabel = new JLabel("Current Folder");

        // Read-only display of the current folder, filled by setFolder; it is created only when
        // lightWeight is false.
        addressField = new JTextField("", 40);
        addressField.setEditable(false);
        addressBox.add(Box.createHorizontalStrut(5));
        addressBox.add(addressLabel);
        addressBox.add(Box.createHorizontalStrut(5));
        addressBox.add(addressField);
        addressBox.add(Box.createHorizontalStrut(5));

        return addressBox;
    }

    private void initActions() {
        refreshAction = createAction("refresh", "Refresh", "Refresh folder", VectorIcons.get("refresh"));
        newFolderAction = createAction("new", "New", "Create New Folder", VectorIcons.get("folder-new"));
        upAction = createAction("up", "Up Folder", "Go to parent folder", VectorIcons.get("folder-parent"));
        copyPathAction = createAction("copyPath", "Copy Path", "Copy image path to clipboard", VectorIcons.get("copy"));

        if (!lightWeight) {
            deleteAction = createAction("remove", "Delete", "Delete selected images", VectorIcons.get("delete"));
            renameAction = createAction("rename", "Rename", "Rename selected image", VectorIcons.get("edit"));
            uploadAction = createAction("upload", "Upload", "Upload new image", VectorIcons.get("upload"));
            downloadAction = createAction("download", "Download", "Save image(s) to local disk", VectorIcons.get("save-as"));
        }
    }

    protected void initComponents() {
        // Actions come first because the toolbar and the popup menu wrap them.
        initActions();
        DefaultToolBar tbar = createToolBar();

        thumbnailPopup = createPopupMenu();
        thumbnails = createThumbnailPanel();
        JScrollPane scroller = new JScrollPane(thumbnails);

        if (!lightWeight) {
            scroller.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            // The DropTarget attaches itself to the scroll pane when constructed, so the local
            // variable need not be kept; files dropped from the operating system go to
            // FileDropListener.
            DropTarget drop = new DropTarget(scroller, DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE, new FileDropListener(this));
        }
        else {
            scroller.setBorder(BorderFactory.createMatteBorder(0,1,1,1, IgnitionLookAndFeel.Colors.Base500));
        }

        // Layout the components
        setLayout(new BorderLayout());
        JPanel sub = new JPanel(new BorderLayout());

        if (!lightWeight)
            sub.add(createAddressBox(), BorderLayout.NORTH);
        sub.add(scroller, BorderLayout.CENTER);

        add(tbar, BorderLayout.NORTH);
        add(sub, BorderLayout.CENTER);

        if (!lightWeight) {
            JLabel tipLabel = new JLabel("Tip: You can drag images and folders into this window for easy uploading.", VectorIcons.get("lightbulb"), SwingConstants.TRAILING);
            tipLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(tipLabel, BorderLayout.SOUTH);
        }
    }

    /**
     * Picks the owner used for gateway calls and dialogs: the dialog wins when both are set, and
     * having neither is a fatal Error.
     */
    protected Component selectParent() {
        if (dParent != null) return dParent;
        if (fParent != null) return fParent;
        throw new Error("ThumbnailPanel has no parent.");
    }

    /** Handle the toolbar button clicks */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd.equals("up")) {
            // At the root there is no parent, and setFolder has already disabled upAction there.
            if (folder != null) {
                // The search starts at length-2 to skip the trailing slash: 'a/b/' finds the slash
                // at index 1 and goes to 'a/', while 'a/' finds none and goes to the root.
                int idx = folder.lastIndexOf("/", folder.length() - 2);
                if (idx == -1)
                    setFolder(null);
                else
                    setFolder(folder.substring(0, idx + 1));
            }
        }
        else if (cmd.equals("refresh")) {
            refresh();
        }
        else if (cmd.equals("remove")) {
            doDeleteSelected();
        }
        else if (cmd.equals("new")) {
            String newName = ErrorUtil.showInput(this, "New Folder Name:", "NewFolder");
            if (newName != null && newName.length() > 0) {
                // A trailing slash is stripped because the gateway gets the bare folder name plus
                // the parent path, with an empty parent at the root.
                if (newName.endsWith("/"))
                    newName = newName.substring(0, newName.length() - 1);

                try {
                    DTGatewayInterface.getInstance().createImageFolder(selectParent(), newName, (folder == null ? "" : folder));
                }
                catch (GatewayException ex) {
                    ErrorUtil.showError(ex);
                }
                // Reloads even after a failure, so the listing matches whatever the gateway now
                // holds.
                refresh();
            }
        }
        else if (cmd.equals("upload")) {
            // The chooser is cached, so the chosen filter and directory carry over between
            // uploads; several files and folders can be picked at once.
            JFileChooser chooser = getChooser();

            // Show a file chooser
            int retVal = chooser.showOpenDialog(selectParent());
            if (retVal == JFileChooser.APPROVE_OPTION) {
                File[] files = chooser.getSelectedFiles();

                // uploadFiles decides between a direct upload and the progress dialog.
                uploadFiles(Arrays.asList(files));
            }
        }
        else if (cmd.equals("download")) {
            doDownload(thumbnails.getSelectedThumbnails());
        }
        else if (cmd.equals("copyPath")) {
            // Uses the lowest selected index; copyPathAction is enabled only with exactly one
            // selection.
            int selected = thumbnails.getSelectedThumbnail();
            if (selected != -1) {
                ImageThumbnail thumbnail = (ImageThumbnail) thumbnails.getComponent(selected);

                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection data = new StringSelection(thumbnail.getPath());

                // The StringSelection also serves as the clipboard owner, which it implements.
                cb.setContents(data, data);
            }
        }
        else if (cmd.equals("rename")) {
            // doRename returns at once when nothing is selected and the index is -1.
            doRename(thumbnails.getSelectedThumbnail());
        }
    }

    /**
     * Shared rename flow: prompt for a name, check it against the names in the current folder,
     * then call renameInternal to create the new entry and delete the old path. Subclasses differ
     * only in how the new path is built and in the noun used in messages.
     */
    private abstract class AbstractRenamer {
        private final ImageThumbnail thumbnail;

        private AbstractRenamer(ImageThumbnail thumbnail) {
            this.thumbnail = thumbnail;
        }

        abstract void renameInternal(String path, String newName) throws GatewayException;

        String getNoun() {
            return "image";
        }

        private void rename() {
            // Folder names end in '/', which is removed so the prompt shows the bare name:
            // 'icons/' becomes 'icons'.
            String oldName = thumbnail.getName().replace("/", "");
            String newName = (String) JOptionPane.showInputDialog(
                selectParent(),
                "New name:", "Rename",
                JOptionPane.QUESTION_MESSAGE,
                null, null, oldName
            );
            // Cancel (null), an empty entry or an unchanged name ends the rename with no gateway
            // call.
            if (newName == null || newName.length() <= 0 || newName.equals(oldName)){
                return;
            }
            // Compares against every thumbnail in the current folder with trailing slashes
            // removed, so an image cannot take a folder's name, nor a folder an image's.
            boolean collision = Arrays.stream(thumbnails.getComponents())
                .filter(component -> component instanceof ImageThumbnail)
                .map(component -> (ImageThumbnail) component)
                .map(Component::getName)
                .map(name -> StringUtils.removeEnd(name, "/"))
                .anyMatch(newName::equals);

            if (collision) {
                String eMsg = String.format(
                    "Cannot rename %s: image or folder with name %s already exists",
                    getNoun(), newName
                );
                ErrorUtil.showError(eMsg);
            }
            else if (newName.contains("/")) {
                String eMsg = String.format("A %s name cannot contain a forward slash.", getNoun());
                ErrorUtil.showError(eMsg);
            }
            else {
                // Create-then-delete: renameInternal makes the entry at the new path, and doDelete
                // removes the old one, clears the image cache and refreshes. If renameInternal
                // throws, the delete is skipped and the original stays.
                String path = thumbnail.getPath();
                try {
                    renameInternal(path, newName);
                    doDelete(new String[] {path});
                }
                catch (GatewayException ex) {
                    ErrorUtil.showError(String.format("Unable to rename %s.", getNoun()), ex);
                }
            }

        }

    }

    private class ImageRenamer extends AbstractRenamer {
        private ImageRenamer(ImageThumbnail thumbnail) {
            super(thumbnail);
        }

        void renameInternal(String path, String newName) throws GatewayException {
            // Cuts the name off the path to keep its folder: 'a/b/c.png' gives parent 'a/b/', and
            // renaming to 'd.png' copies the image to 'a/b/d.png'.
            String parent = path.substring(0, path.length()-getNameFromPath(path).length());
            String newPath = parent + newName;

            DTGatewayInterface.getInstance().copyImage(selectParent(), newPath, new String[] {path});
        }
    }

    private class ImageFolderRenamer extends AbstractRenamer {
        private ImageFolderRenamer(ImageThumbnail thumbnail) {
            super(thumbnail);
        }

        void renameInternal(String path, String newName) throws GatewayException {
            // For a folder path getNameFromPath keeps the slash: 'a/b/' yields 'b/', so the parent
            // is 'a/' and renaming to 'c' gives 'a/c/'.
            String parent = path.substring(0, path.length()-getNameFromPath(path).length());
            String newPath = parent + newName + "/";

            DTGatewayInterface.getInstance().renameImageFolder(selectParent(), path, newPath);
        }

        String getNoun() {
            // Messages read 'image folder' instead of 'image'.
            return String.format("%s folder", super.getNoun());
        }
    }

    protected void doRename(int selected) {
        if (selected == -1) {
            return;
        }

        ImageThumbnail thumbnail = (ImageThumbnail) thumbnails.getComponent(selected);
        String oldName = thumbnail.getName();

        final AbstractRenamer renamer;
        // A trailing slash on the thumbnail name marks a folder.
        if (oldName.endsWith("/")) {
            renamer = new ImageFolderRenamer(thumbnail);
        }
        else {
            renamer = new ImageRenamer(thumbnail);
        }

        renamer.rename();
    }

    protected void doDownload(int[] images) {
        // This chooser picks only a destination directory, with no extension filtering.
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, null, new String[0]);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle("Choose destination folder");

        int response = chooser.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            File destDir = chooser.getSelectedFile();
            // A path that does not name an existing directory is reported, not created.
            if (destDir.isDirectory()) {
                // Each selected index is resolved by name against the current folder, with an
                // empty prefix at the root; names ending in '/' are downloaded recursively.
                for (int idx : images) {
                    String name = thumbnails.getComponent(idx).getName();
                    if (name.endsWith("/"))
                        doDownloadFolder(destDir, (folder == null ? "" : folder), name);
                    else
                        doDownloadImage(destDir, (folder == null ? "" : folder), name);
                }
            }
            else {
                ErrorUtil.showError("Folder '" + destDir.getPath() + "' does not exist.");
            }
        }
    }

    /**
     * Recursively create the local folder, and all images from the remote one with the given name.
     * @param dir the parent directory to download into
     * @param path the remote path of the parent folder
     * @param name the name of the folder to download
     */
    private void doDownloadFolder(File dir, String path, String name) {
        // Callers pass folder names with their trailing slash, which is removed to name the local
        // directory.
        assert (name.endsWith("/"));
        File dropDir = new File(dir, name.substring(0, name.length() - 1));
        // Creates the local directory when it is missing; mkdir makes one level, which is enough
        // because each level of recursion creates its own directory first. If a plain file already
        // has the name, mkdir fails and this folder is skipped with an error.
        if (!dropDir.isDirectory() || !dropDir .exists()) {
            if (!dropDir.mkdir()) {
                ErrorUtil.showError("Unable to create directory '" + dropDir.getPath() + "'");
                return;
            }
        }
        try {
            CommonUI.setWaitCursor(this);

            try {
                // Lists the remote folder: column 0 holds the full path, and column 1 the type,
                // null for subfolders.
                Dataset images = DTGatewayInterface.getInstance().getImageList(selectParent(), path + name);
                for (int i = 0; i < images.getRowCount(); i++) {
                    String childPath = (String) images.getValueAt(i, 0);
                    // getNameFromPath keeps the trailing slash on subfolder paths, which the
                    // recursive call requires.
                    String childName = ImageBrowser.getNameFromPath(childPath);
                    String type = (String) images.getValueAt(i, 1);

                    if (type == null) {
                        // path + name is this folder's remote path, so a child's remote path
                        // becomes path + name + childName.
                        doDownloadFolder(dropDir, path + name, childName);
                    }
                    else {
                        doDownloadImage(dropDir, path + name, childName);
                    }
                }
            }
            catch (GatewayException ex) {
                ErrorUtil.showError(ex);
            }
        }
        finally {
            CommonUI.setDefaultCursor(this);
        }

    }

    private void doDownloadImage(File dir, String path, String name) {
        // Bytes are fetched from ImageLoader by full remote path; a null or empty result writes no
        // file and shows no message.
        byte[] bytes = ImageLoader.getInstance().loadBytes(path + name);
        if (bytes != null && bytes.length > 0) {
            // An existing local file with the same name is overwritten.
            File fOut = new File(dir, name);
            try {
                FileOutputStream fOutStream = new FileOutputStream(fOut);
                fOutStream.write(bytes);
                fOutStream.close();
            }
            catch (FileNotFoundException e) {
                ErrorUtil.showError("Error saving file.", e);
            }
            catch (IOException e) {
                ErrorUtil.showError("Error saving file.", e);
            }
        }
    }

    protected void doDeleteSelected() {
        int[] selected = thumbnails.getSelectedThumbnails();
        if (selected != null && selected.length > 0) {
            String message;

            if (selected.length == 1) {
                String name = thumbnails.getComponent(selected[0]).getName();
                // The single-item message tells a folder, whose contents are removed with it,
                // apart from an image.
                message = "Are you sure you want to delete "
                    + (name.endsWith("/") ? "folder '" + name + "' and all of its contents?" : "image '" + name + "'?")
                    + " All projects will be affected.";
            }
            else {
                message = "Are you sure you want to delete the " + selected.length + " selected images/folders? All projects will be affected.";
            }

            // Boolean.TRUE.equals treats a null or false answer from showConfirm as a refusal.
            if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this, message, "Confirm Delete"))) {
                String[] toDelete = new String[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    String name = thumbnails.getComponent(selected[i]).getName();
                    // Thumbnail names are relative, so each gets the current folder as prefix
                    // (empty at the root) to form the gateway path.
                    toDelete[i] = (folder == null ? "" : folder) + name;
                }
                doDelete(toDelete);
            }
        }
    }

    protected void doDelete(String[] paths) {
        try {
            DTGatewayInterface.getInstance().removeImage(selectParent(), paths);
        }
        catch (GatewayException ex) {
            ErrorUtil.showError(ex);
        }
        // The cache is cleared and the folder reloaded even when removal fails, so ImageLoader
        // does not keep serving removed images.
        ImageLoader.getInstance().clearCache();
        refresh();
    }

    /**
     * Built on the first getChooser call and reused afterwards.
     */
    private JFileChooser chooser;
    protected JFileChooser getChooser() {
        if (chooser == null) {
            chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG,
                    BundleUtil.get().getStringLenient("FileFilter.AllImages"),
                    new String[] {"png", "jpg", "jpeg", "gif", "svg"});

            // The filter at index 1 is cast to EasyFileFilter and reselected after the per-type
            // filters are added, so it stays the active one.
            EasyFileFilter allFilter = (EasyFileFilter) chooser.getChoosableFileFilters()[1];
            EasyFileFilter pngFilter = new EasyFileFilter("png", BundleUtil.get().getStringLenient("FileFilter.PNG"));
            EasyFileFilter jpegFilter = new EasyFileFilter(new String[]{"jpg", "jpeg"}, BundleUtil.get().getStringLenient("FileFilter.JPEG"));
            EasyFileFilter gifFilter = new EasyFileFilter(new String[]{"gif"}, BundleUtil.get().getStringLenient("FileFilter.GIF"));
            EasyFileFilter svgFilter = new EasyFileFilter(new String[]{"svg"}, BundleUtil.get().getStringLenient("FileFilter.SVG"));

            chooser.addChoosableFileFilter(pngFilter);
            chooser.addChoosableFileFilter(jpegFilter);
            chooser.addChoosableFileFilter(gifFilter);
            chooser.addChoosableFileFilter(svgFilter);
            chooser.setFileFilter(allFilter);
            // Directories are selectable so whole folders can be uploaded recursively.
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
        }
        return chooser;
    }

    /**
     * Upload a list of files.  If the list contains only one file, it is uploaded without an 'upload in progress'
     * dialog.  Otherwise, the dialog is displayed.  The list may contain folders.
     *
     * @param files    the list of files to upload
     */
    protected void uploadFiles(List<File> files) {
        // Folders count as items besides their contents, so a lone plain file is the only case
        // that skips the dialog. An empty folder also counts 1, but it is a directory and takes
        // the dialog path.
        int count = getDeepFileCount(files);
        if (count == 1 && !files.get(0).isDirectory()) {
            // A null monitor means no cancel check, and gateway calls are parented on
            // selectParent.
            uploadFile(files.get(0), (folder == null ? "" : folder), null);
            ImageLoader.getInstance().clearCache();
            refresh();
            // Selects the new file by name after refresh has reloaded the thumbnails.
            thumbnails.setSelected(files.get(0).getName());
            thumbnails.scrollToSelected();
            return;
        }

        JDialog uploadDlg;
        // The progress dialog is owned by the frame when there is one, otherwise by the dialog.
        if (fParent != null)
            uploadDlg = new JDialog(fParent);
        else
            uploadDlg = new JDialog(dParent);


        // The bar's range is the deep count: a folder holding two images plus one loose file gives
        // 4.
        final JProgressBar progressBar = new JProgressBar(0, count);
        final JLabel progressLabel = new JLabel(BundleUtil.get().getStringLenient("ImageBrowser.UploadProgress.Uploading"));
        final JButton cancelBtn = new JButton(BundleUtil.get().getStringLenient("words.cancel"));
        final JLabel header = new JLabel(
                BundleUtil.get().getStringLenient("ImageBrowser.UploadProgress.Title"),
                IconUtil.getIcon("server_from_client", IconUtil.S_32),
                SwingConstants.TRAILING);
        // The monitor disables the cancel button when it is clicked, and the worker reads that as
        // the cancel flag.
        final UploadMonitor monitor = new UploadMonitor(count, progressLabel, progressBar, cancelBtn, uploadDlg);
        // Top-level names, with '/' added for folders so they match thumbnail names, used to
        // reselect the uploads after the refresh. The worker fills the list, and the event thread
        // reads it only in the runnable queued after the loop ends.
        final List<String> rootLevelUploads = new ArrayList<>(files.size());

        header.setHorizontalAlignment(SwingConstants.CENTER);
        header.setFont(header.getFont().deriveFont(24f));
        header.setAlignmentX(CENTER_ALIGNMENT);

        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        progressBar.setStringPainted(true);
        progressBar.setAlignmentX(CENTER_ALIGNMENT);
        progressLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        progressLabel.setVerticalAlignment(SwingConstants.CENTER);
        progressLabel.setAlignmentX(CENTER_ALIGNMENT);
        cancelBtn.setAlignmentX(CENTER_ALIGNMENT);

        Box box = Box.createVerticalBox();
        box.setBackground(getBackground());
        box.add(header);
        box.add(Box.createVerticalGlue());
        box.add(progressBar);
        box.add(progressLabel);
        box.add(Box.createVerticalGlue());
        box.add(cancelBtn);
        box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel temp = new JPanel(new BorderLayout());
        temp.add(box, BorderLayout.CENTER);
        uploadDlg.setContentPane(temp);

        // Runs on its own thread so the modal dialog keeps painting progress; all Swing updates
        // are posted back through invokeLater.
        Runnable upTask = new Runnable() {
            public void run() {
                // Cancellation is checked between top-level items, and again per file inside
                // uploadFile and uploadFolder.
                for (int i = 0; i < files.size() && !monitor.isCanceled(); i++) {
                    File file = files.get(i);
                    if (file.isDirectory()) {
                        rootLevelUploads.add(file.getName() + "/");
                        uploadFolder(file, (folder == null ? "" : folder), monitor);
                    }
                    else {
                        rootLevelUploads.add(file.getName());
                        uploadFile(file, (folder == null ? "" : folder), monitor);
                    }
                }
                // Final step on the event thread: cancel is disabled so a later window close
                // cannot click it, then the dialog is closed, the cache cleared and the listing
                // reloaded with the uploaded items selected.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        cancelBtn.setEnabled(false);
                        uploadDlg.setVisible(false);
                        uploadDlg.dispose();
                        ImageLoader.getInstance().clearCache();
                        ImageBrowser.this.refresh();
                        thumbnails.setSelected(rootLevelUploads);
                        thumbnails.scrollToSelected();
                    }
                });
            }
        };

        // Modal, so setVisible below blocks until the worker's closing runnable hides the dialog.
        uploadDlg.setModal(true);
        // Closing the window is routed to the cancel button, so the worker stops at its next check
        // and the dialog closes only through the worker's final step.
        uploadDlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        uploadDlg.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                if (cancelBtn.isEnabled())
                    cancelBtn.doClick();
            }
        });
        uploadDlg.setSize(350, 150);
        CommonUI.centerComponent(uploadDlg, selectParent());

        // The worker starts before setVisible because that modal call does not return until the
        // dialog is hidden.
        Thread t = new Thread(upTask);
        t.start();

        uploadDlg.setVisible(true);
    }

    /**
     * Count the files, recursively counting the contents of any folders.
     * @param files the list of files/folders to count
     * @return the number of files, including all files contained within those that are folders
     */
    private int getDeepFileCount(List<File> files) {
        // Each entry counts once, and a directory adds its contents recursively: a folder holding
        // two files gives 3.
        int count = 0;
        for (File f : files) {
            count++;
            if (f.isDirectory()) 
                count += getDeepFileCount(Arrays.asList(f.listFiles()));
        }
        return count;
    }

    /**
     * Progress and cancel state shared between the upload thread and the dialog. The cancel flag
     * is the cancel button's enabled state, so the flag is whatever the button shows.
     */
    private class UploadMonitor {
        JLabel lbl;
        JProgressBar pBar;
        JButton cancelBtn;
        JDialog parent;
        /**
         * current changes only inside runnables on the event thread and counts the files started
         * so far.
         */
        int total, current = 0;

        UploadMonitor(int total, JLabel lbl, JProgressBar bar, JButton cancelButton, JDialog parent) {
            this.total = total;
            this.lbl = lbl;
            pBar = bar;
            this.parent = parent;
            cancelBtn = cancelButton;
            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelBtn.setEnabled(false);
                }
            });
        }

        public boolean isCanceled() {
            // The button is disabled by its own click, by a window close through doClick, and at
            // the end of the worker.
            return !cancelBtn.isEnabled();
        }

        public void startFile(final String fName) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // Shows the count before the increment, so the first file displays '0 / total'
                    // beside its path.
                    pBar.setValue(current);
                    pBar.setString(current + " / " + total);
                    lbl.setText(fName);
                    current++;
                }
            });
        }

        /**
         * Used as the parent component for gateway calls during a batch upload.
         */
        public JDialog getParent() {
            return parent;
        }
    }

    /**
     * Upload a single file, with an upload monitor (in case this file is part of a set.)
     * @param f the File
     * @param path the remote path to upload into
     * @param monitor the UploadMonitor, or null if this is a stand-alone file upload.
     */
    protected void uploadFile(File f, String path, UploadMonitor monitor) {
        // Stops before the file is read once the batch is canceled.
        if (monitor != null && monitor.isCanceled()) {
            return;
        }

        // Inside a batch the progress dialog is the parent; a lone upload uses the browser's owner
        // window.
        Component parent = monitor != null ? monitor.getParent() : selectParent();

        String lName = f.getName().toLowerCase();
        // Files without one of these extensions, checked case-insensitively, are skipped silently
        // and do not advance the progress bar.
        if (lName.endsWith(".png") || lName.endsWith(".gif") || lName.endsWith(".jpg")
                || lName.endsWith(".jpeg") || lName.endsWith(".svg"))
        {
            try {
                if (monitor != null)
                    monitor.startFile(path + f.getName());

                String type;
                // Extension from the last dot: 'Photo.JPG' lowercases to '.jpg' and maps to JPEG,
                // as '.jpeg' does.
                String ext = lName.substring(lName.lastIndexOf("."), lName.length());
                if (ext.equals(".svg"))
                    type = "SVG";
                else if (ext.equals(".png"))
                    type = "PNG";
                else if (ext.equals(".gif"))
                    type = "GIF";
                else
                    type = "JPEG";

                // Reads the whole file into memory in 1 KB chunks, and the byte array is sent in
                // one gateway call.
                ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                FileInputStream in = new FileInputStream(f);
                byte[] b = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(b)) != -1) {
                    out.write(b, 0, bytesRead);
                }
                in.close();
                byte[] bytes = out.toByteArray();
                out.close();

                // Width and height stay 0 unless PathIcon.waitForImage reports the toolkit image
                // loaded.
                int width = 0;
                int height = 0;
                Image img = Toolkit.getDefaultToolkit().createImage(bytes);
                if (PathIcon.waitForImage(img)) {
                    width = img.getWidth(null);
                    height = img.getHeight(null);
                }

                try {
                    // Uploaded under its local file name into path.
                    DTGatewayInterface.getInstance().uploadImage(parent, f.getName(), "", type, path, width, height, bytes);
                }
                catch (GatewayException ex) {
                    // A gateway failure is reported for this file and the batch goes on.
                    ErrorUtil.showError(ex);
                }
            }
            catch (FileNotFoundException e) {
                ErrorUtil.showError("FileNotFound exception for file: '" + f.getPath() + "'");
            }
            catch (IOException e) {
                ErrorUtil.showError("IOException exception for file: '" + f.getPath() + "'");
            }
        }
    }

    /**
     * Recursively create a folder, and upload/create all files within.
     *
     * @param dir the local folder to upload
     * @param path the remote path to create the folder in
     * @param monitor the UploadMonitor tracking this upload
     */
    protected void uploadFolder(File dir, String path, UploadMonitor monitor) {
        // Children go under path plus this folder's name and a slash: local 'icons' uploaded into
        // 'a/' places its files in 'a/icons/'.
        String newPathComponent = dir.getName() + "/";

        try {
            // Needs a non-null monitor, whose dialog is the parent; if folder creation fails, the
            // folder's contents are skipped.
            DTGatewayInterface.getInstance().createImageFolder(monitor.getParent(), dir.getName(), path);
            File[] files = dir.listFiles();
            // Subfolders recurse with the same monitor, and cancellation is checked before each
            // entry.
            for (int i = 0; i < files.length && !monitor.isCanceled(); i++) {
                if (files[i].isDirectory())
                    uploadFolder(files[i], path + newPathComponent, monitor);
                else
                    uploadFile(files[i], path + newPathComponent, monitor);
            }
        }
        catch (GatewayException ex) {
            ErrorUtil.showError(ex);
        }
    }

    public static String getNameFromPath(String path) {
        // Last segment of a path, keeping a folder's trailing slash: 'a/b/c.png' gives 'c.png';
        // 'a/b/' gives 'b/' because the search starts before the final slash; and 'c.png' gives
        // itself because lastIndexOf returns -1.
        int last = path.length() - 1;
        if (path.endsWith("/"))
            last--;

        int idx = path.lastIndexOf("/", last);
        return path.substring(idx + 1, path.length());
    }

    public static String getFolderFromPath(String path) {
        // Folder part of a path: a path ending in '/' comes back unchanged, 'a/b/c.png' gives
        // 'a/b/', and 'c.png', which has no slash, gives an empty string.
        int last = path.length() - 1;
        if (path.endsWith("/"))
            return path;

        int idx = path.lastIndexOf("/", last);
        return path.substring(0, idx + 1);
    }

    public void setFolder(String f) {
        // Null or empty selects the root, stored as null; the Up button is enabled only below the
        // root.
        if (f == null || f.length() == 0) {
            folder = null;
            upAction.setEnabled(false);
        }
        else if (f.endsWith("/")) {
            folder = f;
            upAction.setEnabled(true);
        }
        else {
            // Paths without a trailing slash are rejected, so an image path cannot become the
            // current folder.
            throw new IllegalArgumentException("Folder '" + f + "' does not appear to be a folder.");
        }

        if (!lightWeight) {
            addressField.setText(folder == null ? "" : folder);
        }
        // Reloads the panel, which also clears the selection and the actions that depend on it.
        thumbnails.setFolder(folder);
    }

    /**
     * Returns an empty string at the root, where the field holds null.
     */
    public String getFolder() {
        return folder != null ? folder : "";
    }

    private final ItemListener thumbnailSizeListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            // ButtonGroup also fires DESELECTED for the previously chosen button; only the newly
            // selected one resizes.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (e.getSource() == thumbSmall) {
                    thumbnails.setThumbnailSize(ImageThumbnail.SIZE_SMALL);
                }
                else if (e.getSource() == thumbMed) {
                    thumbnails.setThumbnailSize(ImageThumbnail.SIZE_MEDIUM);
                } 
                else if (e.getSource() == thumbLarge) {
                    thumbnails.setThumbnailSize(ImageThumbnail.SIZE_LARGE);
                }
            }
        }
    };

    /**
     * Selects by thumbnail name in the current folder; folder names need their trailing slash.
     */
    public void setSelected(String name) {
        thumbnails.setSelected(name);
    }

    /**
     * Reloads the same folder from the gateway; the selection is lost, so callers reselect
     * afterwards, as the upload code does.
     */
    public void refresh() {
        setFolder(folder);
    }

    /**
     * Holds one ImageThumbnail child per listing entry, with a ListSelectionModel whose indices
     * are the child component indices, so every index lookup goes through getComponent. It
     * implements Scrollable so rows wrap to the viewport width and scroll vertically.
     */
    private class ThumbnailPanel extends JPanel implements Scrollable {
        ListSelectionModel selectionModel = new DefaultListSelectionModel();
        ClickListener clickListener = new ClickListener();
        /**
         * Current cell size, given to new thumbnails and used as the scroll step.
         */
        Dimension thumbnailSize = ImageThumbnail.SIZE_SMALL;
        /**
         * One handler shared by all thumbnails; its sources list covers a single drag at a time.
         */
        ThumbnailTransferHandler transferHandler;

        ThumbnailPanel() {
            super(new VerticalScrollingFlowLayout(0, 7, 7));
            selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setBackground(Color.white);
            transferHandler = new ThumbnailTransferHandler();
        }

        /**
         * Resizes the existing children in place and revalidates, with no gateway reload.
         */
        void setThumbnailSize(Dimension d) {
            thumbnailSize = d;
            for (int i = 0; i < getComponentCount(); i++)
                getComponent(i).setPreferredSize(d);
            revalidate();
        }

        // Create a new Thumbnail
        private ImageThumbnail createThumbnail(String path, String name, boolean dir) {
            ImageThumbnail tn = new ImageThumbnail(path, name, dir);
            tn.addMouseListener(clickListener);
            // lightWeight thumbnails keep click handling but get no drag gesture and no transfer
            // handler.
            if (!lightWeight) {
                tn.addMouseMotionListener(clickListener);
                tn.setTransferHandler(transferHandler);
            }
            tn.setPreferredSize(thumbnailSize);
            return tn;
        }

        /**
         * Selection and the actions that depend on it are reset first, because changeSelection,
         * which normally updates them, is not called during a reload.
         */
        public void setFolder(String folder) {
            try {
                CommonUI.setWaitCursor(this);

                selectionModel.clearSelection();
                if (!lightWeight) {
                    deleteAction.setEnabled(false);
                    renameAction.setEnabled(false);
                    downloadAction.setEnabled(false);
                }
                copyPathAction.setEnabled(false);

                // Old children are removed before the gateway call, so a failed listing leaves the
                // panel empty.
                removeAll();
                try {
                    // Columns: 0 path, 1 type (null for folders), 2 description, 3 width, 4
                    // height, 5 size in bytes.
                    Dataset images = DTGatewayInterface.getInstance().getImageList(selectParent(), folder);

                    for (int i = 0; i < images.getRowCount(); i++) {
                        String path = (String) images.getValueAt(i, 0);
                        String type = (String) images.getValueAt(i, 1);
                        // The first pass adds folders in the gateway's order, so they come before
                        // every image.
                        if (type == null) {
                            String name = getNameFromPath(path);
                            ImageThumbnail tn = createThumbnail(path, name, true);
                            tn.setToolTipText("<HTML><BODY><B>" + name + "</B></BODY></HTML>");
                            add(tn);
                        }
                    }

                    // Sort images so they are added alphanumerically
                    List<ImageThumbnail> thumbnails = new ArrayList<>();
                    for (int i = 0; i < images.getRowCount(); i++) {
                        String path = (String) images.getValueAt(i, 0);
                        String type = (String) images.getValueAt(i, 1);

                        if (type != null) {
                            String desc = (String) images.getValueAt(i, 2);
                            Integer width = (Integer) images.getValueAt(i, 3);
                            Integer height = (Integer) images.getValueAt(i, 4);
                            Integer size = (Integer) images.getValueAt(i, 5);
                            String name = getNameFromPath(path);
                            ImageThumbnail tn = createThumbnail(path, name, false);
                            // Size is shown in whole kilobytes by integer division: 1500 bytes
                            // shows as '1k' and 800 bytes as '0k', giving for example '[32x32]
                            // (1k)'.
                            String propsText = "[" + width + "x" + height + "] (" + (size / 1024) + "k)";
                            // A null or empty description is left out of the tooltip.
                            if (desc == null || desc.equals("")) {
                                tn.setToolTipText("<HTML><BODY><B>" + name + "</B><P>" + propsText + "</P></BODY></HTML>");
                            }
                            else {
                                tn.setToolTipText("<HTML><BODY><B>" + name + "</B><P>" + desc + "</P><P>" + propsText + "</P></BODY></HTML>");
                            }
                            thumbnails.add(tn);
                        }
                    }

                    // Sort the images
                    //noinspection unchecked
                    thumbnails.sort(Comparators.alphaNumeric(Component::getName));
                    // Sorted images are appended after the folders, so component indices follow
                    // display order.
                    for (ImageThumbnail tn: thumbnails)
                        add(tn);

                    // revalidate and repaint are needed because the children changed while the
                    // panel may already be showing.
                    revalidate();
                    repaint();
                }
                catch (GatewayException ex) {
                    ErrorUtil.showError(ex);
                }
            }
            finally {
                CommonUI.setDefaultCursor(this);
            }
        }

        /**
         * Works like list clicks: extend without toggle selects from the anchor to index (Shift),
         * extend with toggle only moves the anchor, toggle alone flips index (Ctrl), and neither
         * selects index alone. Afterwards, unless the model is adjusting, each thumbnail's
         * highlight and the action states are synced to the model.
         */
        public void changeSelection(int index, boolean toggle, boolean extend) {

            // Read before the change so the toggle branch knows which way to flip.
            boolean selected = selectionModel.isSelectedIndex(index);
            if (extend) {
                if (toggle)
                    selectionModel.setAnchorSelectionIndex(index);
                else
                    selectionModel.setSelectionInterval(
                        selectionModel.getAnchorSelectionIndex(), index
                    );
            }
            else if (toggle) {
                if (selected)
                    selectionModel.removeSelectionInterval(index, index);
                else
                    selectionModel.addSelectionInterval(index, index);
            }
            else {
                selectionModel.setSelectionInterval(index, index);
            }

            // While a batch of changes is adjusting, the sync is left to the final call.
            if (!selectionModel.getValueIsAdjusting()) {
                for (int i = 0; i < getComponentCount(); i++) {
                    ((ImageThumbnail) getComponent(i)).setSelected(selectionModel.isSelectedIndex(i));
                }

                int numSelected = getSelectedThumbnails().length;
                if (!lightWeight) {
                    deleteAction.setEnabled(numSelected > 0);
                    // Rename and copy path need exactly one selection; delete and download accept
                    // any non-zero count.
                    renameAction.setEnabled(numSelected == 1);
                    downloadAction.setEnabled(numSelected > 0);
                }
                copyPathAction.setEnabled(numSelected == 1);
            }
        }

        public void setSelected(String name) {
            setSelected(name, false, false);
        }

        /**
         * Matches by component name and acts on the first match only; a name with no match changes
         * nothing.
         */
        private void setSelected(String name, boolean toggle, boolean extend) {
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i).getName().equals(name)) {
                    changeSelection(i, toggle, extend);
                    break;
                }
            }
        }

        /**
         * The first name replaces the selection and the rest are toggled in. The model is marked
         * adjusting so the sync runs once at the end: with three names the first call syncs, the
         * second is skipped, and the third runs after adjusting is cleared.
         */
        public void setSelected(List<String> names) {
            if (names.size() > 0)
                setSelected(names.get(0), false, false);
            if (names.size() > 1) {
                selectionModel.setValueIsAdjusting(true);
                for (int i = 1; i < names.size(); i++) {
                    if (i == names.size() - 1)
                        selectionModel.setValueIsAdjusting(false);
                    setSelected(names.get((i)), true, false);
                }
            }
        }

        public void scrollToSelected() {
            int selected = selectionModel.getMinSelectionIndex();
            if (selected != -1) {
                Component comp = getComponent(selected);
                // Forces layout first, since thumbnails added by a refresh may not have bounds yet
                // while revalidate is pending.
                doLayout();
                this.scrollRectToVisible(comp.getBounds());
            }
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        /**
         * Tracking the viewport width makes the thumbnails wrap into rows, so only vertical
         * scrolling occurs.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page is three thumbnail heights and a unit step is one.
            return thumbnailSize.height * 3;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return thumbnailSize.height;
        }

        public ListSelectionModel getSelectionModel() {
            return selectionModel;
        }

        /**
         * Scans from the lowest to the highest selected index and keeps only selected ones: with
         * {2,5} selected, the scan covers 2..5 and returns [2,5]; with nothing selected it returns
         * an empty array.
         */
        public int[] getSelectedThumbnails() {
            int iMin = selectionModel.getMinSelectionIndex();
            int iMax = selectionModel.getMaxSelectionIndex();
            if ((iMin == -1) || (iMax == -1)) {
                return new int[0];
            }

            // Collect the selected indices within the selection range
            int[] rvTmp = new int[1 + (iMax - iMin)];
            int n = 0;
            for (int i = iMin; i <= iMax; i++) {
                if (selectionModel.isSelectedIndex(i)) {
                    rvTmp[n++] = i;
                }
            }

            // Not every index in the range is necessarily selected,
            // so we need to trim the array.
            int[] rv = new int[n];
            System.arraycopy(rvTmp, 0, rv, 0, n);
            return rv;
        }

        public int getSelectedThumbnail() {
            // Lowest selected index, or -1 when nothing is selected.
            return selectionModel.getMinSelectionIndex();
        }

        /**
         * Handles double-click, selection on press or release, the popup trigger and drag start. A
         * simple click selects on press; with several thumbnails selected or Ctrl held, selection
         * waits for release, so pressing inside a multi-selection can start a drag without
         * collapsing it.
         */
        private class ClickListener extends MouseAdapter implements MouseMotionListener {
            /**
             * Press event, compared on release to tell a click from a drag.
             */
            MouseEvent lastME = null;
            /**
             * Origin of a possible drag; cleared after one drag attempt.
             */
            MouseEvent firstMouseEvent = null;
            /**
             * Popup trigger state is OR-ed over press and release because platforms report it on
             * different events.
             */
            boolean popup = false;

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    ImageThumbnail clicked = (ImageThumbnail) e.getSource();
                    // Old value null makes the event fire even for the same path twice, since
                    // equal non-null old and new values suppress it.
                    ThumbnailPanel.this.firePropertyChange("doubleClick", null, clicked.getPath());
                }
            }

            public void mousePressed(MouseEvent e) {
                popup = e.isPopupTrigger();
                lastME = e;
                firstMouseEvent = e;
                if (e.getClickCount() == 1 && getSelectedThumbnails().length <= 1 && !e.isControlDown())
                    handlePress(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup |= e.isPopupTrigger();
                if (popup) {
                    // The popup is shown without changing the selection.
                    thumbnailPopup.show(e.getComponent(), e.getX(), e.getY());
                }
                else if (lastME != null && (e.getX() != lastME.getX() || e.getY() != lastME.getY())) {
                    // The mouse moved between press and release, so this counts as a drag and the
                    // deferred selection is skipped.
                    return;
                }
                else if (e.getClickCount() == 1 && (getSelectedThumbnails().length > 1 || e.isControlDown())) {
                    handlePress(e);
                }
            }

            private void handlePress(MouseEvent e) {
                final ImageThumbnail clicked = (ImageThumbnail) e.getSource();
                // Focus goes to the thumbnail so the panel's Delete, Enter and Ctrl+A bindings
                // apply.
                clicked.requestFocusInWindow();

                // Finds the index by identity, because selection indices are component indices.
                int idx = -1;
                for (int i = 0; i < getComponentCount(); i++) {
                    if (getComponent(i) == clicked) {
                        idx = i;
                        break;
                    }
                }

                assert idx != -1 : "Unknown component clicked";
                // Ctrl toggles and Shift extends from the anchor.
                changeSelection(idx, e.isControlDown(), e.isShiftDown());
            }

            public void mouseMoved(MouseEvent e) {
            }

            public void mouseDragged(MouseEvent e) {
                if (firstMouseEvent == null)
                    return;

                e.consume();

                final int ctrlMask = InputEvent.CTRL_DOWN_MASK;
                // With Ctrl held the drag is a copy, otherwise a move; a move deletes the
                // originals in exportDone.
                int action = (e.getModifiersEx() & ctrlMask) == ctrlMask ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;

                int dx = Math.abs(e.getX() - firstMouseEvent.getX());
                int dy = Math.abs(e.getY() - firstMouseEvent.getY());
                // Starts only after the mouse moves more than 5 pixels on either axis, and only
                // from a selected thumbnail; firstMouseEvent is then cleared, so one press exports
                // at most once.
                if (dx > 5 || dy > 5) {
                    ImageThumbnail c = (ImageThumbnail) e.getSource();
                    if (c.isSelected()) {
                        TransferHandler handler = c.getTransferHandler();
                        // exportAsDrag uses the press event as the gesture origin; the handler
                        // packages every selected thumbnail, not just this one.
                        handler.exportAsDrag(c, firstMouseEvent, action);
                    }
                    firstMouseEvent = null;
                }
            }
        }

        /**
         * Moves and copies thumbnails onto folder thumbnails in the same panel. createTransferable
         * records the dragged thumbnails and sets shouldRemove, importData copies their paths into
         * the drop folder through the gateway, and exportDone deletes the originals for a move, so
         * a move is a copy followed by a delete.
         */
        private class ThumbnailTransferHandler extends TransferHandler {
            DataFlavor pathFlavor, imageFlavor = LocalObjectTransferable.flavorForClass(Image.class);
            /**
             * Whether exportDone may delete the sources; set when a drag starts.
             */
            boolean shouldRemove;
            /**
             * Thumbnails being dragged, kept so they cannot be drop targets; null when no drag is
             * active.
             */
            List<ImageThumbnail> sources;

            public ThumbnailTransferHandler() {
                super();
                try {
                    // A JVM-local flavor for String[], so the paths travel as an array object only
                    // within this application.
                    pathFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + String[].class.getName() + "\"");
                }
                catch(ClassNotFoundException ex) {
                }
            }

            public boolean importData(JComponent c, Transferable t) {
                if (canImport(c, t.getTransferDataFlavors())) {
                    ImageThumbnail drop = (ImageThumbnail) c;
                    if (sources != null && sources.contains(drop)) {
                        shouldRemove = false;
                        return true;
                    }

                    try {
                        String[] paths = (String[]) t.getTransferData(pathFlavor);
                        // Copies every dragged path into the target folder's path.
                        DTGatewayInterface.getInstance().copyImage(ImageBrowser.this.selectParent(), drop.getPath(), paths);
                        return true;
                    }
                    catch (Exception ex) {
                        ErrorUtil.showError(ex);
                        return false;
                    }
                }
                return false;
            }

            @Override
            protected void exportDone(JComponent c, Transferable data, int action) {
                // Deletes the originals only for a move that left shouldRemove set; doDelete also
                // refreshes the listing.
                if (shouldRemove && action == TransferHandler.MOVE) {
                    try {
                        String[] paths = (String[]) data.getTransferData(pathFlavor);
                        doDelete(paths);
                    }
                    catch (UnsupportedFlavorException | IOException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared so the next drag starts without sources.
                sources = null;
            }

            protected Transferable createTransferable(JComponent c) {
                int[] selected = getSelectedThumbnails();
                // Captured from the current selection when the drag begins.
                sources = new ArrayList<>(selected.length);
                for (int value : selected) {
                    sources.add((ImageThumbnail) getComponent(value));
                }
                shouldRemove = true;
                return new ThumbnailTransferable(sources);
            }

            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }

            public boolean canImport(JComponent c, DataFlavor[] flavors) {
                ImageThumbnail drop = (ImageThumbnail) c;
                // Accepts only folder thumbnails that are not part of the drag, and only when the
                // path flavor is offered.
                if (drop.getPath().endsWith("/") && (sources == null || !sources.contains(drop))) {
                    for (DataFlavor flavor : flavors) {
                        if (pathFlavor.equals(flavor)) return true;
                    }
                }
                return false;
            }

            /**
             * Carries the dragged paths; a single item is also offered as an Image.
             */
            class ThumbnailTransferable implements Transferable {
                private final String[] pathList;

                ThumbnailTransferable(List<ImageThumbnail> tns) {
                    // Paths are copied when the drag starts, so later selection changes do not
                    // alter the payload.
                    pathList = new String[tns.size()];
                    for (int i = 0; i < tns.size(); i++) {
                        pathList[i] = tns.get(i).getPath();
                    }
                }

                @Nonnull
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                    if (!isDataFlavorSupported(flavor)) {
                        throw new UnsupportedFlavorException(flavor);
                    }

                    if (imageFlavor.equals(flavor)) {
                        // The image flavor is supported only with one path, so index 0 is the
                        // dragged image.
                        return ImageLoader.getInstance().loadImage(pathList[0]);
                    }
                    else {
                        return pathList;
                    }
                }

                public DataFlavor[] getTransferDataFlavors() {
                    if (pathList.length == 1) {
                        return new DataFlavor[] { pathFlavor, imageFlavor };
                    }
                    else {
                        return new DataFlavor[]{ pathFlavor };
                    }
                }

                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return (pathFlavor.equals(flavor) || ((pathList.length == 1) && imageFlavor.equals(flavor)));
                }
            }
        }
    }

    /**
     * Takes files dragged from the operating system onto the scroll pane and uploads them into the
     * current folder.
     */
    private class FileDropListener implements DropTargetListener {
        Component parent;

        public FileDropListener(Component parent) {
            this.parent = parent;
        }

        public void dragEnter(DropTargetDragEvent dtde) {
            // Rejects drags that carry no file list; dropActionChanged repeats the check.
            if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                dtde.rejectDrag();
        }

        public void dragOver(DropTargetDragEvent dtde) {
        }

        public void dropActionChanged(DropTargetDragEvent dtde) {
            if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                dtde.rejectDrag();
        }

        public void dragExit(DropTargetEvent dte) {
        }

        public void drop(DropTargetDropEvent event) {

            if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Accepted as a copy since the local files are only read.
                event.acceptDrop(DnDConstants.ACTION_COPY);
            }
            else {
                event.rejectDrop();
                return;
            }

            Transferable t = event.getTransferable();
            try {
                CommonUI.setWaitCursor(ImageBrowser.this);

                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                // For more than one file, uploadFiles shows a modal dialog and returns only when
                // the upload ends, so dropComplete follows the whole upload.
                uploadFiles(files);
                event.dropComplete(true);
            }
            catch (UnsupportedFlavorException e) {
                ErrorUtil.showError("Unknown data flavor.");
                event.dropComplete(false);
            }
            catch (IOException e) {
                ErrorUtil.showError("IO Exception during drop.", e);
                event.dropComplete(false);
            }
            finally {
                CommonUI.setDefaultCursor(ImageBrowser.this);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The panel fires other bound properties too, so only its doubleClick is handled.
        if (evt.getSource() == thumbnails && evt.getPropertyName().equals("doubleClick")) {
            String newPath = (String) evt.getNewValue();
            pathChosen(newPath);
        }
    }

    private void pathChosen(String newPath) {
        // Folder paths end in '/' and are opened; any other path is an image and becomes the
        // selected path.
        if (newPath.endsWith("/")) {
            setFolder(newPath);
        }
        else {
            setSelectedPath(newPath);
        }
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
        // Old value null makes every call fire, even when the same image is chosen again.
        firePropertyChange("selectedPath", null, selectedPath);
    }
}
