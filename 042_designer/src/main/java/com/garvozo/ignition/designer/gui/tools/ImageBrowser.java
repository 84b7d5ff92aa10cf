/*
 * Swing panel for browsing a server-side tree of image folders through an ImageRpc proxy, with one
 * thumbnail per folder or image, and for navigating, selecting, uploading, downloading, renaming,
 * deleting and dragging them. The current folder is the shared navigation state: setFolder
 * validates it, updates the address field and has the inner ThumbnailPanel re-list it, and refresh
 * re-applies it after each change to the server. Long operations run as Task objects off the event
 * thread, and their completion handlers use EventQueue.invokeLater before they touch the UI.
 * Choosing an image rather than a folder is published as a "selectedPath" property change. The
 * lightWeight flag removes the upload, download, rename and delete tools, the address bar, the
 * file drop target and thumbnail dragging, but keeps navigation, folder creation and path copying.
 */
package com.garvozo.ignition.designer.gui.tools;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.EasyFileFilter;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.VerticalScrollingFlowLayout;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.images.ImageRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.ImageThumbnail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Callers pass a Dialog or a Frame owner, or both; at least one must be non-null, because the
 * upload and rename dialogs are parented through selectParent.
 */
public final class ImageBrowser extends JPanel implements PropertyChangeListener {

    private static final LoggerEx log = LoggerEx.newBuilder().build(ImageBrowser.class);

    /**
     * Owner windows for the dialogs this panel opens; selectParent prefers dParent and falls back
     * to fParent.
     */
    private final Dialog dParent;
    private final Frame fParent;

    /**
     * Current server folder, null at the root; setFolder keeps it either null or ending in '/', so
     * it holds 'icons/' and never 'icons'.
     */
    private String folder = null;

    /**
     * Last image path picked by double-click or Enter; setSelectedPath stores it and fires it as
     * the "selectedPath" property.
     */
    private String selectedPath = null;

    /**
     * Created in initComponents, so it is still null while the field initializers below run.
     */
    private ThumbnailPanel thumbnails;
    private JToggleButton thumbSmall;
    private JToggleButton thumbMed;
    private JToggleButton thumbLarge;
    private JTextField addressField;

    /**
     * Shown by ClickListener on a popup trigger over a thumbnail.
     */
    private JPopupMenu thumbnailPopup;

    /**
     * Each action is built once and shared by its toolbar button, popup item and key binding, so
     * the enable and disable calls in ThumbnailPanel.setFolder and changeSelection update every
     * place the action appears.
     */
    private final Action deleteAction = BaseAction.create(
        "ImageBrowser.Actions.Delete",
        VectorIcons.get("delete"),
        this::doDeleteSelected
    );

    private final Action refreshAction = BaseAction.create(
        "ImageBrowser.Actions.Refresh",
        VectorIcons.get("refresh"),
        this::refresh
    );

    private final Action upAction = BaseAction.create(
        "ImageBrowser.Actions.Up",
        VectorIcons.get("folder-parent"),
        this::goUpFolder
    );

    private final Action newFolderAction = BaseAction.create(
        "ImageBrowser.Actions.NewFolder",
        VectorIcons.get("folder-new"),
        this::createNewFolder
    );

    private final Action uploadAction = BaseAction.create(
        "ImageBrowser.Actions.Upload",
        VectorIcons.get("upload"),
        this::doUpload
    );

    /**
     * The lambda reads the selection when the action fires; reading thumbnails here directly would
     * fail, because field initializers run before the constructor creates the panel.
     */
    private final Action downloadAction = BaseAction.create(
        "ImageBrowser.Actions.Download",
        VectorIcons.get("save-as"),
        () -> doDownload(thumbnails.selectionModel.getSelectedIndices())
    );

    private final Action renameAction = BaseAction.create(
        "ImageBrowser.Actions.Rename",
        VectorIcons.get("edit"),
        () -> doRename(thumbnails.getSelectedThumbnail())
    );

    /**
     * Copies the bare server path of the single selected thumbnail, such as 'icons/x.png'.
     */
    private final Action copyPathAction = BaseAction.create(
        "ImageBrowser.Actions.CopyPath",
        VectorIcons.get("copy"),
        () -> copyPath("")
    );

    /**
     * Copies the same path with the prefix added, so 'icons/x.png' becomes
     * '/system/images/icons/x.png'.
     */
    private final Action copyMountedPathAction = BaseAction.create(
        "ImageBrowser.Actions.CopyMountedPath",
        VectorIcons.get("copy-path"),
        () -> copyPath("/system/images/")
    );

    private final boolean lightWeight;

    /**
     * Proxy for every folder and image operation; transient so that serializing the panel skips
     * it.
     */
    private final transient ImageRpc imageRpc;

    /**
     * Built lazily by getChooser and then reused, so the chosen filter and the directory last
     * browsed carry over from one upload to the next.
     */
    private JFileChooser chooser;

    /**
     * Reacts only to SELECTED events; the ButtonGroup also fires DESELECTED for the button being
     * switched off, and ignoring that applies each size change once.
     */
    private final ItemListener thumbnailSizeListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (e.getSource() == thumbSmall) {
                    thumbnails.setThumbnailSize(ImageThumbnail.SIZE_SMALL);
                } else if (e.getSource() == thumbMed) {
                    thumbnails.setThumbnailSize(ImageThumbnail.SIZE_MEDIUM);
                } else if (e.getSource() == thumbLarge) {
                    thumbnails.setThumbnailSize(ImageThumbnail.SIZE_LARGE);
                }
            }
        }
    };


    /**
     * Order matters: initComponents creates thumbnails and the address field before initEvents
     * binds keys to thumbnails, and setFolder(null) then lists the root and disables the up
     * action.
     */
    public ImageBrowser(Dialog dParent, Frame fParent, boolean lightWeight) {
        this.dParent = dParent;
        this.fParent = fParent;
        this.lightWeight = lightWeight;

        imageRpc = GatewayConnection.getRpcInterface(
            ProtoRpcSerializer.DEFAULT_INSTANCE,
            "ignition",
            ImageRpc.class,
            120000
        );

        // Must run before setFolder, which writes to addressField and calls thumbnails.setFolder.
        initComponents();
        initEvents();

        setFolder(null);
    }

    /**
     * Builds the full browser, with editing tools, drag support and file drops.
     */
    public ImageBrowser(Dialog dParent, Frame fParent) {
        this(dParent, fParent, false);
    }

    /**
     * The bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire while focus is on the
     * panel or on any thumbnail inside it; handlePress moves focus to the clicked thumbnail for
     * this reason.
     */
    private void initEvents() {
        if (!lightWeight) {
            // Delete is bound only in full mode, in line with the delete button and popup item,
            // which lightweight mode leaves out.
            thumbnails.registerKeyboardAction(
                e -> doDeleteSelected(),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
            );
        }

        // Enter behaves like a double-click only when exactly one thumbnail is selected: a folder
        // path opens that folder, and an image path becomes the selected path.
        thumbnails.registerKeyboardAction(
            e -> {
                int[] selected = thumbnails.selectionModel.getSelectedIndices();
                if (selected.length == 1) {
                    String path = ((ImageThumbnail) thumbnails.getComponent(selected[0])).getPath();
                    pathChosen(path);
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );

        // Select-all selects index 0 and then extends from that anchor to the last index; with
        // five thumbnails the model ends up holding the interval 0..4. The key is A with the
        // platform menu modifier (Ctrl or Cmd).
        thumbnails.registerKeyboardAction(
            e -> {
                int numComponents = thumbnails.getComponentCount();
                if (numComponents > 0) {
                    thumbnails.changeSelection(0, false, false);
                    thumbnails.changeSelection(thumbnails.getComponentCount() - 1, false, true);
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
    }

    /**
     * Also creates the three size toggles, so it must run before anything reads thumbSmall,
     * thumbMed or thumbLarge.
     */
    private DefaultToolBar createToolBar() {
        DefaultToolBar tbar = new DefaultToolBar(SwingConstants.HORIZONTAL);

        JButton upButton = new JideToolbarButton(upAction);
        // The up button accepts thumbnail drops. getDropTarget maps any component other than a
        // thumbnail or the panel to the parent of the current folder, so dropping here copies the
        // dragged items one level up.
        upButton.setTransferHandler(new ThumbnailTransferHandler());
        tbar.add(upButton);

        tbar.add(new JideToolbarButton(refreshAction));
        tbar.addSeparator();

        // The three toggles show the same icon at three scales, as a visual hint of thumbnail
        // size.
        thumbSmall = new JToggleButton(VectorIcons.get("image").scaleToSize(12));
        thumbMed = new JToggleButton(VectorIcons.get("image"));
        thumbLarge = new JToggleButton(VectorIcons.get("image").scaleToSize(20));

        Insets margin = new Insets(0, 2, 0, 2);
        thumbSmall.setMargin(margin);
        thumbMed.setMargin(margin);
        thumbLarge.setMargin(margin);

        // Small is preselected to match ThumbnailPanel's initial SIZE_SMALL; it is set before the
        // listeners are attached, so no resize event fires.
        thumbSmall.setSelected(true);

        ButtonGroup bg = new ButtonGroup();
        bg.add(thumbSmall);
        bg.add(thumbMed);
        bg.add(thumbLarge);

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

        // Lightweight mode keeps only folder creation among the editing tools.
        if (!lightWeight) {
            tbar.add(new JideToolbarButton(uploadAction));
            tbar.add(new JideToolbarButton(downloadAction));
            tbar.add(new JideToolbarButton(renameAction));
            tbar.add(new JideToolbarButton(newFolderAction));
            tbar.add(new JideToolbarButton(deleteAction));
        } else {
            tbar.add(new JideToolbarButton(newFolderAction));
        }

        tbar.setRollover(true);
        tbar.setFloatable(false);
        return tbar;
    }

    /**
     * Both copy-path items are always present; rename and delete are added only in full mode.
     */
    private JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(new JMenuItem(copyPathAction));
        popupMenu.add(new JMenuItem(copyMountedPathAction));

        if (!lightWeight) {
            popupMenu.add(new JMenuItem(renameAction));
            popupMenu.add(new JMenuItem(deleteAction));
        }
        return popupMenu;
    }

    /**
     * The panel fires "doubleClick" property changes, which this browser handles in
     * propertyChange.
     */
    private ThumbnailPanel createThumbnailPanel() {
        ThumbnailPanel panel = new ThumbnailPanel();
        panel.addPropertyChangeListener(this);
        return panel;
    }

    private JComponent createAddressBox() {
        Box addressBox = Box.createHorizontalBox();
        JLabel addressLabel = new JLabel("Current Folder");
        // Read-only; setFolder writes the current folder into it, and it is left empty at the
        // root.
        addressField = new JTextField("", 40);
        addressField.setEditable(false);

        addressBox.add(Box.createHorizontalStrut(5));
        addressBox.add(addressLabel);
        addressBox.add(Box.createHorizontalStrut(5));
        addressBox.add(addressField);
        addressBox.add(Box.createHorizontalStrut(5));
        return addressBox;
    }

    /**
     * The toolbar is built first because it creates the size toggles; the popup must exist before
     * any ClickListener shows it.
     */
    private void initComponents() {
        DefaultToolBar tbar = createToolBar();
        thumbnailPopup = createPopupMenu();

        thumbnails = createThumbnailPanel();
        JScrollPane scroller = new JScrollPane(thumbnails);

        if (!lightWeight) {
            scroller.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            // The drop target sits on the scroll pane, so OS file drops anywhere in the viewport
            // reach FileDropListener and are uploaded into the current folder. The DropTarget
            // constructor attaches itself to the component, so no reference needs to be kept.
            new DropTarget(scroller, DnDConstants.ACTION_COPY_OR_MOVE, new FileDropListener(this));
        } else {
            // No top edge in the matte border, so the scroll pane joins the toolbar above it.
            scroller.setBorder(
                BorderFactory.createMatteBorder(0, 1, 1, 1, IgnitionLookAndFeel.Colors.Base500)
            );
        }

        setLayout(new BorderLayout());

        JPanel sub = new JPanel(new BorderLayout());

        if (!lightWeight) {
            sub.add(createAddressBox(), BorderLayout.NORTH);
        }

        sub.add(scroller, BorderLayout.CENTER);

        add(tbar, BorderLayout.NORTH);
        add(sub, BorderLayout.CENTER);

        if (!lightWeight) {
            JLabel tipLabel = new JLabel(
                "Tip: You can drag images and folders into this window for easy uploading.",
                VectorIcons.get("lightbulb"),
                SwingConstants.RIGHT
            );
            tipLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(tipLabel, BorderLayout.SOUTH);
        }
    }

    /**
     * Throws Error rather than an exception when both owners are null, so a browser built without
     * an owner fails at its first upload or rename dialog.
     */
    private Component selectParent() {
        if (dParent != null) {
            return dParent;
        }

        if (fParent != null) {
            return fParent;
        }

        throw new Error("ThumbnailPanel has no parent.");
    }

    /**
     * Uses the lowest selected index, which is -1 when nothing is selected; the copy actions are
     * enabled only while exactly one thumbnail is selected. The StringSelection acts as its own
     * clipboard owner.
     */
    private void copyPath(String preamble) {
        int selected = thumbnails.getSelectedThumbnail();

        if (selected != -1) {
            ImageThumbnail thumbnail = (ImageThumbnail) thumbnails.getComponent(selected);
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

            StringSelection data = new StringSelection(preamble + thumbnail.getPath());
            cb.setContents(data, data);
        }
    }


    /**
     * The shared chooser allows several files and directories at once; uploadFiles walks any
     * directories recursively.
     */
    private void doUpload() {
        JFileChooser chooser = getChooser();

        int retVal = chooser.showOpenDialog(selectParent());
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            uploadFiles(Arrays.asList(files));
        }
    }

    /**
     * Cancel gives null and is ignored, as is an empty name. Trailing slashes are stripped, so
     * 'logos//' becomes 'logos'. The folder is created under the current folder in a background
     * task, and the completion handler runs on the event thread and refreshes even after a
     * failure.
     */
    private void createNewFolder() {
        String newName = ErrorUtil.showInput(this, "New Folder Name:", "NewFolder");
        if (newName != null && !newName.isEmpty()) {
            String name = StringUtils.stripEnd(newName, "/");

            Task.create(
                i18n("tasks.CreateImageFolder.Title"),
                i18n("tasks.CreateImageFolder.Message"),
                (FragileRunnable<Exception>) () -> imageRpc.createImageFolder(name, getFolder())
            ).runAsync(10).whenCompleteAsync(
                (result, ex) -> {
                    if (ex != null) {
                        ErrorUtil.showError("Error creating folder '" + name + "'.", ex);
                    }
                    refresh();
                },
                EventQueue::invokeLater
            );
        }
    }

    /**
     * Looks for the slash before the trailing one. For 'a/b/' (length 4), lastIndexOf('/', 2)
     * finds index 1, which gives 'a/'; for 'a/', lastIndexOf('/', 0) is -1, which returns to the
     * root (null). Nothing happens when already at the root.
     */
    private void goUpFolder() {
        if (folder != null) {
            int idx = folder.lastIndexOf("/", folder.length() - 2);

            if (idx == -1) {
                setFolder(null);
            } else {
                setFolder(folder.substring(0, idx + 1));
            }
        }
    }

    /**
     * The argument is the lowest selected index, -1 when none. A trailing slash on the thumbnail
     * name marks a folder, which chooses the folder renamer over the image renamer.
     */
    private void doRename(int selected) {
        if (selected != -1) {
            ImageThumbnail thumbnail = (ImageThumbnail) thumbnails.getComponent(selected);
            String oldName = thumbnail.getName();

            AbstractRenamer renamer;
            if (oldName.endsWith("/")) {
                renamer = new ImageFolderRenamer(thumbnail);
            } else {
                renamer = new ImageRenamer(thumbnail);
            }

            renamer.rename();
        }
    }

    /**
     * Takes the indices selected when the action fired. Entries whose names end in '/' are
     * downloaded as whole folder trees, and the others as single files, both resolved against the
     * current folder. Progress counts top-level entries only, so a folder holding many images
     * advances it by one step.
     */
    private void doDownload(int[] images) {
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, null);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle("Choose destination folder");

        int response = chooser.showSaveDialog(ImageBrowser.this);
        if (response == JFileChooser.APPROVE_OPTION) {
            File destDir = chooser.getSelectedFile();
            // A name typed into the chooser need not exist, so this is checked before any task
            // starts.
            if (!destDir.isDirectory()) {
                ErrorUtil.showError("Folder '" + destDir.getPath() + "' does not exist.");
                return;
            }

            Task.create(
                i18n("tasks.DownloadImages.Title"),
                pl -> {
                    pl.setNote(i18n("tasks.DownloadImages.Message"));
                    // The last step reports images.length - 1; the task completing signals the
                    // final entry.
                    pl.setProgressMax(images.length);
                    for (int i = 0; i < images.length; i++) {
                        int idx = images[i];
                        pl.setProgress(i);
                        String name = thumbnails.getComponent(idx).getName();
                        if (name.endsWith("/")) {
                            doDownloadFolder(destDir.toPath(), getFolder(), name);
                        } else {
                            doDownloadImage(destDir.toPath(), getFolder(), name);
                        }
                    }
                    return null;
                }
            ).runAsync(10).whenComplete(
                (result, ex) -> {
                    if (ex != null) {
                        ErrorUtil.showError("Error downloading images.", ex);
                    }
                }
            );
        }
    }

    // Name must end with a '/'
    private void doDownloadFolder(
        Path dir,
        String path,
        String name
    ) throws IOException {
        // The assertions run only with assertions enabled; they state that this recursion expects
        // a folder name and must stay off the event thread, because listImages blocks.
        assert name.endsWith("/");
        assert !EventQueue.isDispatchThread();

        // Drops the trailing slash to get the local directory name: under dir D, name 'icons/'
        // gives D/icons. An existing directory is reused, and a failed mkdir throws, which ends
        // the whole download task.
        Path fullPath = dir.resolve(name.substring(0, name.length() - 1));
        if (!Files.isDirectory(fullPath)) {
            if (!fullPath.toFile().mkdir()) {
                throw new IOException("Unable to create directory '" + fullPath + "'");
            }
        }

        // Server path of this folder: path 'a/' plus name 'icons/' gives 'a/icons/'. listImages
        // returns its direct children; a null type marks a subfolder. For a child path
        // 'a/icons/sub/', getNameFromPath gives 'sub/', keeping the trailing slash this method
        // requires.
        String nextPath = path + name;
        List<ImageRpc.ImageData> images = imageRpc.listImages(nextPath);
        for (ImageRpc.ImageData imageData : images) {
            String childPath = imageData.path();
            String childName = getNameFromPath(childPath);
            ImageFormat type = imageData.type();

            if (type == null) {
                doDownloadFolder(fullPath, nextPath, childName);
            } else {
                doDownloadImage(fullPath, nextPath, childName);
            }
        }
    }

    /**
     * Loads bytes through the shared ImageLoader by full server path and skips null or empty
     * results without a message. Files.write replaces any existing local file of the same name. A
     * write error is shown for that file, and the caller goes on with the next entry.
     */
    private void doDownloadImage(Path dir, String path, String name) {
        assert !EventQueue.isDispatchThread();
        byte[] bytes = ImageLoader.getInstance().loadBytes(path + name);
        if (bytes != null && bytes.length > 0) {
            try {
                Files.write(dir.resolve(name), bytes);
            } catch (IOException e) {
                ErrorUtil.showError("Error saving file.", e);
            }
        }
    }

    /**
     * Builds a confirmation message for a single item that names it and says whether it is a
     * folder, or a count for several. On confirmation each name is joined to the current folder:
     * with folder 'a/' and names 'x.png' and 'icons/', the paths are 'a/x.png' and 'a/icons/'.
     */
    private void doDeleteSelected() {
        int[] selected = thumbnails.selectionModel.getSelectedIndices();
        if (selected.length > 0) {
            String message;

            if (selected.length == 1) {
                String name = thumbnails.getComponent(selected[0]).getName();
                message = "Are you sure you want to delete " + (name.endsWith("/") ? "folder '" + name + "' and all of its contents?" : "image '" + name + "'?") + " All projects will be affected.";
            } else {
                message = "Are you sure you want to delete the " + selected.length + " selected images/folders? All projects will be affected.";
            }

            // Anything other than Boolean.TRUE, including null from a closed dialog, counts as a
            // refusal.
            if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this, message, "Confirm Delete"))) {
                String[] toDelete = new String[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    String name = thumbnails.getComponent(selected[i]).getName();
                    toDelete[i] = getFolder() + name;
                }

                doDelete(toDelete);
            }
        }
    }

    /**
     * Called both from the delete flow and from a completed drag move. The image cache is cleared
     * even after a failure so no removed image is drawn from memory, and then the folder is
     * re-listed on the event thread.
     */
    private void doDelete(String... paths) {
        Task.create(
            i18n("tasks.RemoveImages.Title"),
            i18n("tasks.RemoveImages.Message"),
            (FragileRunnable<Exception>) () -> imageRpc.removeImages(Arrays.asList(paths))
        ).runAsync(10).whenCompleteAsync(
            (result, ex) -> {
                if (ex != null) {
                    ErrorUtil.showError("Error deleting images.", ex);
                }
                ImageLoader.getInstance().clearCache();
                refresh();
            },
            EventQueue::invokeLater
        );
    }

    /**
     * The chooser comes with a combined image filter for the five extensions. The filter at index
     * 1 of the list it starts with is kept and re-selected after the four per-format filters are
     * added, because JFileChooser.addChoosableFileFilter also makes each added filter the active
     * one, which would otherwise leave SVG active.
     */
    private JFileChooser getChooser() {
        if (chooser == null) {
            chooser = ClientFileUtilities.getChooser(
                JFileChooser.OPEN_DIALOG,
                i18n("FileFilter.AllImages"),
                "png",
                "jpg",
                "jpeg",
                "gif",
                "svg"
            );

            EasyFileFilter allFilter = (EasyFileFilter) chooser.getChoosableFileFilters()[1];
            EasyFileFilter pngFilter = new EasyFileFilter(
                "png",
                i18n("FileFilter.PNG")
            );
            EasyFileFilter jpegFilter = new EasyFileFilter(
                new String[] {"jpg", "jpeg"},
                i18n("FileFilter.JPEG")
            );
            EasyFileFilter gifFilter = new EasyFileFilter(
                new String[] {"gif"},
                i18n("FileFilter.GIF")
            );
            EasyFileFilter svgFilter = new EasyFileFilter(
                new String[] {"svg"},
                i18n("FileFilter.SVG")
            );

            chooser.addChoosableFileFilter(pngFilter);
            chooser.addChoosableFileFilter(jpegFilter);
            chooser.addChoosableFileFilter(gifFilter);
            chooser.addChoosableFileFilter(svgFilter);

            chooser.setFileFilter(allFilter);
            // Files and directories, with multi-select, so a whole folder can be picked and
            // uploaded recursively.
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
        }

        return chooser;
    }

    /**
     * Each top-level entry advances progress by one step. Plain files go straight into the current
     * folder; directories go through uploadRecursively, which rebuilds their structure. A failure
     * on one file is logged and the rest continue, and cancellation is checked between entries.
     * The returned top-level names are used on the event thread, after the refresh, to select and
     * scroll to the new items.
     */
    private void uploadFiles(final List<File> files) {
        Task.create(
            i18n("ImageBrowser.UploadProgress.Title"),
            pl -> {
                pl.setNote(i18n("ImageBrowser.UploadProgress.Uploading", ""));
                pl.setIndeterminate(false);
                pl.setProgressMax(files.size());

                ArrayList<String> topLevelUploads = new ArrayList<>();
                for (int i = 0; i < files.size() && !pl.isCanceled(); i++) {
                    File file = files.get(i);
                    pl.setProgress(i);
                    topLevelUploads.add(file.getName());
                    Path basePath = file.toPath();
                    // A plain file with an unknown extension makes uploadFile throw, so it is
                    // logged here and skipped.
                    if (file.isFile()) {
                        pl.setNote(i18n("ImageBrowser.UploadProgress.Uploading", file.getName()));
                        try {
                            uploadFile(basePath, getFolder());
                        } catch (Exception e) {
                            log.errorf("Failed to upload '%s'", file, e);
                        }
                    } else {
                        uploadRecursively(basePath, pl);
                    }
                }

                // Cleared after all uploads so replaced images are reloaded, not shown from the
                // cache.
                ImageLoader.getInstance().clearCache();
                return topLevelUploads;
            }
        ).runAsync(120).whenCompleteAsync(
            (topLevelUploads, ex) -> {
                if (ex != null) {
                    ErrorUtil.showError("Error uploading images.", ex);
                }
                refresh();
                thumbnails.setSelected(topLevelUploads);
                thumbnails.scrollToSelected();
            },
            EventQueue::invokeLater
        );
    }

    /**
     * Files.find with isImageFile yields basePath, every subdirectory and every file with a known
     * image extension, in pre-order, so each directory comes before its contents and its server
     * folder is created first. The whole list is collected before any upload starts. Each entry's
     * server parent is the current folder plus the segments between basePath's parent and the
     * entry's parent.
     */
    private void uploadRecursively(Path basePath, TaskProgressListener listener) throws Exception {
        Path parent = basePath.getParent();
        try (Stream<Path> pathStream = Files.find(basePath, Integer.MAX_VALUE, this::isImageFile)) {
            List<Path> pathList = pathStream.toList();
            for (Path pathPart : pathList) {
                if (listener.isCanceled()) {
                    return;
                }

                // Worked example: current folder 'a/', basePath /home/u/pics, entry
                // /home/u/pics/icons/x.png. Relative to /home/u this is pics/icons/x.png, whose
                // parent pics/icons makes the target 'a/pics/icons'. The prefix takes no delimiter
                // before the first segment, and the result has no trailing slash.
                StringJoiner nextPart = new StringJoiner("/", getFolder(), "");
                Path relativePath = parent.relativize(pathPart).getParent();
                if (relativePath != null) {
                    for (Path part : relativePath) {
                        nextPart.add(part.getFileName().toString());
                    }
                }

                // basePath itself gets no createImageFolder call here; for the directory
                // /home/u/pics/icons the call is createImageFolder('icons', 'a/pics').
                if (Files.isDirectory(pathPart) && !pathPart.equals(basePath)) {
                    imageRpc.createImageFolder(pathPart.getFileName().toString(), nextPart.toString());
                } else if (Files.isRegularFile(pathPart)) {
                    listener.setNote(i18n("ImageBrowser.UploadProgress.Uploading", pathPart.getFileName()));
                    try {
                        uploadFile(pathPart, nextPart.toString());
                    } catch (Exception e) {
                        log.errorf("Failed to upload '%s'", pathPart, e);
                    }
                }
            }
        }
    }

    /**
     * Directories always pass, so the walk reaches and recreates every subfolder. Lowercasing with
     * Locale.ROOT lets 'PHOTO.PNG' match the png format whatever the default locale is.
     */
    private boolean isImageFile(Path path, BasicFileAttributes attrs) {
        String extension = FilenameUtils.getExtension(path.getFileName().toString())
            .toLowerCase(Locale.ROOT);
        return Files.isDirectory(path) || ImageFormat.forExtension(extension).isPresent();
    }

    /**
     * The format comes from the extension, and an unknown one throws IllegalStateException, which
     * the callers log. The whole file is read into memory and decoded with ImageIO only to measure
     * width and height.
     */
    private void uploadFile(Path path, String parent) throws Exception {
        assert !EventQueue.isDispatchThread();

        String fileName = path.getFileName().toString();
        String ext = FilenameUtils.getExtension(fileName);
        ImageFormat type = ImageFormat.forExtension(ext)
            .orElseThrow(() -> new IllegalStateException("Unknown image format: " + ext));
        byte[] bytes = Files.readAllBytes(path);

        Dimension imageSize = null;
        ImageInputStream fs = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        BufferedImage image = ImageIO.read(fs);
        // ImageIO.read closes the stream itself when it returns an image but not when it returns
        // null, so only the null branch closes it. An image ImageIO cannot decode, such as SVG
        // when no SVG reader is registered, is sent with size 0x0.
        if (image != null) {
            imageSize = new Dimension(image.getWidth(), image.getHeight());
        } else {
            fs.close();
        }

        int width = imageSize != null ? imageSize.width : 0;
        int height = imageSize != null ? imageSize.height : 0;

        // The description goes up as an empty string; the byte count is passed along with the
        // bytes.
        imageRpc.uploadImage(fileName, "", type, parent, width, height, bytes.length, bytes);
    }

    /**
     * Returns the last path segment and keeps the trailing slash for folders: 'a/b/icons/' gives
     * 'icons/', 'a/x.png' gives 'x.png', and 'x.png' (no slash, index -1) gives 'x.png'.
     */
    public static String getNameFromPath(String path) {
        int last = path.length() - 1;
        if (path.endsWith("/")) {
            last--;
        }

        int idx = path.lastIndexOf("/", last);
        return path.substring(idx + 1);
    }

    /**
     * A folder path comes back unchanged; for a file path the part up to and including the last
     * slash is returned: 'a/b/x.png' gives 'a/b/', and 'x.png' gives ''.
     */
    public static String getFolderFromPath(String path) {
        int last = path.length() - 1;
        if (path.endsWith("/")) {
            return path;
        }

        int idx = path.lastIndexOf("/", last);
        return path.substring(0, idx + 1);
    }


    // The folder DB path always ends in a "/", or is null.
    public void setFolder(String f) {
        // Null and '' both mean the root and are stored as null, and the up action is enabled only
        // below the root. A non-empty path without a trailing slash, such as 'icons', throws
        // before the UI changes.
        if (f == null || f.isEmpty()) {
            folder = null;
            upAction.setEnabled(false);
        } else if (f.endsWith("/")) {
            folder = f;
            upAction.setEnabled(true);
        } else {
            throw new IllegalArgumentException("Folder '" + f + "' does not appear to be a folder.");
        }

        if (!lightWeight) {
            addressField.setText(getFolder());
        }

        // Passes null at the root; the panel re-lists the folder and clears any selection.
        thumbnails.setFolder(folder);
    }

    // Returns either "", or a nonempty string ending in a "/"
    public @NonNull String getFolder() {
        // Callers join this with child names, so the root yields 'x.png' instead of 'nullx.png'.
        return Objects.toString(folder, "");
    }

    /**
     * Matches the exact thumbnail name, so a folder must be given with its trailing slash, as in
     * 'icons/'.
     */
    public void setSelected(String name) {
        thumbnails.setSelected(name);
    }

    /**
     * Re-lists the current folder. ThumbnailPanel.setFolder waits for the listing and rebuilds
     * Swing components, so the callers in this class run it on the event thread, posting with
     * invokeLater from background work.
     */
    public void refresh() {
        setFolder(folder);
    }

    // Listens for the "doubleClick" property change fired by the thumbnail panel.
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == thumbnails) {
            if (evt.getPropertyName().equals("doubleClick")) {
                String newPath = (String) evt.getNewValue();
                pathChosen(newPath);
            }
        }
    }

    /**
     * The trailing slash separates folders from images: 'a/icons/' opens that folder, and
     * 'a/x.png' becomes the selected path.
     */
    private void pathChosen(String newPath) {
        if (newPath.endsWith("/")) {
            setFolder(newPath);
        } else {
            setSelectedPath(newPath);
        }
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
        // With null as the old value, the event fires even when the same image is chosen twice,
        // because PropertyChangeSupport skips only events whose old and new values are both
        // non-null and equal.
        firePropertyChange("selectedPath", null, selectedPath);
    }

    /**
     * Shared rename flow for one thumbnail: rename() prompts, validates, then runs a task that
     * calls the subclass's renameInternal and removes the original path. nameKey and descKey
     * select the task's title and message, and the message is formatted with the old path.
     */
    private abstract class AbstractRenamer {
        private final ImageThumbnail thumbnail;
        private final String nameKey;
        private final String descKey;

        private AbstractRenamer(ImageThumbnail thumbnail, String nameKey, String descKey) {
            this.thumbnail = thumbnail;
            this.nameKey = nameKey;
            this.descKey = descKey;
        }

        abstract void renameInternal(String path, String newName) throws Exception;

        String getNoun() {
            return "image";
        }

        private void rename() {
            // Strips the trailing slash from folder names so the prompt shows 'icons' instead of
            // 'icons/'.
            String oldName = thumbnail.getName().replace("/", "");
            String newName = (String) JOptionPane.showInputDialog(
                ImageBrowser.this.selectParent(),
                "New name:", "Rename",
                JOptionPane.QUESTION_MESSAGE, null, null, oldName
            );

            // Cancel and an empty name do nothing. For a folder the thumbnail name keeps its
            // slash, so an unchanged folder name passes here and is then caught by the collision
            // check below.
            if (newName == null || newName.isEmpty() || newName.equals(thumbnail.getName())) {
                return;
            }

            // Compares against every name in the current folder with trailing slashes removed, so
            // 'icons' collides with both a folder 'icons/' and an image named 'icons'. The
            // comparison is case-sensitive.
            boolean collision = Arrays.stream(thumbnails.getComponents())
                .filter(ImageThumbnail.class::isInstance)
                .map(ImageThumbnail.class::cast)
                .map(Component::getName)
                .map(name -> StringUtils.removeEnd(name, "/"))
                .anyMatch(newName::equals);

            if (collision) {
                ErrorUtil.showError(String.format("Cannot rename %s: image or folder with name %s already exists", getNoun(), newName));
            } else if (newName.contains("/")) {
                ErrorUtil.showError(String.format("A %s name cannot contain a forward slash.", getNoun()));
            } else {
                String path = thumbnail.getPath();

                // If renameInternal throws, the original is not removed and the error is shown; on
                // success the original path is removed and the cache cleared so the old image is
                // no longer drawn.
                Task.create(
                    i18n(nameKey),
                    i18n(descKey, path),
                    (FragileRunnable<Exception>) () -> {
                        renameInternal(path, newName);

                        imageRpc.removeImages(List.of(path));
                        ImageLoader.getInstance().clearCache();
                    }
                ).runAsync(10).whenCompleteAsync(
                    (result, ex) -> {
                        if (ex != null) {
                            ErrorUtil.showError(String.format("Unable to rename %s.", getNoun()), ex);
                        }

                        refresh();
                    }, EventQueue::invokeLater
                );
            }
        }
    }

    /**
     * Renames by copying the image to its new name in the same folder, with the removal in
     * rename() completing the move. For path 'a/x.png' and name 'y.png', the parent is 'a/' and
     * the copy destination is 'a/y.png'.
     */
    private class ImageRenamer extends AbstractRenamer {
        private ImageRenamer(ImageThumbnail thumbnail) {
            super(thumbnail, "tasks.CopyImages.Title", "tasks.CopyImages.Message");
        }

        @Override
        void renameInternal(String path, String newName) throws Exception {
            String parent = path.substring(0, path.length() - getNameFromPath(path).length());
            String newPath = parent + newName;

            imageRpc.copyImage(newPath, List.of(path));
        }
    }

    /**
     * For path 'a/icons/' and name 'logos', getNameFromPath gives 'icons/', so the parent is 'a/'
     * and the new folder path is 'a/logos/'.
     */
    private class ImageFolderRenamer extends AbstractRenamer {
        private ImageFolderRenamer(ImageThumbnail thumbnail) {
            super(thumbnail, "tasks.RenameImageFolder.Title", "tasks.RenameImageFolder.Message");
        }

        @Override
        void renameInternal(String path, String newName) throws Exception {
            String parent = path.substring(0, path.length() - getNameFromPath(path).length());
            String newPath = parent + newName + "/";

            imageRpc.renameImageFolder(path, newPath);
        }

        @Override
        String getNoun() {
            // Gives 'image folder', which fills the error messages in rename().
            return String.format("%s folder", super.getNoun());
        }
    }


    //This is the panel that contains all the little thumbnail 'burgers'
    private class ThumbnailPanel extends JPanel implements Scrollable {

        /**
         * Selection indices follow child component order, folders first and then sorted images;
         * every setFolder rebuilds the children and clears the selection, so indices never outlive
         * a listing.
         */
        ListSelectionModel selectionModel;
        ClickListener clickListener;
        /**
         * Applied to new thumbnails and used as the scroll unit; changed by setThumbnailSize.
         */
        Dimension thumbnailSize;
        /**
         * One handler serves the panel and all its thumbnails, so the drag state it records,
         * sources and shouldRemove, is visible wherever an in-panel drag ends.
         */
        ThumbnailTransferHandler transferHandler;

        ThumbnailPanel() {
            // Tracking the viewport width (see getScrollableTracksViewportWidth) keeps the panel
            // as wide as the scroll pane, so thumbnails wrap into rows and scrolling is vertical.
            super(new VerticalScrollingFlowLayout(FlowLayout.LEFT, 7, 7));
            selectionModel = new DefaultListSelectionModel();
            selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            clickListener = new ClickListener();
            thumbnailSize = ImageThumbnail.SIZE_SMALL;

            setBackground(Color.white);
            transferHandler = new ThumbnailTransferHandler();
            setTransferHandler(transferHandler);
        }


        /**
         * Resizes the existing thumbnails and revalidates so the layout re-wraps them at the new
         * size.
         */
        void setThumbnailSize(Dimension d) {
            thumbnailSize = d;
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setPreferredSize(d);
            }
            revalidate();
        }


        // This takes a fully qualified path.
        private ImageThumbnail createThumbnail(String path, String name, boolean dir) {
            // All thumbnails share the panel's click listener; motion tracking and the transfer
            // handler are added only in full mode, so lightweight thumbnails cannot start a drag.
            ImageThumbnail tn = new ImageThumbnail(path, name, dir);
            tn.addMouseListener(clickListener);

            if (!lightWeight) {
                tn.addMouseMotionListener(clickListener);
                tn.setTransferHandler(transferHandler);
            }

            tn.setPreferredSize(thumbnailSize);
            return tn;
        }


        // the folder coming into this should be: "" or end in a "/", per the invariant on the ImageBrowser
        public void setFolder(String folder) {
            // The finally restores the default cursor even when the listing fails or is canceled.
            try {
                CommonUI.setWaitCursor(this);
                // All thumbnails are about to be replaced, so the selection and every
                // selection-dependent action are reset first.
                selectionModel.clearSelection();

                if (!lightWeight) {
                    deleteAction.setEnabled(false);
                    renameAction.setEnabled(false);
                    downloadAction.setEnabled(false);
                }
                copyPathAction.setEnabled(false);
                copyMountedPathAction.setEnabled(false);
                removeAll();

                try {
                    // Waits for the listing before building thumbnails. A user cancel arrives as
                    // CancellationException, which leaves the panel empty because removeAll has
                    // already run.
                    List<ImageRpc.ImageData> images = Task.create(
                        i18n("tasks.ListImages.Title"),
                        i18n("tasks.ListImages.Message"),
                        (Callable<List<ImageRpc.ImageData>>) () -> imageRpc.listImages(folder)
                    ).runBlocking(10);

                    // First pass adds folders (null type) in the order the server returns them.
                    for (ImageRpc.ImageData imageData : images) {
                        String path = imageData.path();
                        if (imageData.type() == null) {
                            String name = getNameFromPath(path);
                            ImageThumbnail tn = createThumbnail(path, name, true);
                            tn.setToolTipText("<HTML><BODY><B>" + name + "</B></BODY></HTML>");
                            add(tn);
                        }
                    }

                    // This local list hides the browser's thumbnails field within this method;
                    // images are collected here so they can be sorted before they are added.
                    List<ImageThumbnail> thumbnails = new ArrayList<>();
                    // Then add the images
                    String name;
                    for (ImageRpc.ImageData imageData : images) {
                        String path = imageData.path();
                        if (imageData.type() != null) {
                            String desc = imageData.description();
                            int width = imageData.width();
                            int height = imageData.height();
                            int size = imageData.size();

                            name = getNameFromPath(path);
                            ImageThumbnail tn = createThumbnail(path, name, false);

                            // The size is shown in whole KiB, rounded down: a 64x48 image of 2,600
                            // bytes shows '[64x48] (2k)'.
                            String propsText = "[%dx%d] (%dk)".formatted(width, height, size / 1024);
                            if (desc != null && !desc.isEmpty()) {
                                tn.setToolTipText("<HTML><BODY><B>%s</B><P>%s</P><P>%s</P></BODY></HTML>".formatted(name, desc, propsText));
                            } else {
                                tn.setToolTipText("<HTML><BODY><B>%s</B><P>%s</P></BODY></HTML>".formatted(name, propsText));
                            }
                            thumbnails.add(tn);
                        }
                    }

                    // Only images are sorted, by component name with the alphaNumeric comparator;
                    // folders keep the server's order ahead of them.
                    thumbnails.sort(Comparators.alphaNumeric(Component::getName));
                    for (ImageThumbnail tn : thumbnails) {
                        add(tn);
                    }

                    // Children changed after removeAll, so the layout and the display must both be
                    // redone.
                    revalidate();
                    repaint();
                } catch (CancellationException ce) {
                    // user canceled the listing, ignore...
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                }
            } finally {
                CommonUI.setDefaultCursor(this);
            }
        }


        /**
         * A plain click selects just index; Ctrl toggles it; Shift selects from the anchor to
         * index, so with anchor 2 a Shift-click on 5 selects 2..5; Ctrl+Shift only moves the
         * anchor.
         */
        public void changeSelection(int index, boolean toggle, boolean extend) {
            boolean selected = selectionModel.isSelectedIndex(index);
            if (extend) {
                if (toggle) {
                    selectionModel.setAnchorSelectionIndex(index);
                } else {
                    selectionModel.setSelectionInterval(selectionModel.getAnchorSelectionIndex(), index);
                }
            } else if (toggle) {
                if (selected) {
                    selectionModel.removeSelectionInterval(index, index);
                } else {
                    selectionModel.addSelectionInterval(index, index);
                }
            } else {
                selectionModel.setSelectionInterval(index, index);
            }

            // Skipped while the model is adjusting, so setSelected(List) can apply many toggles
            // and sync the thumbnails and actions once at the end.
            if (!selectionModel.getValueIsAdjusting()) {
                for (int i = 0; i < getComponentCount(); i++) {
                    ((ImageThumbnail) getComponent(i)).setSelected(selectionModel.isSelectedIndex(i));
                }

                int numSelected = selectionModel.getSelectedItemsCount();
                if (!lightWeight) {
                    deleteAction.setEnabled(numSelected > 0);
                    renameAction.setEnabled(numSelected == 1);
                    downloadAction.setEnabled(numSelected > 0);
                }

                copyPathAction.setEnabled(numSelected == 1);
                copyMountedPathAction.setEnabled(numSelected == 1);
            }
        }

        public void setSelected(String name) {
            setSelected(name, false);
        }

        /**
         * Only the first thumbnail with that exact name is affected; a name that is not present
         * changes nothing.
         */
        private void setSelected(String name, boolean toggle) {
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i).getName().equals(name)) {
                    changeSelection(i, toggle, false);
                    break;
                }
            }
        }

        /**
         * The first name replaces the selection and the rest are toggled in. Adjusting is switched
         * off just before the last toggle, so only that one triggers the sync. For
         * ['a.png','b.png','c.png'], a is selected, b is toggled while adjusting, then c is
         * toggled and the sync runs. A name listed twice is toggled back off.
         */
        public void setSelected(List<String> names) {
            if (!names.isEmpty()) {
                setSelected(names.get(0), false);
            }
            if (names.size() > 1) {
                selectionModel.setValueIsAdjusting(true);
                for (int i = 1; i < names.size(); i++) {
                    if (i == names.size() - 1) {
                        selectionModel.setValueIsAdjusting(false);
                    }
                    setSelected(names.get(i), true);
                }
            }
        }

        /**
         * doLayout runs first so that thumbnails added by a fresh listing have real bounds before
         * scrolling to the lowest selected one.
         */
        public void scrollToSelected() {
            int selected = selectionModel.getMinSelectionIndex();
            if (selected != -1) {
                Component comp = getComponent(selected);
                doLayout();
                scrollRectToVisible(comp.getBounds());
            }
        }


        /**
         * False lets the panel grow taller than the viewport, so the scroll pane shows a vertical
         * scrollbar.
         */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }


        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }


        /**
         * A page scroll moves three thumbnail heights, and a unit scroll one, following the
         * current size setting.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return thumbnailSize.height * 3;
        }


        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return thumbnailSize.height;
        }


        /**
         * Lowest selected index, or -1 when nothing is selected.
         */
        public int getSelectedThumbnail() {
            return selectionModel.getMinSelectionIndex();
        }

        //used to detect clicks on the burgers and control
        //what is selected

        private class ClickListener extends MouseAdapter implements MouseMotionListener {
            /**
             * lastME keeps the press position so that a release somewhere else, after a drag,
             * leaves the selection alone. firstMouseEvent is the drag origin, cleared once a drag
             * starts. popup remembers a popup trigger seen on press, since platforms report it on
             * either press or release.
             */
            MouseEvent lastME = null;
            MouseEvent firstMouseEvent = null;
            boolean popup = false;


            @Override
            public void mouseClicked(MouseEvent e) {
                // Fires with the thumbnail's path; ImageBrowser.propertyChange turns it into
                // navigation or selection. The first click of the pair has already selected the
                // thumbnail through press handling.
                if (e.getClickCount() == 2) {
                    ImageThumbnail clicked = (ImageThumbnail) e.getSource();
                    ThumbnailPanel.this.firePropertyChange("doubleClick", null, clicked.getPath());
                }
            }


            @Override
            public void mousePressed(MouseEvent e) {
                popup = e.isPopupTrigger();
                lastME = e;
                firstMouseEvent = e;
                // A plain single click with at most one item selected selects on press, so a new
                // item is already selected when a drag begins. With several selected or Ctrl held,
                // selection waits for release, so pressing one of many selected items to drag them
                // keeps the group.
                if (e.getClickCount() == 1 &&
                    selectionModel.getSelectedItemsCount() <= 1 &&
                    !e.isControlDown()) {
                    handlePress(e);
                }
            }


            @Override
            public void mouseReleased(MouseEvent e) {
                // Shows the popup if either the press or the release was a popup trigger.
                popup |= e.isPopupTrigger();
                if (popup) {
                    thumbnailPopup.show(e.getComponent(), e.getX(), e.getY());
                } else if (lastME != null && (e.getX() != lastME.getX() || e.getY() != lastME.getY())) {
                    return;
                } else if (e.getClickCount() == 1 &&
                    (selectionModel.getSelectedItemsCount() > 1 ||
                        e.isControlDown())
                ) {
                    handlePress(e);
                }
            }


            /**
             * Requests focus so the panel's key bindings for Delete, Enter and select-all apply,
             * then finds the clicked thumbnail's index by identity and applies Ctrl as toggle and
             * Shift as extend.
             */
            private void handlePress(MouseEvent e) {
                ImageThumbnail clicked = (ImageThumbnail) e.getSource();
                clicked.requestFocusInWindow();
                int idx = -1;
                for (int i = 0; i < getComponentCount(); i++) {
                    if (ThumbnailPanel.this.getComponent(i) == clicked) {
                        idx = i;
                        break;
                    }
                }

                assert idx != -1 : "Unknown component clicked";

                changeSelection(idx, e.isControlDown(), e.isShiftDown());
            }


            @Override
            public void mouseMoved(MouseEvent e) {
            }


            @Override
            public void mouseDragged(MouseEvent e) {
                // Holding the platform menu modifier (Ctrl or Cmd) chooses COPY, otherwise MOVE. A
                // press at (10,10) dragged to (16,10) gives dx 6 and starts the drag; at (15,10),
                // dx is 5 and it does not. Only a selected thumbnail can start a drag, and
                // clearing firstMouseEvent limits each press to one drag.
                if (firstMouseEvent != null) {
                    e.consume();

                    int ctrlMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
                    //The drag hasn't really started yet.
                    int action;
                    if ((e.getModifiersEx() & ctrlMask) == ctrlMask) {
                        action = TransferHandler.COPY;
                    } else {
                        action = TransferHandler.MOVE;
                    }

                    int dx = Math.abs(e.getX() - firstMouseEvent.getX());
                    int dy = Math.abs(e.getY() - firstMouseEvent.getY());
                    //Arbitrarily define a 5-pixel shift as the
                    //official beginning of a drag.
                    if (dx > 5 || dy > 5) {
                        ImageThumbnail c = (ImageThumbnail) e.getSource();

                        if (c.isSelected()) {
                            TransferHandler handler = c.getTransferHandler();
                            // The press event is passed as the trigger, so the drag starts from
                            // where the mouse went down.
                            handler.exportAsDrag(c, firstMouseEvent, action);
                        }

                        firstMouseEvent = null;
                    }
                }
            }
        }
    }


    /**
     * Moves or copies thumbnails between server folders by drag: createTransferable records the
     * dragged thumbnails and sets shouldRemove, importData copies their paths into the drop folder
     * on the server, and exportDone deletes the originals after a MOVE unless the drop landed on a
     * source. The up button has its own instance, whose sources stay null.
     */
    private class ThumbnailTransferHandler extends TransferHandler {
        DataFlavor pathFlavor;
        DataFlavor imageFlavor;
        // Sources are ImageThumbnail components
        boolean shouldRemove;
        List<ImageThumbnail> sources;

        public ThumbnailTransferHandler() {
            // Lets a single dragged image also be offered as an Image.
            imageFlavor = LocalObjectTransferable.flavorForClass(Image.class);
            try {
                // A JVM-local object flavor that carries the String[] of server paths by
                // reference, and the only flavor canImport accepts.
                pathFlavor = new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=\"" + String[].class.getName() + "\""
                );
            } catch (ClassNotFoundException ignore) {
            }
        }

        /**
         * A drop onto one of the dragged thumbnails returns true without copying and clears
         * shouldRemove, so exportDone deletes nothing and the drag ends as a no-op.
         */
        public boolean importData(JComponent c, Transferable t) {
            if (canImport(c, t.getTransferDataFlavors())) {
                if (sources != null) {
                    if (sources.contains(c)) {
                        // Prevent the user from copying a folder (or image) to itself
                        shouldRemove = false;
                        return true;
                    }
                }

                try {
                    // Paths are copied into the drop folder on the server, and on a MOVE
                    // exportDone later deletes the originals.
                    String[] paths = (String[]) t.getTransferData(pathFlavor);
                    String dropTarget = getDropTarget(c);

                    imageRpc.copyImage(dropTarget, Arrays.asList(paths));
                    // The refresh is posted rather than run directly, so it happens after the drop
                    // finishes.
                    EventQueue.invokeLater(ImageBrowser.this::refresh);
                    return true;
                } catch (Exception ex) {
                    ErrorUtil.showError("Error handling image drop.", ex);
                }
            }
            return false;
        }

        // Returns the path that stuff will be dropped to.
        private @Nullable String getDropTarget(JComponent c) {
            // A thumbnail gives its own path, which ends in '/' only for folders, so canImport
            // refuses image thumbnails. The panel gives the current folder. Any other component,
            // such as the up button, gives the parent folder: 'a/b/' gives 'a/', 'a/' gives '',
            // and the root gives null.
            if (c instanceof ImageThumbnail thumb) {
                return thumb.getPath();
            }

            if (c instanceof ThumbnailPanel) {
                return folder;
            }

            if (folder != null) {
                int idx = folder.lastIndexOf("/", folder.length() - 2);
                if (idx == -1) {
                    return "";
                }

                return folder.substring(0, idx + 1);
            }

            return null;
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            // Only a MOVE with shouldRemove still set deletes the sources; doDelete also clears
            // the cache and refreshes. A flavor or IO error skips the deletion.
            if (shouldRemove && (action == TransferHandler.MOVE)) {
                try {
                    String[] paths = (String[]) data.getTransferData(pathFlavor);
                    doDelete(paths);
                } catch (UnsupportedFlavorException | IOException ignore) {
                }
            }
            // Cleared so a later drop does not test against thumbnails from a finished drag.
            sources = null;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Carries the whole selection, not just the thumbnail under the mouse.
            int[] selected = thumbnails.selectionModel.getSelectedIndices();

            // The sources are remembered so that a folder cannot be copied into itself.
            sources = new ArrayList<>(selected.length);
            for (int value : selected) {
                sources.add((ImageThumbnail) thumbnails.getComponent(value));
            }

            // Reset for each new drag; only importData's drop-on-source case clears it.
            shouldRemove = true;
            return new ThumbnailTransferable(sources);
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Both are allowed; mouseDragged chooses which one to request from the modifier keys.
            return COPY_OR_MOVE;
        }

        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            String dropPath = getDropTarget(c);

            // Folders aren't guaranteed to end in "/", but valid drop targets are
            if (dropPath == null || !(dropPath.isEmpty() || dropPath.endsWith("/"))) {
                return false;
            }

            // Don't let the user drop a dragged thumbnail onto itself.
            if (sources != null) {
                if (sources.contains(c)) {
                    return false;
                }
            }

            //Only support thumbnail paths.
            for (DataFlavor flavor : flavors) {
                if (pathFlavor.equals(flavor)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Holds the server paths taken when the drag starts, so later changes to the thumbnails do
         * not alter what is dropped.
         */
        class ThumbnailTransferable implements Transferable {

            private final String[] pathList;

            ThumbnailTransferable(List<ImageThumbnail> tns) {
                pathList = new String[tns.size()];
                for (int i = 0; i < tns.size(); i++) {
                    pathList[i] = tns.get(i).getPath();
                }
            }

            public @NonNull Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }

                if (imageFlavor.equals(flavor)) {
                    // The Image flavor is offered only for a single path, so index 0 is the
                    // dragged image.
                    return ImageLoader.getInstance().loadImage(pathList[0]);
                }

                return pathList;
            }

            public DataFlavor[] getTransferDataFlavors() {
                // A single thumbnail is offered as paths and as an image; several are offered only
                // as paths.
                if (pathList.length == 1) {
                    return new DataFlavor[] {pathFlavor, imageFlavor};
                }
                return new DataFlavor[] {pathFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return pathFlavor.equals(flavor) || pathList.length == 1 && imageFlavor.equals(flavor);
            }
        }

    }

    /**
     * Takes file drops from outside the application and uploads them into the current folder;
     * drags that do not carry a file list are rejected on entry and when the drop action changes.
     */
    private class FileDropListener implements DropTargetListener {

        Component parent;

        public FileDropListener(Component parent) {
            this.parent = parent;
        }


        public void dragEnter(DropTargetDragEvent dtde) {
            if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.rejectDrag();
            }
        }


        public void dragOver(DropTargetDragEvent dtde) {
        }


        public void dropActionChanged(DropTargetDragEvent dtde) {
            if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.rejectDrag();
            }
        }


        public void drop(DropTargetDropEvent event) {
            if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Accepted as a copy, so the drag source keeps its files.
                event.acceptDrop(DnDConstants.ACTION_COPY);
                Transferable t = event.getTransferable();
                try {
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                    // uploadFiles only starts a background task, so completing the drop here
                    // reports that it was accepted, not that the upload succeeded.
                    uploadFiles(files);
                    event.dropComplete(true);
                } catch (UnsupportedFlavorException ufe) {
                    // The drop is marked failed so the drag source knows nothing was taken.
                    ErrorUtil.showError("Unknown data flavor.");
                    event.dropComplete(false);
                } catch (IOException ioe) {
                    ErrorUtil.showError("IO Exception during drop.", ioe);
                    event.dropComplete(false);
                }

            } else {
                event.rejectDrop();
            }
        }


        public void dragExit(DropTargetEvent dte) {
        }

    }

}
