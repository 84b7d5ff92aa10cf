/*
 * Builds the Swing form used to create a new project or to import an opened one, with inputs for
 * name, title, description, an optional template, a parent project, an inheritable flag and four
 * gateway-backed connection defaults. Each input registers a supplier and consumer pair in
 * submitConsumers, and submitting copies every current value into the new
 * OpenCreateProjectManifest or its ProjectManifest builder before handing the result to the save
 * callback. Validation listeners keep a list of invalid components, and the create or import
 * button is enabled only while that list is empty. Choosing a parent project swaps the first entry
 * of each connection combo box for an inherited placeholder and updates its header icon, while
 * background workers fill the template and connection lists.
 */
package com.garvozo.ignition.designer.gui.opencreate;

import static com.garvozo.ignition.common.BundleUtil.i18n;
import static com.garvozo.ignition.designer.gui.opencreate.ProjectPanel.BOLD_HEADER_FONT;
import static com.garvozo.ignition.designer.gui.opencreate.ProjectPanel.DEFAULT_FONT;
import static java.lang.String.format;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectManifest.Builder;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ModuleIdTranslations;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.garvozo.ignition.designer.ProjectDialog;
import com.garvozo.ignition.designer.ProjectDialog.ExampleProject;
import com.garvozo.ignition.designer.ProjectDialog.ExampleProjectsResponse;
import com.garvozo.ignition.designer.ProjectDialog.OpenCreateProjectManifest;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.opencreate.form.ProjectFormComboBoxUI;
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
import java.io.Reader;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Everything added through this panel's own add methods lands in the scrollable innerPanel; only
 * initialize uses super.add to place the nav bar, the scroll pane and the button row in the outer
 * BorderLayout regions.
 */
public class ProjectInfoForm extends JPanel {
    private static final Font SECTION_HEADER_FONT = new Font(Font.DIALOG, Font.PLAIN, 14);
    private static final Border INVALID_LINE_BORDER = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.IconNegative,
        1);
    private static final Border VALID_LINE_BORDER = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500,
        1);
    /**
     * A 10 px left-only matte in the background color, nested inside the line border of text
     * fields so that typed text does not touch the outline.
     */
    private static final Border PADDED_BORDER = BorderFactory.createMatteBorder(
        0, 10, 0, 0,
        IgnitionLookAndFeel.Colors.Base000
    );
    private static final Border INVALID_TEXTFIELD_BORDER = BorderFactory.createCompoundBorder(
        INVALID_LINE_BORDER,
        PADDED_BORDER
    );
    private static final Border VALID_TEXTFIELD_BORDER = BorderFactory.createCompoundBorder(
        VALID_LINE_BORDER,
        PADDED_BORDER
    );
    private static final Border SPACER = BorderFactory.createMatteBorder(1, 0, 0, 0,
        IgnitionLookAndFeel.Colors.Base300
    );
    
    /**
     * A parent named "Base" gives "<inherited from Base>"; DropdownIconUpdater recognises
     * inherited values by the "<inherited" prefix, so the start of this template and that check
     * must change together.
     */
    private static final String INHERITED_VALUE_TEMPLATE = "<inherited from %s>";
    private static final VectorIcon OVERRIDDEN_ICON = VectorIcons.get("resource-overridden");
    private static final VectorIcon INHERITED_ICON = VectorIcons.get("resource-inherited");
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(ProjectInfoForm.class.getSimpleName());


    /**
     * Each key is a distinct lambda or method-reference object, so entries never collide, but
     * HashMap gives no order; this is harmless because each consumer writes a different property.
     * The map is cleared in reinitialize so closures over discarded components are not submitted.
     */
    private final Map<Supplier<String>, Consumer<String>> submitConsumers = new HashMap<>();
    /**
     * Created once per form and never replaced, including by reinitialize, so each submit
     * overwrites its fields in place and hands the same object to the save callback.
     */
    private final OpenCreateProjectManifest newCreateManifest = new OpenCreateProjectManifest();
    /**
     * Starts empty for a new project or as a copy of the opened manifest; the form's setters are
     * applied to it on submit and then build() produces the manifest.
     */
    private final Builder newProjectManifestBuilder;

    /**
     * Null means create mode and non-null means import mode; initialize and the panel builders
     * branch on this to choose labels, the template picker and initial values.
     */
    private @Nullable OpenCreateProjectManifest openedManifest;
    /**
     * Kept in sync by the template combo box listener; it stays null when the blank first entry is
     * chosen or when the template list never loads.
     */
    private ExampleProject exampleProject;
    /**
     * Names are stored lower-cased so lookups are case-insensitive: with a project "Demo" present,
     * typing "DEMO" is reported as a collision.
     */
    private List<String> existingProjects;

    private final Runnable cancelCallback;
    private final BiConsumer<OpenCreateProjectManifest, ProjectInfoForm> saveCallback;

    /**
     * Holds each component whose last validation failed, at most once each; markComponentValidity
     * drives the button's enabled state from its size.
     */
    private final List<JComponent> invalidFields = new ArrayList<>();

    private final Set<String> moduleIds;
    private JPanel innerPanel;
    private AntialiasButton createImport;
    private ValidatedWorkerComboBox<String> parentProjectComboBox;
    /**
     * Read by the parent combo box worker to list the inheritable projects; reinitialize replaces
     * it, using an empty map for null.
     */
    private Map<String, ProjectManifest> existingProjectManifests;

    /**
     * Builds no components: innerPanel and createImport stay null until reinitialize runs, so that
     * call must come before the form is shown, before the add overrides are used and before
     * getDefaultButton is relied on.
     */
    public ProjectInfoForm(
        @NotNull Set<String> moduleIds,
        @NotNull Map<String, ProjectManifest> existingProjectManifests,
        @NotNull Runnable cancelCallback,
        @NotNull BiConsumer<OpenCreateProjectManifest, ProjectInfoForm> saveCallback
    ) {
        super(new BorderLayout());


        this.moduleIds = moduleIds;
        this.existingProjectManifests = existingProjectManifests;
        this.cancelCallback = cancelCallback;
        this.saveCallback = saveCallback;
        this.newProjectManifestBuilder = ProjectManifest.newBuilder();
        this.existingProjects = existingProjectManifests.keySet().stream()
            .map(projectName -> projectName.toLowerCase(Locale.ROOT))
            .collect(Collectors.toList());
    }

    /**
     * Unlike the other constructor it builds the user interface immediately, after seeding the
     * builder and the new manifest from the opened one.
     */
    public ProjectInfoForm(
        @NotNull Set<String> moduleIds,
        @NotNull OpenCreateProjectManifest openedManifest,
        @NotNull Map<String, ProjectManifest> existingProjectManifests,
        @NotNull Runnable cancelCallback,
        @NotNull BiConsumer<OpenCreateProjectManifest, ProjectInfoForm> saveCallback
    ) {
        super(new BorderLayout());

        this.moduleIds = moduleIds;
        this.cancelCallback = cancelCallback;
        this.saveCallback = saveCallback;
        this.openedManifest = openedManifest;
        this.existingProjectManifests = existingProjectManifests;
        this.existingProjects = existingProjectManifests.keySet().stream()
            .map(projectName -> projectName.toLowerCase(Locale.ROOT))
            .collect(Collectors.toList());
        // Copying the opened manifest keeps properties that have no input on this form at their
        // imported values.
        this.newProjectManifestBuilder = ProjectManifest.newBuilder()
            .copyFrom(openedManifest.getProjectManifest());
        // Resources and global props are carried over as-is; the connection consumers later write
        // into these same global props on submit.
        this.newCreateManifest.setResources(openedManifest.getResources());
        this.newCreateManifest.setGlobalProps(openedManifest.getGlobalProps());

        initialize();
    }

    /**
     * Assembles the nav bar, the scrolling inner panel and the cancel and create row. createImport
     * is assigned before the section panels are built because validation listeners registered
     * there call markComponentValidity, which enables or disables that button.
     */
    private void initialize() {

        innerPanel = new JPanel(new MigLayout("ins 16 32 0 32, fill, wrap 1, gapx 16px, aligny top",
            "[fill, grow]",
            "[fill, grow][]"
        ));
        innerPanel.setBackground(IgnitionLookAndFeel.Colors.Base100);


        // Disables the button and shows a building label before submit, so repeated clicks cannot
        // submit again; setRetry is what re-enables it.
        AbstractAction createImportAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createImport.setText(i18n("ProjectDialog.NewEdit.CreateImport.Building"));
                createImport.setBackground(IgnitionLookAndFeel.Colors.Base100);
                createImport.setEnabled(false);
                submit();
            }
        };

        String headerText;
        // Create mode gets a create label with mnemonic C, and import mode an import label with
        // mnemonic I, along with matching header text.
        if (openedManifest == null) {
            createImport = new AntialiasButton(i18n("ProjectDialog.NewEdit.CreateProject"));
            createImport.setMnemonic(KeyEvent.VK_C);
            headerText = i18n("ProjectDialog.NewEdit.Header.New");
        } else {
            createImport = new AntialiasButton(i18n("ProjectDialog.NewEdit.ImportProject"));
            createImport.setMnemonic(KeyEvent.VK_I);
            headerText = i18n("ProjectDialog.NewEdit.Header.Import");
        }

        createImport.setName(i18n("ProjectDialog.NewEdit.CreateImport.InputName"));
        createImport.addActionListener(createImportAction);
        createImport.setDefaultCapable(true);
        createImport.setPreferredSize(new Dimension(157, 32));

        JLabel header = new JLabel(headerText, SwingConstants.CENTER);
        header.setFont(BOLD_HEADER_FONT);

        NavBar navBar = new NavBar(
            NavBar.backButton((e) -> cancelCallback.run()),
            header,
            null
        );

        // super.add is required here because this class overrides add to target innerPanel, which
        // is not the outer panel.
        super.add(navBar, BorderLayout.NORTH);

        final JScrollPane scrollPane = new JScrollPane(innerPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        super.add(scrollPane, BorderLayout.CENTER);


        scrollPane.setBorder(SPACER);
        // Order matters: addConnectionsPanel attaches listeners to parentProjectComboBox, which
        // only exists once addProjectSettingsPanel has run.
        addProjectSettingsPanel();
        addConnectionsPanel();

        AntialiasButton cancel = new AntialiasButton(i18n("ProjectDialog.NewEdit.Cancel"));
        cancel.setName(i18n("ProjectDialog.NewEdit.Cancel.InputName"));
        cancel.addActionListener((e) -> cancelCallback.run());
        cancel.setDefaultCapable(false);
        CommonUI.setupCancelButton(cancel);
        cancel.setPreferredSize(new Dimension(81, 32));
        cancel.setDefaultBackground(IgnitionLookAndFeel.Colors.Base100);

        // Three columns with a growing middle one; the "skip" constraint pushes createImport into
        // the third cell, so cancel sits at the left and create at the right.
        JPanel buttonPanel = new JPanel(new MigLayout(
            "ins 8 32 8 32, fill",
            "[][grow,fill,center][]",
            "[50px]"
        ));
        buttonPanel.add(cancel, "ax left");
        buttonPanel.add(createImport, "skip, ax right");

        super.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Rebuilds the whole form for a new opened manifest and project list. A null map yields an
     * empty map and list, so no name can collide and no parent can be offered. Tracked invalid
     * fields and submit pairs are dropped first so they don't refer to removed components. The
     * builder, the new manifest and exampleProject are not reset here.
     */
    public void reinitialize(
        @Nullable OpenCreateProjectManifest openedManifest,
        @Nullable Map<String, ProjectManifest> existingProjects
    ) {
        this.openedManifest = openedManifest;
        this.existingProjectManifests = (existingProjects != null) ? existingProjects : Collections.emptyMap();
        if (existingProjects != null) {
            this.existingProjects = existingProjects.keySet().stream()
                .map(projectName -> projectName.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        } else {
            this.existingProjects = Collections.emptyList();
        }

        invalidFields.clear();
        submitConsumers.clear();
        this.removeAll();
        this.initialize();
    }

    /**
     * Builds the project section: name and title on one row, a full-width description below, then
     * the template, parent and inheritable controls; each input's value reaches the manifest
     * through submitConsumers.
     */
    private void addProjectSettingsPanel() {

        // Create name inputs
        JLabel projectHeader = new JLabel(i18n("ProjectDialog.NewEdit.Project.Header"));
        projectHeader.setFont(SECTION_HEADER_FONT);

        JTextField innerName = new JTextField(openedManifest == null ? null : openedManifest.getName());
        // Checks collisions before syntax and returns null when valid or a localized message
        // otherwise, while also recolouring the border. For example, "demo" against an existing
        // "Demo" gives the Collision text, and "1abc" fails the name pattern and gives the
        // "Invalid" text.
        ValidatedFormTextField nameField = new ValidatedFormTextField(innerName) {
            @Override
            protected String validate(String textValue) {
                Optional<String> validatorResult = validateProjectName(textValue);
                if (existingProjects.contains(textValue.toLowerCase(Locale.ROOT))) {
                    innerName.setBorder(INVALID_TEXTFIELD_BORDER);
                    return i18n("ProjectDialog.NewEdit.ProjectName.Collision");
                } else if (validatorResult.isEmpty()) {
                    innerName.setBorder(VALID_TEXTFIELD_BORDER);
                    return null;
                } else {
                    String errorKey = validatorResult.get();
                    innerName.setBorder(INVALID_TEXTFIELD_BORDER);
                    // The message key is built from the suffix returned by validateProjectName,
                    // "Invalid" or "InvalidWindows", so the resource bundle needs matching
                    // ProjectName entries.
                    return i18n("ProjectDialog.NewEdit.ProjectName." + errorKey);
                }
            }
        };
        innerName.setBorder(VALID_TEXTFIELD_BORDER);
        innerName.setFont(DEFAULT_FONT);
        // Queued on the event thread so the focus request runs after the rest of this setup has
        // been done.
        EventQueue.invokeLater(innerName::requestFocus);
        nameField.setOnlyShowInvalid(false);
        nameField.setPreferredSize(new Dimension(100, 32));
        nameField.setName(i18n("ProjectDialog.NewEdit.ProjectName.Input"));
        nameField.setToolTipText(i18n("ProjectDialog.NewEdit.ProjectName.Tooltip"));
        InputGroup nameInputGroup = new InputGroup("ProjectDialog.NewEdit.ProjectName", nameField);
        // For a new project the empty name is shown as valid, with no requirement message; because
        // it is queued, this runs after the setup still running on the event thread.
        if (openedManifest == null) {
            // Show the empty name of a new project as valid, without a requirements message
            EventQueue.invokeLater(() -> {
                nameField.markValid();
                innerName.setBorder(VALID_TEXTFIELD_BORDER);
                if (nameInputGroup.requirementsLabel != null) {
                    nameInputGroup.requirementsLabel.setVisible(false);
                }
            });
        }

        // The name goes to the OpenCreateProjectManifest, not to the ProjectManifest builder like
        // the title and description.
        submitConsumers.put(innerName::getText, newCreateManifest::setName);
        // A null state means the validator returned no message, so the field counts as valid.
        nameField.addValidationStateListener(state -> markComponentValidity(nameField.getField(), state == null));


        JTextField innerTitle = new JTextField(openedManifest == null ? null : openedManifest.getProjectManifest().getTitle());
        // The title accepts any text, including an empty one.
        ValidatedFormTextField titleField = new ValidatedFormTextField(innerTitle) {
            @Override
            protected String validate(String textValue) {
                return null;
            }
        };
        innerTitle.setBorder(VALID_TEXTFIELD_BORDER);
        innerTitle.setFont(DEFAULT_FONT);
        titleField.setOnlyShowInvalid(true);
        titleField.setPreferredSize(new Dimension(100, 32));
        titleField.setName(i18n("ProjectDialog.NewEdit.ProjectTitle.Input"));
        titleField.setToolTipText(i18n("ProjectDialog.NewEdit.ProjectTitle.Tooltip"));
        InputGroup titleInputGroup = new InputGroup("ProjectDialog.NewEdit.ProjectTitle", titleField);
        submitConsumers.put(innerTitle::getText, newProjectManifestBuilder::setTitle);

        String value = (openedManifest == null ? null : openedManifest.getProjectManifest().getDescription());
        // A null description from a new or empty manifest starts the area blank rather than
        // passing null to the constructor.
        JTextArea textArea = value == null ?
            new JTextArea() : new JTextArea(value);
        textArea.setBorder(BorderFactory.createCompoundBorder(VALID_LINE_BORDER, BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(DEFAULT_FONT);
        textArea.setTabSize(4);
        textArea.setMinimumSize(new Dimension(100, 50));
        textArea.setName(i18n("ProjectDialog.NewEdit.Description.Input"));
        textArea.setToolTipText(i18n("ProjectDialog.NewEdit.Description.Tooltip"));
        // The false flag leaves the description without a requirements label, since a JTextArea is
        // not a validated field.
        InputGroup description = new InputGroup("ProjectDialog.NewEdit.Description", textArea, false);
        submitConsumers.put(textArea::getText, newProjectManifestBuilder::setDescription);

        // Two equal columns; the third row, which holds the description, is the one that fills and
        // grows.
        JPanel projectTopPanel = new JPanel(new MigLayout("ins 0, fill, wrap 2, gapx 16px, aligny top",
            "[fill, grow][fill, grow]",
            "[][shrink][shrink, fill, grow]"
        ));
        projectTopPanel.add(projectHeader, "span 2, gapy 0 8");
        projectTopPanel.add(nameInputGroup);
        projectTopPanel.add(titleInputGroup, "ay top");
        projectTopPanel.add(description, "span 2, shpy 200, growy, pushy");


        // Handle combo boxes
        InputGroup templateInputGroup = null;
        // A template can only be chosen when creating, so in import mode templateInputGroup stays
        // null and is never added.
        if (openedManifest == null) {
            JComboBox<ExampleProject> templateComboBox = new JComboBox<>();
            templateComboBox.setUI(new ProjectFormComboBoxUI(false));
            templateComboBox.setFont(DEFAULT_FONT);
            templateComboBox.setPreferredSize(new Dimension(100, 32));
            templateComboBox.setRenderer(new ExampleProjectRenderer());
            // Each selection change copies the chosen template to exampleProject, which submit
            // then puts on the new manifest.
            templateComboBox.addActionListener(e -> exampleProject = (ExampleProject) templateComboBox.getSelectedItem());

            // The list fills asynchronously; until onResult runs, or if loading fails, the combo
            // box has no entries.
            new ExampleProjectWorker(moduleIds) {
                @Override
                protected void onResult(ExampleProject[] examples) {
                    templateComboBox.setModel(new DefaultComboBoxModel<>(examples));
                }
            }.execute();

            templateInputGroup = new InputGroup("ProjectDialog.NewEdit.ProjectTemplate", templateComboBox, false);
        }

        final ValidatedWorkerComboBox.AttentionLevel level;
        if (openedManifest != null) {
            level = ValidatedWorkerComboBox.AttentionLevel.ERROR;
        } else {
            level = ValidatedWorkerComboBox.AttentionLevel.WARN;
        }

        // The initial value is the imported project's parent in import mode and null (no parent)
        // in create mode.
        parentProjectComboBox = new ValidatedWorkerComboBox<>(
            openedManifest == null ? null : openedManifest.getProjectManifest().getParent(),
            "ProjectDialog.NewEdit.ParentProject",
            "errors.ErrorListingParentProjects",
            openedManifest != null,
            level
        ) {
            @Override
            protected List<String> doInBackground() {
                // Only inheritable projects can serve as parents. A leading null stands for "no
                // parent", so with A inheritable and B not, the list is [null, A].
                List<String> projects = existingProjectManifests.entrySet().stream()
                    .filter(entry -> entry.getValue().isInheritable())
                    .map(Map.Entry::getKey)
                    .sorted(Comparators.alphaNumeric(false))
                    .collect(Collectors.toList());
                projects.add(0, null);
                return projects;
            }
        };
        // The combo box counts as valid when there is no message or the message is not a blocking
        // error, so a warning alone does not disable the button.
        parentProjectComboBox.addValidationStateListener(state ->
            markComponentValidity(
                parentProjectComboBox.getInnerComboBox(),
                state == null || !parentProjectComboBox.blockingError()
            ));
        // The selected parent name, or null for the blank entry, goes straight to the builder's
        // parent property.
        submitConsumers.put(() -> (String) parentProjectComboBox.getInnerComboBox().getSelectedItem(),
            newProjectManifestBuilder::setParent);
        InputGroup parentProject = new InputGroup(
            "ProjectDialog.NewEdit.ParentProject",
            parentProjectComboBox
        );


        // Create the inheritable checkbox
        JCheckBox inheritable = new JCheckBox(i18n("ProjectDialog.NewEdit.InheritableProject.Text"));
        inheritable.setFocusPainted(false);
        inheritable.setSelected(openedManifest != null && openedManifest.getProjectManifest().isInheritable());
        inheritable.setHorizontalAlignment(SwingConstants.RIGHT);
        // The string supplied is ignored; the consumer reads the checkbox state again and passes
        // the boolean directly.
        submitConsumers.put(() -> Boolean.toString(inheritable.isSelected()),
            val -> newProjectManifestBuilder.setInheritable(inheritable.isSelected()));

        JPanel inheritableSubPanel = new JPanel(new MigLayout("ins 16 0 0 0, fill, left",
            "[][grow, fill]",
            "[grow, fill]"
        ));
        inheritableSubPanel.setBackground(IgnitionLookAndFeel.Colors.Base100);
        inheritableSubPanel.setOpaque(false);
        inheritableSubPanel.add(inheritable);

        JLabel tooltipLabel = new JLabel(VectorIcons.get("info"));
        tooltipLabel.setHorizontalAlignment(SwingConstants.LEADING);
        // The localized tooltip is split into lines and joined with <br> line breaks.
        tooltipLabel.setToolTipText(String.join(
            "<br>",
            MultiLineStringUtil.toMultiLineStringFormat(
                i18n("ProjectDialog.NewEdit.InheritableProject.Tooltip"), true)));
        inheritableSubPanel.add(tooltipLabel);


        // Assemble panel
        JPanel projectBottomPanel = new JPanel(new MigLayout("ins 0, fill, wrap 3, gapx 16px, aligny top",
            "[fill, grow, sg][fill, grow, sg][fill, grow, sg]"
        ));
        // In create mode the template and parent share the first two columns; in import mode the
        // parent spans both. Either way the inheritable checkbox ends up in the third column.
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

        // this.add is overridden, so the assembled section is placed inside innerPanel.
        this.add(projectPanel);
    }

    /**
     * Builds four connection combo boxes that follow one pattern: an initial value from
     * getItemOrDefault, a background list with a leading null entry, an icon listener tied to the
     * parent project, and a submit pair writing into the new manifest's global props.
     */
    private void addConnectionsPanel() {
        JPanel connectionPanel = new JPanel(new MigLayout("ins 0, fill, wrap 3, gapx 16px, aligny top",
            "[fill, grow][fill, grow][fill, grow]"
        ));
        connectionPanel.setBorder(SPACER);

        // Create connection inputs
        JLabel connectionsHeader = new JLabel(i18n("ProjectDialog.NewEdit.Connection.Header"));
        connectionsHeader.setFont(SECTION_HEADER_FONT);
        connectionPanel.add(connectionsHeader, "wrap, gap 0 0 16 8");


        // Copy setup for user source field
        String userSourceGroupKey = "ProjectDialog.NewEdit.UserSource";
        // The supplier dereferences openedManifest, but getItemOrDefault calls it only in import
        // mode, so create mode falls back to "default" without calling it.
        String userSource = getItemOrDefault(() -> openedManifest.getGlobalProps().getAuthProfileName(), "default");
        ValidatedWorkerComboBox<String> userSourceComboBox = new ValidatedWorkerComboBox<>(
            userSource,
            userSourceGroupKey,
            "errors.ErrorListingUserSources",
            false,
            ValidatedWorkerComboBox.AttentionLevel.WARN
        ) {
            @Override
            protected List<String> doInBackground() throws Exception {
                // Profile names come from the keys of the gateway's map and are sorted, with null
                // placed first as the empty choice.
                List<String> options = new ArrayList<>(DTGatewayInterface.getInstance()
                    .getAuthProfiles(getInnerComboBox())
                    .keySet());
                options.sort(Comparators.alphaNumeric(false));
                options.add(0, null);
                return options;
            }

            @Override
            protected void done(List<String> values) {
                // In create mode, when the preset value is not offered, exactly one real option
                // (size 2 including the null entry) is chosen automatically; otherwise the
                // selection becomes null. For example, [null, "corp"] with preset "default"
                // selects "corp". selectedValue is set before super.done runs.
                if (!values.contains(userSource) && ProjectInfoForm.this.openedManifest == null) {
                    selectedValue = values.size() == 2 ? values.get(1) : null;
                }
                super.done(values);
            }
        };
        InputGroup userSourceGroup = new InputGroup(userSourceGroupKey, userSourceComboBox);
        connectionPanel.add(userSourceGroup);
        listenToParentProjectChange(userSourceComboBox, userSourceGroup.inputNameLabel.icon);
        submitConsumers.put(userSourceComboBox::getCurrentValue, newCreateManifest.getGlobalProps()::setAuthProfileName);

        // Copy setup for datasource field
        String databaseGroupKey = "ProjectDialog.NewEdit.DefaultDatabase";
        String database = getItemOrDefault(() -> openedManifest.getGlobalProps().getDefaultDatasourceName(), null);
        ValidatedWorkerComboBox<String> databaseComboBox = new ValidatedWorkerComboBox<>(
            database,
            databaseGroupKey,
            "errors.ErrorListingDatasources",
            false,
            ValidatedWorkerComboBox.AttentionLevel.WARN
        ) {
            @Override
            protected List<String> doInBackground() throws Exception {
                List<String> options = new ArrayList<>(DTGatewayInterface.getInstance()
                    .getDatasources(getInnerComboBox()).keySet());
                options.sort(Comparators.alphaNumeric(false));
                options.add(0, null);
                return options;
            }

            @Override
            protected void done(List<String> values) {
                if (!values.contains(userSource) && ProjectInfoForm.this.openedManifest == null) {
                    selectedValue = values.size() == 2 ? values.get(1) : null;
                }
                super.done(values);
            }
        };
        InputGroup databaseInputGroup = new InputGroup(databaseGroupKey, databaseComboBox);
        connectionPanel.add(databaseInputGroup);
        listenToParentProjectChange(databaseComboBox, databaseInputGroup.inputNameLabel.icon);
        submitConsumers.put(databaseComboBox::getCurrentValue, newCreateManifest.getGlobalProps()::setDefaultDatasourceName);

        // Copy setup for tag provider field
        String tagProviderGroupKey = "ProjectDialog.NewEdit.DefaultTagProvider";
        String tagProvider = getItemOrDefault(() -> openedManifest.getGlobalProps().getDefaultSQLTagsProviderName(), "default");

        ValidatedWorkerComboBox<String> tagProviderComboBox = new ValidatedWorkerComboBox<>(
            tagProvider,
            tagProviderGroupKey,
            "errors.ErrorListingTagProviders",
            false,
            ValidatedWorkerComboBox.AttentionLevel.WARN
        ) {
            @Override
            protected List<String> doInBackground() throws Exception {
                // The list is changed in place by the remove, sort and add calls below, so it must
                // come back from the gateway as a mutable list.
                List<String> options = DTGatewayInterface.getInstance().getTagProviders(getInnerComboBox());
                options.remove("System"); // The System tag provider is not offered in this list.
                options.sort(Comparators.alphaNumeric(false));
                options.add(0, null);
                return options;
            }

            @Override
            protected void done(List<String> values) {
                // The same auto-selection rule as the user source field, checked against the tag
                // provider preset value.
                if (!values.contains(tagProvider) && ProjectInfoForm.this.openedManifest == null) {
                    selectedValue = values.size() == 2 ? values.get(1) : null;
                }
                super.done(values);
            }
        };
        InputGroup tagProviderInputGroup = new InputGroup(tagProviderGroupKey, tagProviderComboBox);
        connectionPanel.add(tagProviderInputGroup);
        listenToParentProjectChange(tagProviderComboBox, tagProviderInputGroup.inputNameLabel.icon);
        submitConsumers.put(tagProviderComboBox::getCurrentValue, newCreateManifest.getGlobalProps()::setDefaultSQLTagsProviderName);

        // Copy setup for identity provider
        String idpGroupKey = "ProjectDialog.NewEdit.DefaultIdentityProvider";
        String idp = getItemOrDefault(() -> openedManifest.getGlobalProps().getIdp(), "default");
        ValidatedWorkerComboBox<String> idpComboBox = new ValidatedWorkerComboBox<>(
            idp,
            idpGroupKey,
            "errors.ErrorListingIdentityProviders",
            false,
            ValidatedWorkerComboBox.AttentionLevel.WARN
        ) {
            @Override
            protected List<String> doInBackground() throws Exception {
                // Only the names of the identity providers are kept for the list, which is then
                // sorted with a null entry in front.
                IdpAdapterMeta[] idps = DTGatewayInterface.getInstance()
                    .getIdps(getInnerComboBox());
                List<String> options = new ArrayList<>();
                for (IdpAdapterMeta idp : idps) {
                    options.add(idp.getName());
                }
                options.sort(Comparators.alphaNumeric(false));
                options.add(0, null);
                return options;
            }

            @Override
            protected void done(List<String> values) {
                if (!values.contains(idp) && ProjectInfoForm.this.openedManifest == null) {
                    selectedValue = values.size() == 2 ? values.get(1) : null;
                }
                super.done(values);
            }
        };
        InputGroup idpInputGroup = new InputGroup(idpGroupKey, idpComboBox);
        connectionPanel.add(idpInputGroup);
        listenToParentProjectChange(idpComboBox, idpInputGroup.inputNameLabel.icon);
        submitConsumers.put(idpComboBox::getCurrentValue, newCreateManifest.getGlobalProps()::setIdp);

        // The connection section goes into innerPanel below the project section, with an 8 px top
        // gap.
        add(connectionPanel, "gap 0 0 8 0");
    }

    /**
     * Each connection combo box adds its own item listener to the shared parent combo box. Swing
     * fires DESELECTED for the old item and then SELECTED for the new one, so switching from A to
     * B first clears the placeholder and then installs "<inherited from B>". Choosing the null
     * entry fires only DESELECTED, which restores the empty first entry and clears the icon.
     */
    private void listenToParentProjectChange(ValidatedWorkerComboBox<String> comboBox, JLabel headerLabel) {
        Listen.toCombobox(comboBox.getInnerComboBox(), new DropdownIconUpdater(parentProjectComboBox, comboBox, headerLabel));
        parentProjectComboBox
            .getInnerComboBox()
            .addItemListener(e -> {
                // Show the inherited value while a parent project is selected
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateDefaultItem(comboBox, format(INHERITED_VALUE_TEMPLATE, e.getItem()));
                    headerLabel.setIcon(INHERITED_ICON);
                    headerLabel.setToolTipText(i18n("ProjectDialog.NewEdit.Inherited.Tooltip"));
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    updateDefaultItem(comboBox, null);
                    headerLabel.setIcon(null);
                    headerLabel.setToolTipText(null);
                }
            }); 
    }

    /**
     * Picks a connection field's starting value in three cases. If the opened project's parent
     * exists (compared lower-cased), it returns the placeholder, for example "<inherited from
     * Base>". If a parent is missing or absent, an imported project returns its own stored value.
     * In create mode it returns the given default.
     */
    private String getItemOrDefault(Supplier<String> openedSupplier, String defaultValue) {
        // Fall back to inherited value if parent exists
        boolean isOpenedProject = openedManifest != null;
        String parentProject = isOpenedProject ? openedManifest.getProjectManifest().getParent() : null;
        // When there is no parent this builds "<inherited from >", but that string is only
        // returned when a parent exists.
        String inheritedString = format(INHERITED_VALUE_TEMPLATE, parentProject == null ? "" : parentProject);

        boolean hasParent = parentProject != null && existingProjects.contains(parentProject.toLowerCase(Locale.ROOT));
        if (hasParent) {
            return inheritedString;
        } else if (isOpenedProject) {
            return openedSupplier.get();
        }
        return defaultValue;
    }

    /**
     * Returns the create or import button from the latest initialize, so it is null until a build
     * has happened.
     */
    public JButton getDefaultButton() {
        return createImport;
    }

    /**
     * Puts the button back into a clickable state with a retry label, undoing what the create and
     * import action did before submitting.
     */
    public void setRetry() {
        createImport.setBackground(IgnitionLookAndFeel.Colors.Base100);
        createImport.setText(i18n("ProjectDialog.NewEdit.CreateImport.Retry"));
        createImport.setEnabled(true);
    }

    // Apply the form values to the new manifest and pass it to the save callback.
    private void submit() {
        // Every pair runs before build(), so the built manifest reflects the current inputs; the
        // example project is set separately because it is tracked by a field, not by a submit
        // pair.
        submitConsumers.forEach((supplier, consumer) -> consumer.accept(supplier.get()));
        newCreateManifest.setExampleProject(exampleProject);
        newCreateManifest.setProjectManifest(newProjectManifestBuilder.build());
        saveCallback.accept(newCreateManifest, this);
    }

    /**
     * Redirects constrained adds into innerPanel; this throws until initialize has created
     * innerPanel.
     */
    @Override
    public void add(@NotNull Component comp, @Nullable Object constraints) {
        innerPanel.add(comp, constraints);
    }

    @Override
    public Component add(@NotNull Component comp) {
        innerPanel.add(comp);
        return comp;
    }

    /**
     * Tracks each component at most once, so one removal is enough to clear it. If the name and
     * the parent combo box are both invalid, fixing the name still leaves the button disabled
     * until the parent is valid.
     */
    private void markComponentValidity(JComponent component, boolean valid) {
        if (valid) {
            // Remove component if it's being tracked but now it's valid
            invalidFields.remove(component);
        } else if (!invalidFields.contains(component)) {
            // Add component if it not being tracked and it's invalid
            invalidFields.add(component);
        }
        createImport.setEnabled(invalidFields.isEmpty());
    }

    /**
     * Sets a field's header icon and tooltip when its own selection changes: inherited for a
     * placeholder value, overridden for an explicit value while a parent is selected, and none
     * otherwise.
     */
    private static class DropdownIconUpdater implements Consumer<String> {

        private final ValidatedWorkerComboBox<String> projectCombo;
        private final ValidatedWorkerComboBox<String> itemDropdown;
        private final JLabel itemLabel;

        public DropdownIconUpdater(
            ValidatedWorkerComboBox<String> projectCombo,
            ValidatedWorkerComboBox<String> itemDropdown,
            JLabel itemLabel
        ) {
            this.projectCombo = projectCombo;
            this.itemDropdown = itemDropdown;
            this.itemLabel = itemLabel;
        }

        @Override
        public void accept(String value) {
            // Value is inherited from the parent project
            if (value.startsWith("<inherited")) {
                itemLabel.setIcon(INHERITED_ICON);
                itemLabel.setToolTipText(i18n("ProjectDialog.NewEdit.Inherited.Tooltip"));
            }
            // Overridden if a value is selected while a parent project is set
            else if (itemDropdown.getInnerComboBox().getSelectedItem() != null
                && projectCombo.getInnerComboBox().getSelectedItem() != null) {

                itemLabel.setIcon(OVERRIDDEN_ICON);
                itemLabel.setToolTipText(i18n("ProjectDialog.NewEdit.Overridden.Tooltip"));
            }
            else {
                itemLabel.setIcon(null);
                itemLabel.setToolTipText(null);
            }
        }
    }

    /**
     * Replaces index 0, which holds the null entry or an earlier placeholder, with newDefault.
     * [null, "a", "b"] with parent "Base" becomes ["<inherited from Base>", "a", "b"] with index 0
     * selected; with null the entry is restored and box.reset() handles the selection. An empty
     * model only gets the insert.
     */
    private static void updateDefaultItem(ValidatedWorkerComboBox<String> box, String newDefault) {
        JComboBox<String> comboBox = box.getInnerComboBox();
        if (comboBox.getModel().getSize() > 0) {
            comboBox.removeItemAt(0);
        }

        comboBox.insertItemAt(newDefault, 0);
        if (newDefault != null) {
            comboBox.setSelectedIndex(0);
        } else {
            box.reset();
        }
    }

    /**
     * The blank null entry keeps whatever the base renderer produced, while a template shows its
     * name and uses its description as the tooltip.
     */
    private static class ExampleProjectRenderer extends ComboListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                return this;
            }

            ExampleProject project = (ExampleProject) value;

            setForeground(IgnitionLookAndFeel.Colors.Base900);
            // Names longer than 32 characters are cut to 29 characters plus "...", keeping the
            // total at 32.
            setText(StringUtils.abbreviate(project.name, 32));
            setToolTipText(project.description);
            return this;
        }
    }

    /**
     * Fetches the template catalogue as JSON off the event thread and decodes it with Gson; done
     * then filters it and hands it to onResult on the event thread.
     */
    private abstract static class ExampleProjectWorker extends SwingWorker<ExampleProjectsResponse, Void> {

        private final Set<String> moduleIds;

        private ExampleProjectWorker(Set<String> moduleIds) {
            this.moduleIds = moduleIds;
        }

        @Override
        protected ExampleProjectsResponse doInBackground() throws Exception {
            Reader reader = new InputStreamReader(
                ProjectDialog.fetch("https://api.vendor.example/v2/ignition/projects"),
                StandardCharsets.UTF_8
            );

            return new Gson().fromJson(reader, ExampleProjectsResponse.class);
        }

        @Override
        protected void done() {
            try {
                // Keeps templates whose modules are installed and whose version range covers the
                // platform, sorts them by name and puts a null first as the "no template" choice.
                // Any failure in fetching, parsing or filtering is only logged, so onResult is not
                // called and the combo box stays empty.
                ExampleProjectsResponse response = get();
                Stream<ExampleProject> projects = response.projects.stream()
                    .filter(example -> requiredModulesInstalled(example, moduleIds))
                    .filter(example -> withinVersionRequirements(example, BundleUtil.get().getPlatformVersion()))
                    .sorted(Comparators.alphaNumeric(p -> p.name));
                onResult(Stream.concat(Stream.of((ExampleProject) null), projects)
                    .toArray(ExampleProject[]::new));
            } catch (Exception ex) {
                LOGGER.warn("Unable to list template projects. Check internet connection.", ex);
            }
        }

        protected abstract void onResult(ExampleProject[] examples);
    }

    /**
     * Check that all modules required for this project are installed.
     */
    static boolean requiredModulesInstalled(ExampleProject proj, Set<String> moduleIds) {
        // A null module list means the template needs no modules; an empty list also passes,
        // because containsAll of nothing is true.
        if (proj.modules != null) {
            // Template module ids are translated before the comparison, so they are matched in the
            // same form as the installed ids.
            List<String> translatedModuleIds = proj.modules.stream()
                .map(ModuleIdTranslations::translate)
                .collect(Collectors.toList());
            return moduleIds.containsAll(translatedModuleIds);
        }
        return true;
    }

    /**
     * Check first that minimum version requirement is met, and then maximum version requirement if it exists.
     */
    static boolean withinVersionRequirements(ExampleProject proj, Version platformVersion) {
        // proj.version is the minimum; a null maxVersion skips the upper-bound check.
        Version version = Version.parse(proj.version);
        return !platformVersion.isFutureVersion(version) && (
            proj.maxVersion == null || !Version.parse(proj.maxVersion).isFutureVersion(platformVersion)
        );
    }

    /**
     * Returns the message key suffix for the first rule the name breaks, or empty when it is
     * acceptable. The name must start with a letter or underscore followed by letters, digits,
     * underscores or hyphens: "my-proj_1" passes, while "1proj" and "" give "Invalid".
     */
    private static Optional<String> validateProjectName(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_-]*")) {
            return Optional.of("Invalid");
        }

        // Upper-casing first makes the reserved-name check ignore case.
        if (ResourceUtil.INVALID_WINDOWS_FILENAMES.contains(name.toUpperCase())) {
            return Optional.of("InvalidWindows");
        }

        return Optional.empty();
    }

    /**
     * Stacks a name label, the input and, for validated text fields, a requirements label. Combo
     * box groups and groups built with false get no requirements label.
     */
    private static class InputGroup extends JPanel {

        public @Nullable final RequirementsLabel requirementsLabel;
        public final InputNameLabel inputNameLabel;

        private InputGroup(final String groupKey, final ValidatedFormTextField component) {
            this(groupKey, component, true);
        }

        private InputGroup(final String groupKey, final ValidatedWorkerComboBox<?> component) {
            this(groupKey, component, false);
        }

        private InputGroup(final String groupKey, final JComponent component, final boolean hasRequirements) {
            // hidemode 3 makes invisible children take no space, so the hidden requirements label
            // leaves no gap below the input.
            super(new MigLayout(
                "ins 0, fill, wrap 1, ax left, hidemode 3",
                "[grow,fill,center,100:200:n]",
                "[][grow, fill, push][]"
            ));
            this.setBackground(IgnitionLookAndFeel.Colors.Base100);

            this.inputNameLabel = new InputNameLabel(i18n(groupKey + ".Category"), i18n(groupKey + ".Tooltip"));
            this.add(inputNameLabel);
            this.add(component);
            if (hasRequirements) {
                // The cast needs the component to be a ValidatedField whenever hasRequirements is
                // true; only the text-field constructor passes true.
                this.requirementsLabel = new RequirementsLabel((ValidatedField) component);
                this.add(requirementsLabel);
            } else {
                this.requirementsLabel = null;
            }
        }
    }

    /**
     * Puts a status icon label in front of the field name; the icon stays empty until the
     * inherited or overridden listeners fill it.
     */
    private static class InputNameLabel extends JPanel {
        private final JLabel icon;

        private InputNameLabel(final String text, final String tooltip) {
            super(new MigLayout("ins 0, fill, wrap 2, gap 0 0 0 0, ax left, hidemode 2",
                "[][grow, left]"
            ));

            JLabel groupLabel = new JLabel(text);
            groupLabel.setToolTipText(String.join("<br>", MultiLineStringUtil.toMultiLineStringFormat(tooltip)));
            groupLabel.setFont(DEFAULT_FONT);
            groupLabel.setForeground(IgnitionLookAndFeel.Colors.Base900);

            this.icon = new JLabel();

            this.setMinimumSize(new Dimension(0, 18));
            this.add(icon);
            this.add(groupLabel);
        }
    }

    /**
     * Hidden until its field reports a validation message, then shows that text in a 10 pt font
     * and hides again when the field becomes valid.
     */
    private static class RequirementsLabel extends JLabel {
        private RequirementsLabel(final ValidatedField field) {
            this.setVisible(false);
            this.setFont(DEFAULT_FONT.deriveFont(10f));
            this.setForeground(IgnitionLookAndFeel.Colors.Base900);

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
