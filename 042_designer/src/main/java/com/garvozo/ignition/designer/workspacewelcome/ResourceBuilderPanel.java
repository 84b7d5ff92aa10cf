/*
 * Builds a card where the user names a new resource, picks one of the given templates and creates
 * the resource under the template's base path, or under the root folder when the template has
 * none. Each edit to the name field runs validate. Then updateEnabled enables the create action
 * only for a non-blank, valid name while a template is selected. The selected template sits in one
 * shared reference that validation, tile highlighting and the create action all read. After a
 * successful create, onAfterCreate receives the returned path and the field is cleared.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import de.javasoft.textfield.JYTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ResourceBuilderPanel extends RoundRectPanel {
    private final DesignerContext context;
    private final ResourcePath rootFolder;
    private final String noun;
    private final Consumer<ResourcePath> onAfterCreate;
    /**
     * The last check validate runs; it returns an error message, or null to accept. The shorter
     * constructor supplies one that always accepts.
     */
    private final Function<StringPath, String> namePredicate;

    private final ValidatedTextField name;

    private final List<CreateResourceTile> tiles;

    private final HolderPanel<JComponent> extraSettings;

    /**
     * The currently chosen template. It stays null only when the template list is empty, which
     * keeps the create action disabled.
     */
    private final AtomicReference<ResourceBuilderDelegate> selected = new AtomicReference<>();

    public ResourceBuilderPanel(
        DesignerContext context,
        String noun,
        ResourcePath rootFolder,
        List<ResourceBuilderDelegate> templates,
        Consumer<ResourcePath> onAfterCreate
    ) {
        this(context, noun, rootFolder, templates, onAfterCreate, pathParts -> null);
    }

    public ResourceBuilderPanel(
        DesignerContext context,
        String noun,
        ResourcePath rootFolder,
        List<ResourceBuilderDelegate> templates,
        Consumer<ResourcePath> onAfterCreate,
        @NonNull Function<StringPath, String> namePredicate
    ) {
        super(new MigLayout("ins 24px 0 24px 0, gapy 24px, ax 50%"), 4);

        this.namePredicate = namePredicate;

        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setForeground(IgnitionLookAndFeel.Colors.Base400);

        this.context = context;
        this.noun = noun;
        this.rootFolder = rootFolder;
        this.onAfterCreate = onAfterCreate;

        JYTextField newNameField = new JYTextField();
        newNameField.setPromptText(BundleUtil.i18n("Designer.WorkspaceWelcome.NamePrompt", noun.toLowerCase()));
        newNameField.addActionListener(e -> {
            // createAction is a field initializer, so it already exists when this constructor body
            // runs. Enter creates only when the button would be enabled and passes a null event,
            // which actionPerformed never reads.
            if (createAction.isEnabled()) {
                createAction.actionPerformed(null);
            }
        });

        // validate returns null for acceptable text or a message otherwise; only invalid states
        // are displayed.
        name = ValidatedTextField.create(newNameField, this::validate);
        name.setOnlyShowInvalid(true);
        // invokeLater defers re-enabling until the current document event has finished being
        // handled.
        Listen.toDocumentChange(name.getField(), s -> EventQueue.invokeLater(this::updateEnabled));

        if (!templates.isEmpty()) {
            // Set before the tiles are built, because each tile's constructor calls refresh, which
            // reads this reference to draw the first template as selected.
            selected.set(templates.get(0));
        }

        tiles = templates.stream().map(template -> new CreateResourceTile(template)).toList();

        extraSettings = new HolderPanel<>(null);
        extraSettings.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));
        extraSettings.setVisible(false);
        extraSettings.setOpaque(false);

        // Tiles appear only when there is a choice. With exactly one template, the extra-settings
        // holder goes directly under the name field. With none, nothing is offered and creation
        // stays disabled.
        JPanel tilesContainer = null;
        if (templates.size() > 1) {
            tilesContainer = new JPanel(new MigLayout("ins 0, gapx 16px, gapy 24px"));
            tilesContainer.setBackground(IgnitionLookAndFeel.Colors.Base000);
            tiles.forEach(tilesContainer::add);
            // The holder takes a full row beneath all tile columns; hidemode 3 lets it take no
            // space while invisible.
            tilesContainer.add(extraSettings, String.format("newline, spanx %d, growx, hidemode 3", tiles.size()));
        }

        add(createTitleLabel(), "pushx, ax 50%, wrap 24px");
        add(name, "pushx, width 50%, ax 50%, wrap 24px");
        if (tilesContainer != null) {
            add(tilesContainer, "ax 50%, wrap 24px");
        } else {
            add(extraSettings, "growx, hidemode 3, wrap 24px");
        }
        add(new JButton(createAction), "pushx, ax 50%");

        if (!templates.isEmpty()) {
            // Routed through setSelectedResourceAction so the first template's extra-settings
            // panel is installed and the name is validated against that template's base path.
            setSelectedResourceAction(templates.get(0));
        }
        updateEnabled();
    }

    private void setSelectedResourceAction(ResourceBuilderDelegate action) {
        selected.set(action);
        tiles.forEach(CreateResourceTile::refresh);

        // The template is asked for its optional panel on every selection; when it offers none,
        // the holder is hidden and emptied.
        Optional<JComponent> extra = action.createExtraSettingsPanel();
        extraSettings.setVisible(extra.isPresent());
        extraSettings.setComponent(extra.orElse(null));
        // Revalidated because the base path, and with it the folder and collision checks, depends
        // on the selected template.
        name.reevaluate();

        updateEnabled();
    }

    private void updateEnabled() {
        String pathString = name.getField().getText();
        // validate accepts blank text, so blankness is rejected here separately.
        boolean pathValid = name.isDataValid() && StringUtils.isNotBlank(pathString);

        createAction.setEnabled(selected.get() != null && pathValid);
    }

    private final Action createAction = new AbstractAction(BundleUtil.i18n("Designer.WorkspaceWelcome.Create")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String pathString = name.getField().getText().trim();
            StringPath path = StringPath.parse(pathString);

            ResourceBuilderDelegate delegate = selected.get();
            // Uses the same base-path rule as validate, so the created location matches the one
            // that was checked.
            ResourcePath rootPath = delegate.getBasePath() != null
                ? delegate.getBasePath()
                : rootFolder;

            ResourcePath resourcePath = rootPath.getChild(path.getParts());

            // An empty result does nothing. On success the callback gets the path the delegate
            // returns rather than the requested one, and clearing the field disables the button
            // again through the document listener.
            delegate.createResource(context, resourcePath).ifPresent(actualPath -> {
                EventQueue.invokeLater(() -> {
                    onAfterCreate.accept(actualPath);
                    name.getField().setText("");
                });
            });
        }
    };

    private static final Color SELECTED = new Color(0xDDE5EB);
    private static final Color SELECTED_BORDER = new Color(0xBBBBBB);
    private static final Color HOVER = new Color(0xEBEFF2);
    private static final Color HOVER_BORDER = new Color(0xCCCCCC);

    /**
     * A clickable 120-pixel card for one template; clicking it makes that template the selection
     * and refreshes every tile.
     */
    private class CreateResourceTile extends RoundRectPanel {
        final ResourceBuilderDelegate action;

        boolean hover = false;

        CreateResourceTile(ResourceBuilderDelegate action) {
            super(new MigLayout("ins 20px 0 0 0"), 6);
            this.action = action;

            add(new JLabel(action.getIcon()), "pushx, ax 50%, wrap 8px");
            add(new JLabel("<html><p style=\"text-align: center\">" + action.getText()), "ax 50%");
            setPreferredSize(new Dimension(120, 120));

            refresh();

            new CommonMouseAdapter() {
                @Override
                protected void onClick(MouseEvent event, Point point, int modifiers) {
                    setSelectedResourceAction(action);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    setHover(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setHover(false);
                }
            }.install(this);
        }

        public void setHover(boolean hover) {
            this.hover = hover;
            refresh();
        }

        void refresh() {
            // Selection outranks hover, so a selected tile keeps its selected colours while
            // hovered. An unselected, unhovered tile gets Base000 for both colours.
            boolean isSelected = Objects.equals(action, selected.get());
            setBackground(isSelected ? SELECTED : hover ? HOVER : IgnitionLookAndFeel.Colors.Base000);
            setForeground(isSelected ? SELECTED_BORDER : hover ? HOVER_BORDER : IgnitionLookAndFeel.Colors.Base000);
            repaint();
        }
    }

    protected JLabel createTitleLabel() {
        return WorkspaceWelcomePanel.newHeaderLabel(BundleUtil.i18n(
            "Designer.WorkspaceWelcome.CreateNewResource",
            WordUtils.capitalize(noun)
        ));
    }

    /**
     * Returns null to accept, or a localized message for the first problem found. Blank text is
     * accepted here and is excluded by updateEnabled instead.
     */
    protected @Nullable String validate(String textValue) {
        if (StringUtils.isBlank(textValue)) {
            return null;
        }

        DesignableProject project = context.getProject();
        assert project != null;

        StringPath path = StringPath.parse(textValue.trim());

        ResourcePath basePath = Objects.requireNonNullElse(
            selected.get().getBasePath(),
            rootFolder
        );

        // Every component must be a legal name. Each proper prefix is also looked up: for a
        // three-component path, the one- and two-component prefixes are checked. An existing
        // resource there that is not a folder is rejected, while a missing one is allowed.
        for (int i = 0; i < path.getPathLength(); i++) {
            if (!ResourceUtil.isLegalName(path.getPathComponent(i))) {
                return BundleUtil.i18n(
                    "ResourceBuilderPanel.NameField.InvalidNameComponent",
                    path.getPathComponent(i)
                );
            }

            if (i < path.getPathLength() - 1) {
                ResourcePath folderPath = basePath.getChild(path.subPath(0, i + 1).getParts());
                Optional<Resource> folder = project.getResource(folderPath);

                if (folder.isPresent()) {
                    if (!folder.get().isFolder()) {
                        return BundleUtil.i18n(
                            "ResourceBuilderPanel.NameField.NotAFolder",
                            folderPath.getFolderPath()
                        );
                    }
                }
            }
        }

        ResourcePath resourcePath = basePath.getChild(path.getParts());
        // Lists what already exists in the target parent; a parent that cannot be browsed gives an
        // empty list and so no collision.
        List<Resource> siblings =
            (List) project.browse(resourcePath.getParent()).orElse(Collections.emptyList());

        // The name comparison ignores case, so typing Pump collides with an existing pump.
        if (siblings.stream().anyMatch(r -> resourcePath.getName().equalsIgnoreCase(r.getResourceName()))) {
            return BundleUtil.i18n("ResourceBuilderPanel.NameField.Collision");
        }

        // Reached only after all the built-in checks pass.
        return namePredicate.apply(path);
    }
}
