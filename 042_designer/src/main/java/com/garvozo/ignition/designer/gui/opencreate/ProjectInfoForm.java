/*
 * Builds the Swing form that collects a project's name, title, description, template, parent
 * project, inheritable flag and default connections, either to create a new project or to import
 * an opened one. The constructors store the inputs, initialize lays out a nav bar, a scrolling
 * inner panel and a button row, and two section builders add their fields to the inner panel
 * through the overridden add methods. Each input registers a supplier/consumer pair in
 * submitConsumers, and validation listeners keep a list of invalid components that decides whether
 * the create/import button is enabled. Pressing that button runs every pair into the shared
 * manifest and builder, then hands the result to saveCallback; setRetry re-enables the button if
 * the caller needs another try. Changes to the parent-project combo rewrite the first entry and
 * header icon of each connection combo, so the parent combo must exist before the connection
 * section is built.
 */
package com.garvozo.ignition.designer.gui.opencreate;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc.DatasourceMetaInfo;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ModuleIdTranslations;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.garvozo.ignition.designer.ProjectDialog.ExampleProject;
import com.garvozo.ignition.designer.ProjectDialog.ExampleProjectsResponse;
import com.garvozo.ignition.designer.ProjectDialog.OpenCreateProjectManifest;
import com.garvozo.ignition.designer.gui.opencreate.form.ValidatedField;
import com.garvozo.ignition.designer.gui.opencreate.form.ValidatedFormTextField;
import com.garvozo.ignition.designer.gui.opencreate.form.ValidatedWorkerComboBox;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.garvozo.ignition.common.util.ResourceUtil.INVALID_WINDOWS_FILENAMES;
import static com.garvozo.ignition.designer.ProjectDialog.fetch;
import static com.garvozo.ignition.designer.gui.CommonUI.setupCancelButton;
import static com.garvozo.ignition.designer.gui.opencreate.ProjectPanel.BOLD_HEADER_FONT;
import static com.garvozo.ignition.designer.gui.opencreate.ProjectPanel.DEFAULT_FONT;
import static com.garvozo.ignition.designer.gui.opencreate.form.ValidatedWorkerComboBox.AttentionLevel.WARN;

public class ProjectInfoForm extends JPanel {

    private static final Font SECTION_HEADER_FONT = new Font(Font.DIALOG, Font.PLAIN, 14);

    private static final Border INVALID_LINE_BORDER =
        BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.IconNegative, 1);
    private static final Border VALID_LINE_BORDER =
        BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500, 1);
    private static final Border PADDED_BORDER =
        BorderFactory.createMatteBorder(0, 10, 0, 0, IgnitionLookAndFeel.Colors.Base000);

    /**
     * Line border plus a 10px matte strip on the left, so text inside the field does not touch the
     * outline; the invalid variant only swaps the line colour.
     */
    private static final Border INVALID_TEXTFIELD_BORDER =
        BorderFactory.createCompoundBorder(INVALID_LINE_BORDER, PADDED_BORDER);
    private static final Border VALID_TEXTFIELD_BORDER =
        BorderFactory.createCompoundBorder(VALID_LINE_BORDER, PADDED_BORDER);

    /**
     * One-pixel top rule used to separate the scroll area from the nav bar and the connections
     * section from the project section.
     */
    private static final Border SPACER =
        BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base300);

    /**
     * Filled with a parent project name to form the first entry of a connection combo, for example
     * "<inherited from Base>"; DropdownIconUpdater recognises such entries by their "<inherited"
     * prefix.
     */
    private static final String INHERITED_VALUE_TEMPLATE = "<inherited from %s>";

    private static final VectorIcon OVERRIDDEN_ICON = VectorIcons.get("resource-overridden");
    private static final VectorIcon INHERITED_ICON = VectorIcons.get("resource-inherited");

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(ProjectInfoForm.class.getSimpleName());

    /**
     * Pairs a reader of one input's current text with the setter that stores it; submit runs all
     * of them, and reinitialize clears them so closures over discarded components are not run.
     */
    private final Map<Supplier<String>, Consumer<String>> submitConsumers = new HashMap<>();
    private final OpenCreateProjectManifest newCreateManifest = new OpenCreateProjectManifest();
    private final ResourceCollectionManifest.Builder newProjectManifestBuilder;
    private OpenCreateProjectManifest openedManifest;
    private ExampleProject exampleProject;
    /**
     * Project manifests keyed by project name; used to list inheritable parents and to check
     * whether an opened project's parent exists.
     */
    private Map<String, ResourceCollectionManifest> existingProjectManifests;
    /**
     * Lower-cased copies of the existing project names, so the name check treats "Demo" and "demo"
     * as the same project.
     */
    private List<String> existingProjects;
    private final Runnable cancelCallback;
    private final BiConsumer<OpenCreateProjectManifest, ProjectInfoForm> saveCallback;
    /**
     * Components whose validation currently fails; the create/import button is enabled only while
     * this list is empty.
     */
    private final List<JComponent> invalidFields = new ArrayList<>();
    private final Set<String> moduleIds;

    private JPanel innerPanel;
    private AntialiasButton createImport;
    private ValidatedWorkerComboBox<String> parentProjectComboBox;

    /**
     * Sets up state for a new-project form but builds no components, because initialize runs only
     * from the other constructor and from reinitialize; until one of those runs, innerPanel is
     * null and the overridden add methods cannot be used.
     */
    public ProjectInfoForm(
        final @NonNull Set<String> moduleIds,
        final @NonNull Map<String, ResourceCollectionManifest> existingProjectManifests,
        final @NonNull Runnable cancelCallback,
        final @NonNull BiConsumer<OpenCreateProjectManifest, ProjectInfoForm> saveCallback
    ) {
        super(new BorderLayout());
        this.moduleIds = moduleIds;
        this.existingProjectManifests = existingProjectManifests;
        this.cancelCallback = cancelCallback;
        this.saveCallback = saveCallback;
        newProjectManifestBuilder = ResourceCollectionManifest.newBuilder();
        existingProjects =
            existingProjectManifests.keySet().stream().map(projectName -> projectName.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
    }

    /**
     * Import variant: seeds the builder and the new manifest from the opened manifest, then builds
     * the components so the fields start out filled with its values.
     */
    public ProjectInfoForm(
        final @NonNull Set<String> moduleIds,
        final @NonNull OpenCreateProjectManifest openedManifest,
        final @NonNull Map<String, ResourceCollectionManifest> existingProjectManifests,
        final @NonNull Runnable cancelCallback,
        final @NonNull BiConsumer<OpenCreateProjectManifest, ProjectInfoForm> saveCallback
    ) {
        super(new BorderLayout());
        this.moduleIds = moduleIds;
        this.cancelCallback = cancelCallback;
        this.saveCallback = saveCallback;
        this.openedManifest = openedManifest;
        this.existingProjectManifests = existingProjectManifests;
        existingProjects =
            existingProjectManifests.keySet().stream().map(projectName -> projectName.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        // The builder starts as a copy of the opened project's manifest, so any manifest property
        // without a matching input keeps its opened value when build runs in submit.
        newProjectManifestBuilder = ResourceCollectionManifest.newBuilder().copyFrom(openedManifest.getProjectManifest());
        newCreateManifest.setResources(openedManifest.getResources());
        newCreateManifest.setGlobalProps(openedManifest.getGlobalProps());

        initialize();
    }

    /**
     * Recreates every component from the current openedManifest and existingProjectManifests; a
     * null openedManifest yields the "create" layout, otherwise the "import" layout.
     */
    private void initialize() {
        // Must exist before the section builders run, because the overridden add methods place
        // their panels into it.
        innerPanel = new JPanel(
            new MigLayout(
                "ins 16 32 0 32, fill, wrap 1, gapx 16px, aligny top",
                "[fill, grow]",
                "[fill, grow][]"
            )
        );
        innerPanel.setBackground(IgnitionLookAndFeel.Colors.Base100);

        // Disables the button and shows a building label before submit, so a second click cannot
        // submit the same manifest twice while saveCallback works; setRetry undoes this.
        var createImportAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createImport.setText(BundleUtil.i18n("ProjectDialog.NewEdit.CreateImport.Building"));
                createImport.setBackground(IgnitionLookAndFeel.Colors.Base100);
                createImport.setEnabled(false);
                submit();
            }
        };

        String headerText;
        if (openedManifest == null) {
            createImport = new AntialiasButton(BundleUtil.i18n("ProjectDialog.NewEdit.CreateProject"));
            createImport.setMnemonic(KeyEvent.VK_C);
            headerText = BundleUtil.i18n("ProjectDialog.NewEdit.Header.New");
        } else {
            createImport = new AntialiasButton(BundleUtil.i18n("ProjectDialog.NewEdit.ImportProject"));
            createImport.setMnemonic(KeyEvent.VK_I);
            headerText = BundleUtil.i18n("ProjectDialog.NewEdit.Header.Import");
        }

        createImport.setName(
            BundleUtil.i18n("ProjectDialog.NewEdit.CreateImport.InputName")
        );
        createImport.addActionListener(createImportAction);
        createImport.setDefaultCapable(true);
        createImport.setPreferredSize(new Dimension(157, 32));

        JLabel header = new JLabel(headerText, SwingConstants.CENTER);
        header.setFont(BOLD_HEADER_FONT);

        // The back arrow and the Cancel button both just run cancelCallback.
        NavBar navBar = new NavBar(
            NavBar.backButton(e -> cancelCallback.run()),
            header,
            null
        );
        // super.add bypasses this class's add overrides, so the nav bar, scroll pane and button
        // row go into the form's own BorderLayout instead of into innerPanel.
        super.add(navBar, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(innerPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        super.add(scrollPane, BorderLayout.CENTER);
        scrollPane.setBorder(SPACER);

        // Order matters: the project section creates parentProjectComboBox, which the connection
        // section's listeners attach to.
        addProjectSettingsPanel();
        addConnectionsPanel();

        AntialiasButton cancel = new AntialiasButton(BundleUtil.i18n("ProjectDialog.NewEdit.Cancel"));
        cancel.setName(BundleUtil.i18n("ProjectDialog.NewEdit.Cancel.InputName"));
        cancel.addActionListener(e -> cancelCallback.run());
        cancel.setDefaultCapable(false);
        setupCancelButton(cancel);
        cancel.setPreferredSize(new Dimension(81, 32));
        cancel.setDefaultBackground(IgnitionLookAndFeel.Colors.Base100);

        JPanel buttonPanel = new JPanel(new MigLayout(
            "ins 8 32 8 32, fill",
            "[][grow,fill,center][]",
            "[50px]"
        ));
        buttonPanel.add(cancel, "ax left");
        // "skip" leaves the growing middle column empty, pushing Create/Import to the right edge
        // and Cancel to the left.
        buttonPanel.add(createImport, "skip, ax right");
        super.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Resets the form for another manifest and project list; a null map is treated as no existing
     * projects, giving an empty name-collision list and no parent choices.
     */
    public void reinitialize(
        @Nullable OpenCreateProjectManifest openedManifest,
        @Nullable Map<String, ResourceCollectionManifest> existingProjects
    ) {
        this.openedManifest = openedManifest;
        this.existingProjectManifests = (existingProjects != null) ? existingProjects : Collections.emptyMap();

        if (existingProjects != null) {
            this.existingProjects = existingProjects.keySet()
                .stream()
                .map(projectName -> projectName.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        } else {
            this.existingProjects = Collections.emptyList();
        }

        // Both collections refer to the old components, so they are emptied before removeAll and
        // initialize create new ones.
        invalidFields.clear();
        submitConsumers.clear();

        // removeAll is not overridden, so it clears the form's own children (nav bar, scroll pane,
        // button row); initialize then builds a fresh innerPanel.
        removeAll();
        initialize();
    }

    private void addProjectSettingsPanel() {
        JLabel projectHeader = new JLabel(BundleUtil.i18n("ProjectDialog.NewEdit.Project.Header"));
        projectHeader.setFont(SECTION_HEADER_FONT);

        var innerName = new JTextField(openedManifest == null ? null : openedManifest.getName());
        var nameField = new ValidatedFormTextField(innerName) {
            @Override
            protected String validate(String textValue) {
                // Both checks run on every edit; the collision check is tested first, so a taken
                // name shows the collision message even when it is also malformed.
                Optional<String> validatorResult = validateProjectName(textValue);
                boolean isCollision = existingProjects.contains(textValue.toLowerCase(Locale.ROOT));

                // For example, typing "Demo" while "demo" exists matches the lower-cased list and
                // returns the collision text with a red border.
                if (isCollision) {
                    innerName.setBorder(INVALID_TEXTFIELD_BORDER);
                    return BundleUtil.i18n("ProjectDialog.NewEdit.ProjectName.Collision");
                }

                if (validatorResult.isEmpty()) {
                    innerName.setBorder(VALID_TEXTFIELD_BORDER);
                    return null;
                } else {
                    String errorKey = validatorResult.get();
                    innerName.setBorder(INVALID_TEXTFIELD_BORDER);
                    // The validator's key selects the message, e.g. "Invalid" becomes the bundle
                    // key "ProjectDialog.NewEdit.ProjectName.Invalid".
                    return BundleUtil.i18n("ProjectDialog.NewEdit.ProjectName." + errorKey);
                }
            }
        };
        innerName.setBorder(VALID_TEXTFIELD_BORDER);
        innerName.setFont(DEFAULT_FONT);
        // Deferred until the event queue runs, after the form is assembled, so the name field gets
        // the initial focus.
        EventQueue.invokeLater(innerName::requestFocus);
        nameField.setOnlyShowInvalid(false);
        nameField.setPreferredSize(new Dimension(100, 32));
        nameField.setName(BundleUtil.i18n("ProjectDialog.NewEdit.ProjectName.Input"));
        nameField.setToolTipText(BundleUtil.i18n("ProjectDialog.NewEdit.ProjectName.Tooltip"));

        var nameInputGroup = new InputGroup("ProjectDialog.NewEdit.ProjectName", nameField);

        // A new form starts with an empty name, which fails the pattern check; this deferred step
        // clears that first error state and hides the requirements text so the form does not open
        // showing an error.
        if (openedManifest == null) {
            EventQueue.invokeLater(() -> {
                nameField.markValid();
                innerName.setBorder(VALID_TEXTFIELD_BORDER);
                if (nameInputGroup.requirementsLabel != null) {
                    nameInputGroup.requirementsLabel.setVisible(false);
                }
            });
        }

        // The name goes straight to the create manifest, while title, description, parent and
        // inheritable go to the manifest builder.
        submitConsumers.put(innerName::getText, newCreateManifest::setName);

        nameField.addValidationStateListener(
            state -> markComponentValidity(nameField.getField(), state == null));

        var innerTitle = new JTextField(openedManifest == null ? null : openedManifest.getProjectManifest().title());
        var titleField = new ValidatedFormTextField(innerTitle) {
            @Override
            protected String validate(String textValue) {
                // Title has no rules, so validation always passes.
                return null;
            }
        };
        innerTitle.setBorder(VALID_TEXTFIELD_BORDER);
        innerTitle.setFont(DEFAULT_FONT);
        titleField.setOnlyShowInvalid(true);
        titleField.setPreferredSize(new Dimension(100, 32));
        titleField.setName(BundleUtil.i18n("ProjectDialog.NewEdit.ProjectTitle.Input"));
        titleField.setToolTipText(BundleUtil.i18n("ProjectDialog.NewEdit.ProjectTitle.Tooltip"));

        InputGroup titleInputGroup = new InputGroup("ProjectDialog.NewEdit.ProjectTitle", titleField);
        submitConsumers.put(innerTitle::getText, newProjectManifestBuilder::setTitle);

        String value = (openedManifest == null) ? null : openedManifest.getProjectManifest().description();
        JTextArea textArea = (value == null ? new JTextArea() : new JTextArea(value)
        );
        textArea.setBorder(
            BorderFactory.createCompoundBorder(
                VALID_LINE_BORDER,
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
            ));

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(DEFAULT_FONT);
        textArea.setTabSize(4);
        textArea.setMinimumSize(new Dimension(100, 50));
        textArea.setName(BundleUtil.i18n("ProjectDialog.NewEdit.Description.Input"));
        textArea.setToolTipText(BundleUtil.i18n("ProjectDialog.NewEdit.Description.Tooltip"));

        // The description area gets no requirements label; the false argument stops InputGroup
        // from casting it to ValidatedField.
        InputGroup description = new InputGroup("ProjectDialog.NewEdit.Description", textArea, false);
        submitConsumers.put(textArea::getText, newProjectManifestBuilder::setDescription);

        JPanel projectTopPanel = new JPanel(
            new MigLayout(
                "ins 0, fill, wrap 2, gapx 16px, aligny top",
                "[fill, grow][fill, grow]",
                "[][shrink][shrink, fill, grow]"
            )
        );
        projectTopPanel.add(projectHeader, "span 2, gapy 0 8");
        projectTopPanel.add(nameInputGroup);
        projectTopPanel.add(titleInputGroup, "ay top");
        projectTopPanel.add(description, "span 2, shpy 200, growy, pushy");

        InputGroup templateInputGroup = null;
        // Templates are offered only when creating; an import keeps the content it already has.
        if (openedManifest == null) {
            ValidatedWorkerComboBox<ExampleProject> projectTemplateComboBox =
                new ValidatedWorkerComboBox<>(null, "ProjectDialog.NewEdit.ProjectTemplate", "", false, WARN, false) {
                    @Override
                    protected List<ExampleProject> doInBackground() {
                        // Stays null if the fetch or parse throws, after the failure is logged as
                        // a warning.
                        List<ExampleProject> exampleProjectList = null;
                        try {
                            var reader = new InputStreamReader(
                                fetch("https://api.templates.example/v2/ignition/projects"),
                                StandardCharsets.UTF_8
                            );

                            var response = new Gson().fromJson(reader, ExampleProjectsResponse.class);

                            // Keeps only templates whose required modules are all installed and
                            // whose version limits fit the running platform, then sorts them by
                            // name.
                            var projects = response.projects
                                .stream()
                                .filter(example -> requiredModulesInstalled(example, moduleIds))
                                .filter(example -> withinVersionRequirements(example,
                                    BundleUtil.get().getPlatformVersion()))
                                .sorted(Comparators.alphaNumeric(p -> p.name));

                            // A leading null entry lets the user choose no template; the renderer
                            // leaves it to the default cell text.
                            exampleProjectList = Stream.concat(Stream.of((ExampleProject) null), projects).collect(
                                Collectors.toList());
                        } catch (Exception ex) {
                            LOGGER.warn("Unable to list template projects. Check internet connection.", ex);
                        }
                        return exampleProjectList;
                    }
                };

            templateInputGroup =
                new InputGroup("ProjectDialog.NewEdit.ProjectTemplate", projectTemplateComboBox, false);
            // Each selection is stored in exampleProject, which submit copies into the manifest; a
            // null selection means no template.
            Listen.toCombobox(
                projectTemplateComboBox.getInnerComboBox(),
                selectedExampleProject -> exampleProject = selectedExampleProject
            );
            projectTemplateComboBox.getInnerComboBox().setRenderer(new ExampleProjectRenderer());
        }

        // A failed parent listing is shown as an error when importing and as a warning when
        // creating.
        ValidatedWorkerComboBox.AttentionLevel level =
            (openedManifest != null) ? ValidatedWorkerComboBox.AttentionLevel.ERROR : WARN;

        // When importing, the opened manifest's parent is the initial selection; when creating, no
        // parent is preselected.
        parentProjectComboBox = new ValidatedWorkerComboBox<>(
            (openedManifest == null) ? null : openedManifest.getProjectManifest().parent(),
            "ProjectDialog.NewEdit.ParentProject",
            "errors.ErrorListingParentProjects", openedManifest != null, level) {
            @Override
            protected List<String> doInBackground() {
                // Only projects marked inheritable can be parents; the null inserted at index 0 is
                // the "no parent" entry.
                List<String> projects = existingProjectManifests.entrySet()
                    .stream()
                    .filter(v -> v.getValue().inheritable())
                    .map(Map.Entry::getKey)
                    .sorted(Comparators.alphaNumeric(false))
                    .collect(Collectors.toList());
                projects.add(0, null);
                return projects;
            }
        };
        // The parent combo counts as invalid only when its state is non-null and it reports a
        // blocking error, so a warning alone does not disable the button.
        parentProjectComboBox.addValidationStateListener(
            state -> markComponentValidity(parentProjectComboBox.getInnerComboBox(),
                state == null || !parentProjectComboBox.blockingError()));

        // The selected item is read directly from the inner combo, so choosing the null entry
        // writes a null parent.
        submitConsumers.put(
            () -> (String) parentProjectComboBox.getInnerComboBox().getSelectedItem(),
            newProjectManifestBuilder::setParent
        );

        InputGroup parentProject = new InputGroup("ProjectDialog.NewEdit.ParentProject", parentProjectComboBox);

        JCheckBox inheritable =
            new JCheckBox(BundleUtil.i18n("ProjectDialog.NewEdit.InheritableProject.Text"));
        inheritable.setFocusPainted(false);
        inheritable.setSelected((openedManifest != null) && openedManifest.getProjectManifest().inheritable());
        inheritable.setHorizontalAlignment(SwingConstants.RIGHT);
        // The consumer ignores the string it is given and reads the checkbox again; the supplier
        // exists only so this setting takes part in submit.
        submitConsumers.put(
            () -> Boolean.toString(inheritable.isSelected()),
            val -> newProjectManifestBuilder.setInheritable(inheritable.isSelected())
        );

        JPanel inheritableSubPanel =
            new JPanel(new MigLayout("ins 16 0 0 0, fill, left", "[][grow, fill]", "[grow, fill]"));
        inheritableSubPanel.setBackground(IgnitionLookAndFeel.Colors.Base100);
        inheritableSubPanel.setOpaque(false);

        inheritableSubPanel.add(inheritable);

        JLabel tooltipLabel = new JLabel(VectorIcons.get("info"));
        tooltipLabel.setHorizontalAlignment(SwingConstants.LEADING);
        tooltipLabel.setToolTipText(
            String.join(
                "<br>",
                MultiLineStringUtil.toMultiLineStringFormat(
                    BundleUtil.i18n("ProjectDialog.NewEdit.InheritableProject.Tooltip"),
                    true
                )
            )
        );

        inheritableSubPanel.add(tooltipLabel);

        JPanel projectBottomPanel = new JPanel(
            new MigLayout(
                "ins 0, fill, wrap 3, gapx 16px, aligny top",
                "[fill, grow, sg][fill, grow, sg][fill, grow, sg]"
            )
        );

        // When creating, the template and parent groups each take one column; when importing, the
        // parent group spans both, so the checkbox stays in the third column either way.
        if (openedManifest == null) {
            assert templateInputGroup != null;
            projectBottomPanel.add(templateInputGroup);
            projectBottomPanel.add(parentProject);
        } else {
            projectBottomPanel.add(parentProject, "span 2");
        }

        projectBottomPanel.add(inheritableSubPanel);

        JPanel projectPanel = new JPanel(new MigLayout("ins 0, fill, wrap 1", "[fill, grow]"));
        projectPanel.add(projectTopPanel, "growy, pushy");
        projectPanel.add(projectBottomPanel);

        this.add(projectPanel);
    }

    /**
     * Builds the four default-connection combos, each filled by a background lookup, and ties each
     * one to the parent combo so inherited values are shown.
     */
    private void addConnectionsPanel() {
        JPanel connectionPanel = new JPanel(
            new MigLayout(
                "ins 0, fill, wrap 3, gapx 16px, aligny top",
                "[fill, grow][fill, grow][fill, grow]"
            )
        );
        connectionPanel.setBorder(SPACER);

        JLabel connectionsHeader = new JLabel(BundleUtil.i18n("ProjectDialog.NewEdit.Connection.Header"));
        connectionsHeader.setFont(SECTION_HEADER_FONT);

        connectionPanel.add(connectionsHeader, "wrap, gap 0 0 16 8");

        String userSourceGroupKey = "ProjectDialog.NewEdit.UserSource";
        // getItemOrDefault calls this supplier only when openedManifest is set, so the lambda
        // never runs on a null manifest.
        String userSource = getItemOrDefault(() -> openedManifest.getGlobalProps().getAuthProfileName(), "default");
        ValidatedWorkerComboBox<String> userSourceComboBox =
            new ValidatedWorkerComboBox<>(
                userSource, userSourceGroupKey, "errors.ErrorListingUserSources", false, WARN) {
                @Override
                protected List<String> doInBackground() {
                    var options =
                        PlatformRpcInstances.USERS_RPC.getUserSources()
                            .stream()
                            .map(UserSourceMeta::getName)
                            .collect(Collectors.toCollection(ArrayList::new));

                    options.add(0, null);
                    return options;
                }

                @Override
                protected void done(List<String> values) {
                    // For a new project whose preset default is not among the loaded names, a list
                    // of exactly one real entry picks it: for instance [null, "corp"] with
                    // "default" missing selects "corp", while [null, "a", "b"] leaves nothing
                    // selected.
                    if (!values.contains(userSource) && openedManifest == null) {
                        selectedValue = values.size() == 2 ? values.get(1) : null;
                    }
                    super.done(values);
                }
            };

        var userSourceGroup = new InputGroup(userSourceGroupKey, userSourceComboBox);
        connectionPanel.add(userSourceGroup);
        // Wires the header icon to this combo's selection and to parent-project changes;
        // parentProjectComboBox is already built at this point.
        listenToParentProjectChange(userSourceComboBox, userSourceGroup.inputNameLabel.icon);
        submitConsumers.put(userSourceComboBox::getCurrentValue,
            newCreateManifest.getGlobalProps()::setAuthProfileName);

        String databaseGroupKey = "ProjectDialog.NewEdit.DefaultDatabase";
        // No database is preselected unless an opened project supplies one or its parent makes the
        // value inherited.
        var database = getItemOrDefault(() -> openedManifest.getGlobalProps().getDefaultDatasourceName(), null);
        var databaseComboBox =
            new ValidatedWorkerComboBox<>(database, databaseGroupKey, "errors.ErrorListingDatasources", false, WARN) {
                @Override
                protected List<String> doInBackground() throws Exception {
                    var options = PlatformRpcInstances.DATASOURCE_RPC.getDatasources()
                        .stream()
                        .map(DatasourceMetaInfo::name)
                        .sorted(Comparators.alphaNumeric(false))
                        .collect(Collectors.toCollection(ArrayList::new));

                    options.add(0, null);
                    return options;
                }

                @Override
                protected void done(List<String> values) {
                    if (!values.contains(userSource) && openedManifest == null) {
                        selectedValue = values.size() == 2 ? values.get(1) : null;
                    }
                    super.done(values);
                }
            };

        var databaseInputGroup = new InputGroup(databaseGroupKey, databaseComboBox);
        connectionPanel.add(databaseInputGroup);
        listenToParentProjectChange(databaseComboBox, databaseInputGroup.inputNameLabel.icon);
        submitConsumers.put(
            databaseComboBox::getCurrentValue,
            newCreateManifest.getGlobalProps()::setDefaultDatasourceName
        );

        String tagProviderGroupKey = "ProjectDialog.NewEdit.DefaultTagProvider";
        String tagProvider =
            getItemOrDefault(() -> openedManifest.getGlobalProps().getDefaultSQLTagsProviderName(), "default");
        var tagProviderComboBox =
            new ValidatedWorkerComboBox<>(tagProvider, tagProviderGroupKey, "errors.ErrorListingTagProviders", false,
                WARN) {
                @Override
                protected List<String> doInBackground() throws Exception {
                    List<String> options = new ArrayList<>(PlatformRpcInstances.TAG_PROVIDER_RPC.getTagProviders());
                    // The "System" provider is never offered as a default.
                    options.remove("System");
                    options.sort(Comparators.alphaNumeric(false));

                    options.add(0, null);
                    return options;
                }

                @Override
                protected void done(List<String> values) {
                    if (!values.contains(tagProvider) && openedManifest == null) {
                        selectedValue = values.size() == 2 ? values.get(1) : null;
                    }
                    super.done(values);

                }
            };
        var tagProviderInputGroup = new InputGroup(tagProviderGroupKey, tagProviderComboBox);
        connectionPanel.add(tagProviderInputGroup);
        listenToParentProjectChange(tagProviderComboBox, tagProviderInputGroup.inputNameLabel.icon);
        submitConsumers.put(tagProviderComboBox::getCurrentValue,
            newCreateManifest.getGlobalProps()::setDefaultSQLTagsProviderName);

        String idpGroupKey = "ProjectDialog.NewEdit.DefaultIdentityProvider";
        // Like the other connections, the preset is "default" for a new project, the opened value
        // on import, or the inherited text when the opened project's parent exists.
        String idp = getItemOrDefault(() -> openedManifest.getGlobalProps().getIdp(), "default");
        var idpComboBox =
            new ValidatedWorkerComboBox<>(idp, idpGroupKey, "errors.ErrorListingIdentityProviders", false, WARN) {
                @Override
                protected List<String> doInBackground() {
                    var options = PlatformRpcInstances.USERS_RPC.getIdentityProviders()
                        .stream()
                        .map(IdentityProviderMeta::getName)
                        .collect(Collectors.toCollection(ArrayList::new));

                    options.add(0, null);
                    return options;
                }

                @Override
                protected void done(List<String> values) {
                    if (!values.contains(idp) && openedManifest == null) {
                        selectedValue = values.size() == 2 ? values.get(1) : null;
                    }
                    super.done(values);

                }
            };

        var idpInputGroup = new InputGroup(idpGroupKey, idpComboBox);
        connectionPanel.add(idpInputGroup);
        listenToParentProjectChange(idpComboBox, idpInputGroup.inputNameLabel.icon);
        submitConsumers.put(idpComboBox::getCurrentValue, newCreateManifest.getGlobalProps()::setIdp);

        // Goes through the overridden add, so the section lands in innerPanel below the project
        // section.
        this.add(connectionPanel, "gap 0 0 8 0");
    }

    /**
     * Keeps a connection combo's header icon and first entry in step with both its own selection
     * and the parent-project combo.
     */
    private void listenToParentProjectChange(ValidatedWorkerComboBox<String> comboBox, JLabel headerLabel) {
        // update the tooltip/icon
        Listen.toCombobox(comboBox.getInnerComboBox(),
            new DropdownIconUpdater(parentProjectComboBox, comboBox, headerLabel));

        // update the default option and the header icon/tooltip
        parentProjectComboBox.getInnerComboBox().addItemListener(e -> {
            // Selecting a parent "Base" turns the combo's first entry into "<inherited from Base>"
            // and selects it. Swing reports a switch from one parent to another as DESELECTED for
            // the old one followed by SELECTED for the new, so the new parent's text ends up in
            // place.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateDefaultItem(comboBox, String.format(INHERITED_VALUE_TEMPLATE, e.getItem()));

                headerLabel.setIcon(INHERITED_ICON);
                headerLabel.setToolTipText(BundleUtil.i18n("ProjectDialog.NewEdit.Inherited.Tooltip"));
            } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                updateDefaultItem(comboBox, null);

                headerLabel.setIcon(null);
                headerLabel.setToolTipText(null);
            }
        });
    }

    /**
     * Chooses a connection combo's starting value in this order: the inherited text when the
     * opened project's parent exists, the opened project's own value, and for a new project the
     * given default. For example, an opened project with parent "Base" present in the map starts
     * at "<inherited from Base>".
     */
    private String getItemOrDefault(
        Supplier<String> openedSupplier,
        String defaultValue
    ) {
        boolean isOpenedProject = (openedManifest != null);
        var parentProject = (isOpenedProject) ? openedManifest.getProjectManifest().parent() : null;
        var inheritedString = String.format(INHERITED_VALUE_TEMPLATE, (parentProject == null) ? "" : parentProject);
        // The parent name is lower-cased before it is looked up as a key in
        // existingProjectManifests.
        boolean hasParent =
            parentProject != null && existingProjectManifests.containsKey(parentProject.toLowerCase(Locale.ROOT));

        if (hasParent) {
            return inheritedString;
        } else if (isOpenedProject) {
            return openedSupplier.get();
        } else {
            return defaultValue;
        }
    }

    /**
     * Gives the dialog the create/import button so it can act as the default button for Enter.
     */
    public JButton getDefaultButton() {
        return createImport;
    }

    /**
     * Undoes the building state set when the button was pressed, so the user can submit again
     * after a failed save.
     */
    public void setRetry() {
        createImport.setBackground(IgnitionLookAndFeel.Colors.Base100);
        createImport.setText(BundleUtil.i18n("ProjectDialog.NewEdit.CreateImport.Retry"));
        createImport.setEnabled(true);
    }

    /**
     * Must run on a fully built form: each supplier reads a live component, and the builder is
     * built only after every consumer has written into it.
     */
    private void submit() {

        // Each pair writes a different property, so the HashMap's unspecified iteration order does
        // not change the result.
        submitConsumers.forEach((supplier, consumer) -> consumer.accept(supplier.get()));
        newCreateManifest.setExampleProject(exampleProject);
        // Built only now, after the title, description, parent and inheritable consumers have run
        // on the builder.
        newCreateManifest.setProjectManifest(newProjectManifestBuilder.build());

        // Passes this form too, so the callback can call setRetry if saving fails.
        saveCallback.accept(newCreateManifest, this);
    }

    /**
     * This override lets us place components inside the innerPanel instead of "this".
     */
    @Override
    public void add(@NonNull Component comp, Object constraints) {
        innerPanel.add(comp, constraints);
    }

    /**
     * Like the two-argument variant, sends components to innerPanel; this one returns the
     * component as Container.add does.
     */
    @Override
    public Component add(@NonNull Component comp) {
        innerPanel.add(comp);
        return comp;
    }

    /**
     * Adds a component at most once and removes it on success; for example, an invalid name
     * followed by a fixed name takes the list from one entry back to empty and re-enables the
     * button.
     */
    private void markComponentValidity(JComponent component, boolean valid) {
        if (valid) {
            invalidFields.remove(component);
        } else if (!invalidFields.contains(component)) {
            invalidFields.add(component);
        }

        createImport.setEnabled(invalidFields.isEmpty());
    }

    /**
     * Index 0 holds the placeholder added by doInBackground (null, or an earlier inherited text);
     * it is replaced rather than a second entry being added.
     */
    private static void updateDefaultItem(ValidatedWorkerComboBox<String> box, String newDefault) {
        JComboBox<String> comboBox = box.getInnerComboBox();
        // Guards the removal for a combo whose background load has not yet filled its model.
        if (comboBox.getModel().getSize() > 0) {
            comboBox.removeItemAt(0);
        }
        // A non-null default is selected at once so it shows as the value; a null placeholder
        // instead resets the combo.
        comboBox.insertItemAt(newDefault, 0);
        if (newDefault != null) {
            comboBox.setSelectedIndex(0);
        } else {
            box.reset();
        }
    }

    /**
     * Returns the message-key suffix for a bad name, or empty for a good one.
     */
    private static Optional<String> validateProjectName(String name) {
        // The name must begin with a letter or underscore and then use only letters, digits,
        // underscores and hyphens, with at most 255 characters: "my_proj-2" passes, while "2proj"
        // or "my proj" gives "Invalid".
        if (!Pattern.compile("[A-Za-z_][A-Za-z0-9_-]*").matcher(name).matches() || name.length() > 255) {
            return Optional.of("Invalid");
        } else if (INVALID_WINDOWS_FILENAMES.contains(name.toUpperCase())) {
            return Optional.of("InvalidWindows");
        } else {
            return Optional.empty();
        }
    }

    /**
     * A template with no module list is always accepted; otherwise each listed ID is translated
     * and all of them must be installed.
     */
    static boolean requiredModulesInstalled(ExampleProject proj, Set<String> moduleIds) {
        if (proj.modules != null) {
            List<String> translatedModuleIds =
                proj.modules.stream().map(ModuleIdTranslations::translate).collect(Collectors.toList());

            return moduleIds.containsAll(translatedModuleIds);
        }

        return true;
    }

    /**
     * Rejects a template when the platform version reports the template's version as a future
     * version, or when a maxVersion is given and it reports the platform version as a future
     * version.
     */
    static boolean withinVersionRequirements(ExampleProject proj, Version platformVersion) {
        var version = Version.parse(proj.version);
        return !platformVersion.isFutureVersion(version)
            && (proj.maxVersion == null || !Version.parse(proj.maxVersion).isFutureVersion(platformVersion));
    }

    /**
     * Sets a connection combo's header icon from its selected value: inherited for "<inherited
     * ..." entries, overridden when both this combo and the parent combo have a non-null
     * selection, and no icon otherwise.
     */
    private static class DropdownIconUpdater implements Consumer<String> {

        private final ValidatedWorkerComboBox<String> projectCombo;
        private final ValidatedWorkerComboBox<String> itemDropdown;
        private final JLabel itemLabel;

        public DropdownIconUpdater(ValidatedWorkerComboBox<String> projectCombo,
            ValidatedWorkerComboBox<String> itemDropdown, JLabel itemLabel) {
            this.projectCombo = projectCombo;
            this.itemDropdown = itemDropdown;
            this.itemLabel = itemLabel;
        }

        @Override
        public void accept(String value) {
            if (value.startsWith("<inherited")) {
                itemLabel.setIcon(INHERITED_ICON);
                itemLabel.setToolTipText(BundleUtil.i18n("ProjectDialog.NewEdit.Inherited.Tooltip"));
            } else if (itemDropdown.getInnerComboBox().getSelectedItem() != null && projectCombo.getInnerComboBox()
                .getSelectedItem() != null) {
                itemLabel.setIcon(OVERRIDDEN_ICON);
                itemLabel.setToolTipText(BundleUtil.i18n("ProjectDialog.NewEdit.Overridden.Tooltip"));
            } else {
                itemLabel.setIcon(null);
                itemLabel.setToolTipText(null);
            }

        }
    }

    /**
     * Shows each template by name, abbreviated to 32 characters, with its description as the
     * tooltip.
     */
    private static class ExampleProjectRenderer extends ComboListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus
        ) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // The null "no template" entry keeps whatever the superclass rendered for it.
            if (value != null) {
                ExampleProject project = (ExampleProject) value;
                setForeground(IgnitionLookAndFeel.Colors.Base900);
                setText(StringUtils.abbreviate(project.name, 32));
                setToolTipText(project.description);
            }

            return this;
        }
    }

    /**
     * Stacks a caption row with an icon, the input, and optionally a validation message, inside
     * one column that stays between 100 and 200 pixels at its preferred width.
     */
    private static class InputGroup extends JPanel {
        public final @Nullable RequirementsLabel requirementsLabel;
        public final InputNameLabel inputNameLabel;

        private InputGroup(String groupKey, ValidatedFormTextField component) {
            this(groupKey, component, true);
        }

        private InputGroup(String groupKey, ValidatedWorkerComboBox<?> component) {
            this(groupKey, component, false);
        }

        /**
         * hasRequirements may be true only when component is a ValidatedField, because the
         * requirements label casts it; only the text-field constructor passes true.
         */
        private InputGroup(String groupKey, JComponent component, boolean hasRequirements) {
            // hidemode 3 removes a hidden requirements label from the layout, so a field without a
            // message takes no extra height.
            super(
                new MigLayout(
                    "ins 0, fill, wrap 1, ax left, hidemode 3",
                    "[grow,fill,center,100:200:n]",
                    "[][grow, fill, push][]"
                )
            );

            setBackground(IgnitionLookAndFeel.Colors.Base100);
            inputNameLabel = new InputNameLabel(
                BundleUtil.i18n(groupKey + ".Category"),
                BundleUtil.i18n(groupKey + ".Tooltip")
            );

            add(inputNameLabel);
            add(component);

            if (hasRequirements) {
                requirementsLabel = new RequirementsLabel((ValidatedField) component);
                add(requirementsLabel);
            } else {
                requirementsLabel = null;
            }
        }
    }

    /**
     * Caption row whose left icon label is set by the inherited/overridden logic; it is empty
     * until then.
     */
    private static class InputNameLabel extends JPanel {
        private final JLabel icon;

        private InputNameLabel(String text, String tooltip) {
            super(new MigLayout("ins 0, fill, wrap 2, gap 0 0 0 0, ax left, hidemode 2", "[][grow, left]"));

            JLabel groupLabel = new JLabel(text);
            groupLabel.setToolTipText(String.join("<br>", MultiLineStringUtil.toMultiLineStringFormat(tooltip)));
            groupLabel.setFont(DEFAULT_FONT);
            groupLabel.setForeground(IgnitionLookAndFeel.Colors.Base900);

            icon = new JLabel();
            // Keeps the row at least 18 pixels tall so the caption does not shift when an icon
            // appears or disappears.
            this.setMinimumSize(new Dimension(0, 18));

            add(icon);
            add(groupLabel);
        }
    }

    /**
     * Hidden validation text under a field that appears with the field's message whenever
     * validation fails.
     */
    private static class RequirementsLabel extends JLabel {
        private RequirementsLabel(ValidatedField field) {
            setVisible(false);
            setFont(DEFAULT_FONT.deriveFont(10f));
            setForeground(IgnitionLookAndFeel.Colors.Base900);
            // A null message means the field is valid, so the label hides; any other message is
            // shown as the text.
            field.addValidationStateListener(message -> {
                if (message == null) {
                    setVisible(false);
                } else {
                    setVisible(true);
                    setText(message);
                }
            });
        }
    }
}
