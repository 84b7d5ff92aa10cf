/*
 * Builds a panel whose form copies an existing project under a new name. The constructor reads the
 * project's staging name and fills a suggested new name from a localized template. It also reads
 * the stored record's Enabled flag to preset the disable checkbox. The text field and checkboxes
 * write straight into this panel's fields through property models. On submit the project manager
 * copies the project using those four values; on success a message is queued and the config page
 * switches back to the projects panel, while any failure shows an error and leaves this panel in
 * place.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.localdb.ForeignKeyException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.PropertyModel;

public class ProjectCopyPage extends ConfigPanel {

	/**
	 * Staging name of the source project, captured once in the constructor and used both as the
	 * copy source and in the success and error messages.
	 */
	String originalName;
	/**
	 * Bound by property name to the newname text field, so renaming it breaks the PropertyModel
	 * binding; it starts as the localized name template filled with the original name.
	 */
	String newName;
	boolean overwrite = false;
	/**
	 * Preset to the inverse of the stored Enabled flag, so the checkbox starts checked when the
	 * source project is disabled.
	 */
	boolean disable;
	
	public ProjectCopyPage(final IConfigPage configPage, final ProjectsPage returnPage, ProjectRecord record) {
		super("Config.Project.CopyProject.Title");

		SRContext context = SRContext.get();
		originalName = context.getProjectManager().getProjectName(record.getId(), ProjectVersion.Staging);		
		newName = BundleUtil.get().getString(getLocale(), "Config.Project.CopyProject.NameTemplate", originalName);

		Form form = new Form("form") {
			/** {@inheritDoc} */
			@Override
            protected void onSubmit() {
                SRContext context = SRContext.get();
                try {
                	// Wicket pushes validated input into the bound fields before onSubmit runs, so
                	// these values are the user's entries.
                	context.getProjectManager().copyProject(originalName, newName, overwrite, disable);
                    SRSession.get().info(BundleUtil.get().getString(getLocale(), "Config.Project.CopyProject.Success", originalName, newName));
                    // The panel returns to the projects list only after a successful copy; both
                    // catch branches keep this form shown so the user can change the name or the
                    // overwrite flag.
                    configPage.setConfigPanel(returnPage);
                }
                catch(ForeignKeyException ex) {
                	// A foreign key conflict gets a localized preamble naming the source project,
                	// followed by the exception's user message; every other exception goes to the
                	// session error as is.
                	String preamble = BundleUtil.get().getStringLenient("Config.Project.NameConflict.Overwrite.ForeignKeyError", originalName);
                	SRSession.get().error(preamble + ex.getUserMessage());
                }
                catch (Exception ex) {
                    SRSession.get().error(ex);
                }
            }
		};
		
		TextField<String> tf = new TextField<String>("newname", new PropertyModel<String>(this, "newName"));
		tf.setRequired(true);
		// Required plus the project-name validator means an empty or rejected name fails
		// validation, and onSubmit is not reached.
		tf.add(ProjectRecord.PROJECT_NAME_VALIDATOR);
		form.add(tf);
		
		CheckBox cb = new CheckBox("overwrite", new PropertyModel<Boolean>(this, "overwrite"));
		form.add(cb);

		// A persistence session is opened only to load the current record by id, and it is closed
		// before that record's Enabled value is read.
		PersistenceSession session = context.getPersistenceInterface().getSession();
		ProjectRecord projectRecord = session.find(ProjectRecord.META, record.getId());
		session.close();
		setDisable(!projectRecord.getBoolean(ProjectRecord.Enabled));
		CheckBox disableCheckBox = new CheckBox("disable", new PropertyModel<Boolean>(this, "disable"));
		form.add(disableCheckBox);
		
		form.add(new Button("copy", new LenientResourceModel("Config.Project.CopyProject.Submit")));
		add(form);
	}

	/**
	 * @see com.garvozo.ignition.gateway.web.pages.IConfigPage#getMenuPath()
	 */
	public String[] getMenuPath() {
		return ProjectsPage.PATH;
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public Boolean isDisable() {
		return disable;
	}

	public void setDisable(Boolean disable) {
		this.disable = disable;
	}
}
