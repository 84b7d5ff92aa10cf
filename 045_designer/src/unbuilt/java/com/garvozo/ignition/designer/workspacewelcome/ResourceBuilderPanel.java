/*
 * Offers a form for creating a resource under a root folder: a name field checked on each edit, a
 * tile per template when there are several, an optional extra settings area, and a create button.
 * Tile clicks go through setSelectedResourceAction, which stores the shared selected delegate,
 * restyles every tile and swaps the extra settings panel. updateEnabled enables the button only
 * when a delegate is selected and the name is valid and non-blank. The create action asks the
 * selected delegate to build the resource and, on success, calls onAfterCreate and clears the
 * field on a later event.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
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
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class ResourceBuilderPanel extends RoundRectPanel {

    private final DesignerContext context;
    private final ResourcePath rootFolder;
    private final String noun;
    private final Consumer<ResourcePath> onAfterCreate;

    private final ValidatedTextField name;
    private final List<CreateResourceTile> tiles;
    private final HolderPanel<JComponent> extraSettings;
    /**
     * Current delegate, read by the create action and by every tile's refresh; it stays null only
     * when no templates were given.
     */
    private final AtomicReference<ResourceBuilderDelegate> selected = new AtomicReference<>();

    public ResourceBuilderPanel(
        DesignerContext context,
        String noun,
        ResourcePath rootFolder,
        List<ResourceBuilderDelegate> templates,
        Consumer<ResourcePath> onAfterCreate
    ) {
        // A name predicate returning null adds no extra validation error.
        this(context, noun, rootFolder, templates, onAfterCreate, pathParts -> null);
    }

    public ResourceBuilderPanel(
        DesignerContext context,
        String noun,
        ResourcePath rootFolder,
        List<ResourceBuilderDelegate> templates,
        Consumer<ResourcePath> onAfterCreate,
        Function<StringPath, String> namePredicate
    ) {
        // Rounded with radius 4 and stacked vertically with 24px vertical insets and gaps,
        // centered horizontally.
        super(new MigLayout("ins 24px 0 24px 0, gapy 24px, ax 50%"), 4);
        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setForeground(IgnitionLookAndFeel.Colors.Base400);
        this.context = context;
        this.noun = noun;
        this.rootFolder = rootFolder;
        this.onAfterCreate = onAfterCreate;

        JYTextField newNameField = new JYTextField();
        newNameField.setPromptText(
            BundleUtil.i18n("Designer.WorkspaceWelcome.NamePrompt", noun.toLowerCase())
        );
        // Pressing Enter creates only when the button would be enabled; the null event is ignored
        // by actionPerformed.
        newNameField.addActionListener(e -> {
            if (createAction.isEnabled()) {
                createAction.actionPerformed(null);
            }
        });

        name = new ValidatedTextField(newNameField) {
            @Override
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue)) {
                    // blank input shows no message; the create button stays disabled instead
                    return null;
                }

                DesignableProject project = context.getProject();
                assert project != null;
                StringPath path = StringPath.parse(textValue.trim());
                // For a name of three parts a, b, c, the prefixes a and a/b under the root are
                // checked: if either already exists as a non-folder resource, the name is
                // rejected, while missing folders are allowed.
                for (int i = 0; i < path.getPathLength(); i++) {
                    if (!ResourceUtil.isLegalName(path.getPathComponent(i))) {
                        return String.format("Invalid name: %s", path.getPathComponent(i));
                    }

                    if (i < (path.getPathLength() - 1)) {
                        ResourcePath folderPath = rootFolder.getChild(path.subPath(0, i + 1).getParts());
                        Optional<ProjectResource> folder = project.getResource(folderPath);
                        if (folder.isPresent() && !folder.get().isFolder()) {
                            return String.format("%s is not a folder", folderPath);
                        }
                    }
                }

                ResourcePath resourcePath = rootFolder.getChild(path.getParts());
                // Names are compared case-insensitively against the siblings in the parent folder,
                // so "Foo" is rejected when "foo" exists; an unbrowsable parent counts as empty.
                if (project.browse(resourcePath.getParent())
                    .orElse(Collections.emptyList())
                    .stream()
                    .anyMatch(r -> resourcePath.getName().equalsIgnoreCase(r.getResourceName()))
                ) {
                    return "Name in use";
                }

                // Runs last, so a custom rule only sees names that passed the legality, folder and
                // uniqueness checks.
                return namePredicate.apply(path);
            }
        };
        name.setOnlyShowInvalid(true);

        // The enable check is queued on the event queue instead of running inside the document
        // event.
        Listen.toDocumentChange(
            name.getField(),
            s -> EventQueue.invokeLater(this::updateEnabled)
        );

        // Set before the tiles are built, because each tile's constructor calls refresh and should
        // already render the first template as selected.
        if (!templates.isEmpty()) {
            selected.set(templates.get(0));
        }

        // A tile is made for every template, even when only one is given and no tile is added to
        // the layout.
        tiles = templates.stream()
            .map(template -> new CreateResourceTile(template))
            .collect(Collectors.toList());

        extraSettings = new HolderPanel<>(null);
        extraSettings.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));
        extraSettings.setVisible(false);
        extraSettings.setOpaque(false);

        JPanel tilesContainer = null;
        // Tiles appear only when there is a real choice; with one template the user just types a
        // name, and the extra-settings area stands on its own.
        if (templates.size() > 1) {
            tilesContainer = new JPanel(new MigLayout("ins 0, gapx 16px, gapy 24px"));
            tilesContainer.setBackground(IgnitionLookAndFeel.Colors.Base000);
            tiles.forEach(tilesContainer::add);
            tilesContainer.add(
                extraSettings,
                String.format("newline, spanx %d, growx, hidemode 3", tiles.size())
            );
        }

        add(createTitleLabel(), "pushx, ax 50%, wrap 24px");
        add(name, "pushx, width 50%, ax 50%, wrap 24px");
        if (tilesContainer != null) {
            add(tilesContainer, "ax 50%, wrap 24px");
        } else {
            add(extraSettings, "growx, hidemode 3, wrap 24px");
        }
        add(new JButton(createAction), "pushx, ax 50%");

        // Repeats the selection through setSelectedResourceAction so the extra settings area and
        // button state match the first template.
        if (!templates.isEmpty()) {
            setSelectedResourceAction(templates.get(0));
        }
        // With no templates the selection stays null, which keeps the button disabled.
        updateEnabled();
    }

    private void setSelectedResourceAction(ResourceBuilderDelegate action) {
        selected.set(action);
        tiles.forEach(CreateResourceTile::refresh);

        // The extra panel is requested on every selection; when empty, the holder is hidden and,
        // with hidemode 3, takes no space.
        Optional<JComponent> extra = action.createExtraSettingsPanel();
        extraSettings.setVisible(extra.isPresent());
        extraSettings.setComponent(extra.orElse(null));

        updateEnabled();
    }

    private void updateEnabled() {
        String pathString = name.getField().getText();

        // Blank text is checked here because validate reports blank input as valid.
        boolean pathValid = name.isDataValid() && StringUtils.isNotBlank(pathString);
        createAction.setEnabled(
            selected.get() != null && pathValid
        );
    }

    /**
     * Instance field initializers run before the constructor body, so this action already exists
     * when the constructor's listener and button use it.
     */
    private final Action createAction = new AbstractAction(
        BundleUtil.i18n("Designer.WorkspaceWelcome.Create")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String pathString = name.getField().getText().trim();
            StringPath path = StringPath.parse(pathString);
            ResourcePath resourcePath = rootFolder.getChild(path.getParts());

            // An empty result means nothing was created, so the callback is skipped and the typed
            // name is kept; clearing the field afterwards re-runs the enable check through the
            // document listener.
            selected.get().createResource(context, resourcePath)
                .ifPresent(path1 -> EventQueue.invokeLater(() -> {
                    onAfterCreate.accept(path1);
                    name.getField().setText("");
                }));
        }
    };


    /**
     * Fill and outline colors for selected and hovered tiles; refresh prefers the selected state
     * over hover.
     */
    private static final Color SELECTED = new Color(0xDDE5EB);
    private static final Color SELECTED_BORDER = new Color(0xBBBBBB);
    private static final Color HOVER = new Color(0xEBEFF2);
    private static final Color HOVER_BORDER = new Color(0xCCCCCC);


    private class CreateResourceTile extends RoundRectPanel {
        final ResourceBuilderDelegate action;
        boolean hover = false;

        CreateResourceTile(ResourceBuilderDelegate action) {
            super(new MigLayout("ins 20px 0 0 0"), 6);
            this.action = action;
            add(new JLabel(action.getIcon()), "pushx, ax 50%, wrap 8px");
            // The HTML wrapper lets long text wrap, centered, within the 120px tile.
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
            boolean isSelected = Objects.equals(action, selected.get());
            // An unselected tile that is not hovered uses Base000 for both fill and outline, so
            // its border blends into the panel.
            setBackground(isSelected ? SELECTED : hover ? HOVER : IgnitionLookAndFeel.Colors.Base000);
            setForeground(isSelected ? SELECTED_BORDER : hover ? HOVER_BORDER : IgnitionLookAndFeel.Colors.Base000);
            repaint();
        }
    }


    /**
     * Protected so subclasses can supply a different title; the noun is capitalized word by word.
     */
    protected JLabel createTitleLabel() {
        return WorkspaceWelcomePanel.newHeaderLabel(
            BundleUtil.i18n(
                "Designer.WorkspaceWelcome.CreateNewResource",
                WordUtils.capitalize(noun)
            )
        );
    }
}
