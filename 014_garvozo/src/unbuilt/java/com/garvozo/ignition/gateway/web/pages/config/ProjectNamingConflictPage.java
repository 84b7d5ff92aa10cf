/*
 * Offers a choice when an uploaded project's name matches an existing one: rename the project,
 * optionally replacing any project that already holds the new name, or overwrite the existing
 * project under the original name. The radio group, name field and checkbox write through property
 * models into the mode, newName and overwriteOnRename fields. The form's submit handler then reads
 * those fields and calls addProject on the project manager. A form-level validator runs before
 * submit and rejects an empty or malformed new name, but only when rename is selected. On success
 * a message is queued on the session and the host page switches back to the return panel; failures
 * are reported as session errors and leave this panel showing.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.localdb.ForeignKeyException;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.DescriptiveRadioChoice;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.regex.Pattern;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.AbstractFormValidator;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.util.string.Strings;

/**
 * Provide the user with options for uploading a project with the same name as an existing project. Note, this class is
 * instantiated by {@link ProjectUploadPage}. Make sure the constructor signatures of both classes are synchronized.
 */
public class ProjectNamingConflictPage extends ConfigPanel {

    /**
     * Host page whose config panel is replaced by returnPage once the project has been added.
     */
    IConfigPage configPage;
    ConfigPanel returnPage;

    private enum Choice {
        RENAME,
        OVERWRITE
    }

    /**
     * Selected action, bound to the radio group through the property expression "mode", so the
     * getter and setter below must keep that name; rename is preselected.
     */
    Choice mode = Choice.RENAME;
    /**
     * Passed to addProject as the overwrite flag in rename mode, and bound to the checkbox.
     */
    Boolean overwriteOnRename = false;
    /**
     * Starts as the uploaded project's name and is edited through the text field; the message
     * label also reads it.
     */
    String newName;
    Project project;

    /**
     * Constructor.
     *
     * @param configPage the configPage object that contains the page we return to when we're done with adding the
     *                   configuration data.
     * @param returnPage the page to return to when we're done.
     * @param newProject the new project that came out of xml
     */
    public ProjectNamingConflictPage(final IConfigPage configPage, final ProjectsPage returnPage,
                                     Project newProject) {
        super("Config.Project.NameConflict.PanelTitle");
        this.configPage = configPage;
        this.returnPage = returnPage;

        this.project = newProject;
        this.newName = project.getName();

        // The detachable model recomputes the text on each render, so the name shown follows
        // newName after a submit.
        add(new Label("message", new LoadableDetachableModel() {
            @Override
            protected Object load() {
                return BundleUtil.get().getString(getLocale(), "Config.Project.NameConflict.Message", newName);
            }
        }));

        Form form = form();
        add(form);

        final RadioGroup<Choice> rg = new RadioGroup<Choice>("choices", new PropertyModel<Choice>(this, "mode"));
        form.add(rg);

        final Radio<Choice> renameRadio = new Radio<Choice>("rename", Model.of(Choice.RENAME));
        rg.add(renameRadio);

        Radio<Choice> overwriteRadio = new Radio<Choice>("overwrite", Model.of(Choice.OVERWRITE));
        rg.add(overwriteRadio);


        // The field is required only when the group's raw submitted input equals the rename
        // radio's value, so it may be left blank when overwrite is chosen.
        final TextField<String> newNameField = new TextField<String>("newname", new PropertyModel<String>(this, "newName")) {
            public boolean isRequired() {
                return Strings.isEqual(rg.getInput(), renameRadio.getValue());
            }
        };
        rg.add(newNameField);

        CheckBox overwriteCheckbox = new CheckBox("overwrite-if-exists", new PropertyModel<Boolean>(this, "overwriteOnRename"));
        rg.add(overwriteCheckbox);

        // Reads rg.getConvertedInput(), which holds the chosen enum value once the dependent
        // components are converted; overwrite mode skips every name check.
        form.add(new AbstractFormValidator() {
            public FormComponent<?>[] getDependentFormComponents() {
                return new FormComponent<?>[]{rg, newNameField};
            }

            public void validate(Form form) {
                if (rg.getConvertedInput() == Choice.RENAME) {
                    String newName = newNameField.getInput();
                    if (newName == null || newName.trim().length() == 0) {
                        error(newNameField, "words.error");
                    } else {
                        // A name must start with a letter or underscore and continue with letters,
                        // digits or underscores: "my_proj2" passes, while "2proj" and "my-proj"
                        // fail.
                        if (!Pattern.matches("[A-Za-z_][A-Za-z0-9_]*", newName)) {
                            error(newNameField, "Config.Project.NameConflict.InvalidName");
                        }
                    }
                }
            }
        });

        form.add(new Button("apply", new LenientResourceModel("words.apply")));
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        // Adds the radio-selection script packaged beside DescriptiveRadioChoice to this panel's
        // page head.
        response.render(JavaScriptHeaderItem.forReference(new PackageResourceReference(DescriptiveRadioChoice.class,
                "res/radio_selection.js")));
    }

    /**
     * Builds the form whose submit performs the add, using field values the bound components have
     * already updated.
     */
    Form form() {
        return new Form("form") {
            @Override
            protected void onSubmit() {
                SRContext context = SRContext.get();
                try {
                    if (mode == Choice.RENAME) {

                        // See if the new name is a conflict
                        Long id = context.getProjectManager().getProjectId(newName);
                        // The conflict check uses the new name, not the uploaded one, and a taken
                        // name is reused only when overwriteOnRename is set.
                        if (id != null && overwriteOnRename == false) {
                            // Conflicting name without overwrite: nothing is done
                        } else {
                            // The rename is applied before addProject, so the project object keeps
                            // the new name even if the add fails.
                            project.setName(newName);
                            try {
                                context.getProjectManager().addProject(project, overwriteOnRename);
                                SRSession.get().info(BundleUtil.get().getString(getLocale(),
                                        "Config.Project.Upload.ProjectAdded", project.getName()));
                                configPage.setConfigPanel(returnPage);
                            } catch (ForeignKeyException e) {
                                String preamble = BundleUtil.get().getStringLenient("Config.Project.NameConflict.Overwrite.ForeignKeyError", project.getName());
                                // The exception's user message is appended to a localized preamble
                                // that names the project, and the panel stays open.
                                SRSession.get().error(preamble + e.getUserMessage());
                            }
                        }
                    } else {
                        try {
                            // Overwrite mode keeps the original name and always asks addProject to
                            // replace the existing project.
                            context.getProjectManager().addProject(project, true);
                            SRSession.get().info(BundleUtil.get().getString(getLocale(),
                                    "Config.Project.Upload.ProjectAdded", project.getName()));
                            configPage.setConfigPanel(returnPage);
                        } catch (ForeignKeyException e) {
                            String preamble = BundleUtil.get().getStringLenient("Config.Project.NameConflict.Overwrite.ForeignKeyError", project.getName());
                            SRSession.get().error(preamble + e.getUserMessage());
                        }
                    }

                } catch (Exception ex) {
                    // Any other failure, including one from getProjectId, is reported on the
                    // session and this panel stays displayed.
                    SRSession.get().error(ex);
                }
            }
        };
    }

    @Override
    public String[] getMenuPath() {
        // Uses the projects page's menu path, so this panel sits under the same menu entry.
        return ProjectsPage.PATH;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public Choice getMode() {
        return mode;
    }

    public void setMode(Choice mode) {
        this.mode = mode;
    }
}
