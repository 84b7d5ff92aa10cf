package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Dialog;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;
import org.apache.commons.lang3.StringUtils;

/**
 * Modal dialog that asks for the name of a new resource and creates it in the open project, in the
 * given folder, built by the caller's resource builder. Built with {@link #newBuilder()}:
 * <pre>
 * CreateResourceDialog.newBuilder()
 *     .setContext(context)
 *     .setFolder(folderPath)
 *     .setNoun("Script")
 *     .setResourceBuilder(b -> b.setApplicationScope(7))
 *     .setOnAfterCreated(path -> ...)
 *     .buildAndDisplay();
 * </pre>
 * The OK button is enabled only for a name that is not blank, holds no path separator, is not
 * taken in the folder, and passes the optional name predicate.
 */
public class CreateResourceDialog extends JDialog {

    private final DesignerContext context;
    private final ResourcePath folder;
    private final Predicate<String> namePredicate;
    private final Consumer<ResourceBuilder> resourceBuilder;
    private final Consumer<ResourcePath> onAfterCreated;

    private final JTextField nameField;
    /**
     * The label holds a space rather than "", so the message row keeps one line of height when
     * there is no message.
     */
    private final JLabel messageLabel = new JLabel(" ");
    private final JButton okButton;

    private CreateResourceDialog(Builder b) {
        // The dialog is owned by the designer frame and is application-modal, so the rest of the
        // designer is blocked until it closes.
        super(b.context.getFrame(), b.title, Dialog.ModalityType.APPLICATION_MODAL);
        this.context = b.context;
        this.folder = b.folder;
        this.namePredicate = b.namePredicate;
        this.resourceBuilder = b.resourceBuilder;
        this.onAfterCreated = b.onAfterCreated;

        nameField = new JTextField(b.defaultName, 24);
        nameField.setName("CreateResourceDialog.name");
        // The proposed name is fully selected, so typing replaces it.
        nameField.selectAll();

        okButton = new JButton(BundleUtil.i18n("words.ok"));
        okButton.addActionListener(e -> create());
        JButton cancelButton = new JButton(BundleUtil.i18n("words.cancel"));
        cancelButton.addActionListener(e -> dispose());

        JPanel content = new JPanel(new MigLayout("ins 12, wrap 2", "[][grow,fill]"));
        content.add(new JLabel(BundleUtil.i18n("words.name") + ":"));
        content.add(nameField);
        content.add(messageLabel, "spanx 2, growx");
        content.add(okButton, "spanx 2, split 2, tag ok");
        content.add(cancelButton, "tag cancel");
        setContentPane(content);

        // Enter presses OK, which does nothing while OK is disabled. Escape anywhere in the dialog
        // closes it without creating anything.
        getRootPane().setDefaultButton(okButton);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke("ESCAPE"),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Every edit rechecks the name, including the lookup in the project for a taken name.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                validateName();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateName();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateName();
            }
        });
        // The default name is checked before the dialog shows, so a taken or invalid default
        // starts with OK disabled and its message shown.
        validateName();

        // The dialog is packed after the first check, so the message row already holds its text
        // when the size is fixed.
        pack();
        setResizable(false);
        setLocationRelativeTo(getOwner());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return a message saying why the name is refused, or null when it is acceptable
     */
    private String checkName(String name) {
        if (StringUtils.isBlank(name)) {
            return BundleUtil.i18n("CreateResourceDialog.Error.Blank");
        }
        // For example, " Tags" and "a/b" are both refused, the first for its leading space.
        if (name.contains("/") || !name.equals(name.trim())) {
            return BundleUtil.i18n("CreateResourceDialog.Error.Invalid", name);
        }
        // The lookup runs against the project on each call, so a name taken after the dialog
        // opened is caught when OK is pressed.
        if (context.getProject().getResource(folder.getChild(name)).isPresent()) {
            return BundleUtil.i18n("CreateResourceDialog.Error.Exists", name);
        }
        // The caller's predicate runs only for names that passed the dialog's own checks. Its
        // refusal reuses the invalid-name message.
        if (namePredicate != null && !namePredicate.test(name)) {
            return BundleUtil.i18n("CreateResourceDialog.Error.Invalid", name);
        }
        return null;
    }

    private void validateName() {
        String message = checkName(nameField.getText());
        okButton.setEnabled(message == null);
        messageLabel.setText(message == null ? " " : message);
    }

    private void create() {
        String name = nameField.getText();
        // The name is checked again at the moment of creating, against the project as it is now.
        if (checkName(name) != null) {
            return;
        }
        ResourcePath path = folder.getChild(name);

        ResourceBuilder builder = Resource.newBuilder();
        if (resourceBuilder != null) {
            // The caller's builder runs first. The collection name and path are set after it, so
            // anything the caller gave those is replaced.
            resourceBuilder.accept(builder);
        }
        builder.setResourceCollectionName(context.getProject().getName());
        builder.setResourcePath(path);

        try {
            context.getProject().createResource(builder.build());
        } catch (ResourceNamingException e) {
            // A naming refusal from the project keeps the dialog open, shows the reason and
            // disables OK until the name is edited.
            messageLabel.setText(e.getMessage());
            okButton.setEnabled(false);
            return;
        } catch (Exception e) {
            // Any other failure is shown as an error, and the dialog stays open so the user can
            // try again or cancel.
            ErrorUtil.showError(e);
            return;
        }
        // The dialog is disposed before the callback, so the callback runs with the dialog already
        // closed.
        dispose();
        if (onAfterCreated != null) {
            onAfterCreated.accept(path);
        }
    }

    public static class Builder {
        private DesignerContext context;
        private ResourcePath folder;
        /**
         * When no noun is set, "Resource" is used in the default title and name.
         */
        private String noun = "Resource";
        private String title;
        private String defaultName;
        private Predicate<String> namePredicate;
        private Consumer<ResourceBuilder> resourceBuilder;
        private Consumer<ResourcePath> onAfterCreated;

        public Builder setContext(DesignerContext context) {
            this.context = context;
            return this;
        }

        /**
         * The folder the new resource goes in.
         */
        public Builder setFolder(ResourcePath folder) {
            this.folder = folder;
            return this;
        }

        /**
         * What is being created, as shown to the user: "Folder", "Script", ...
         */
        public Builder setNoun(String noun) {
            this.noun = noun;
            return this;
        }

        /**
         * Window title; "New {noun}" when not set.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The name first proposed; "New{noun}" (spaces removed) when not set.
         */
        public Builder setDefaultName(String defaultName) {
            this.defaultName = defaultName;
            return this;
        }

        /**
         * An extra test a name must pass, on top of the dialog's own checks.
         */
        public Builder setNamePredicate(Predicate<String> namePredicate) {
            this.namePredicate = namePredicate;
            return this;
        }

        /**
         * Fills in the new resource (scope, data, folder flag); its path and collection are set by
         * the dialog.
         */
        public Builder setResourceBuilder(Consumer<ResourceBuilder> resourceBuilder) {
            this.resourceBuilder = resourceBuilder;
            return this;
        }

        /**
         * Called on the event thread with the path of the created resource.
         */
        public Builder setOnAfterCreated(Consumer<ResourcePath> onAfterCreated) {
            this.onAfterCreated = onAfterCreated;
            return this;
        }

        public CreateResourceDialog build() {
            // Only the context and folder are required. Leaving either unset fails here, before
            // any window is made.
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(folder, "folder");
            if (title == null) {
                // The title and default name are written into the builder itself, so a second
                // build keeps them even after setNoun changes.
                title = BundleUtil.i18n("CreateResourceDialog.Title", noun);
            }
            if (defaultName == null) {
                // For example, the noun "Script Module" gives "NewScriptModule".
                defaultName = "New" + StringUtils.deleteWhitespace(noun);
            }
            return new CreateResourceDialog(this);
        }

        /**
         * Builds the dialog and shows it; returns once it is closed.
         */
        public void buildAndDisplay() {
            build().setVisible(true);
        }
    }
}
