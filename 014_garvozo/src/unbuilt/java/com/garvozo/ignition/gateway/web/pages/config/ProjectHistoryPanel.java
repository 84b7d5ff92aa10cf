/*
 * Shows a project's change history along with launch links for its staging and published clients.
 * Six launch links are added: windowed, full-screen and applet variants, each aimed at the
 * client_staging and client targets for the project name. The rows come from a detachable model
 * that queries the project's change records, newest first. Each record renders as a summary row
 * plus a details row that appears only when its edit details are non-blank. The back link returns
 * the config page to the projects panel.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.LaunchScriptPolicy;
import com.garvozo.ignition.gateway.project.records.ProjectChangeRecord;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.LaunchLink;
import com.garvozo.ignition.gateway.web.models.RecordModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;

import fenmevik.dataset.SQuery;

public class ProjectHistoryPanel extends ConfigPanel {
	
	ListView<ProjectChangeRecord> list;
	
	public ProjectHistoryPanel(final IConfigPage configPage, final ProjectsPage returnPage, ProjectRecord record) {
		// The record model is set as the default model so that getTitleModel can pass the project
		// to the title resource string for substitution.
		setDefaultModel(new RecordModel<ProjectRecord>(record));
		
		String name = record.getName();
		
		add(new LaunchLink.Windowed("windowed-staging", "client_staging", name, LaunchScriptPolicy.Direct));
		add(new LaunchLink.Windowed("windowed-published", "client", name, LaunchScriptPolicy.Direct));
		
		add(new LaunchLink.FullScreen("fullscreen-staging", "client_staging", name, LaunchScriptPolicy.Direct));
		add(new LaunchLink.FullScreen("fullscreen-published", "client", name, LaunchScriptPolicy.Direct));
		
		add(new LaunchLink.Applet("applet-staging", "client_staging", name));
		add(new LaunchLink.Applet("applet-published", "client", name));
		
		// Only the project id is handed to the model, so the rows are reloaded from the database
		// rather than kept with the page.
		list = new ListView<ProjectChangeRecord>("rows", new ProjectHistoryModel(record.getId())) {
			@Override
			protected void populateItem(ListItem<ProjectChangeRecord> item) {
				ProjectChangeRecord rec = item.getModelObject();
				
				// Final so that the anonymous row2 can read it inside isVisible.
				final String editDetails = rec.getString(ProjectChangeRecord.EditDetails);
				
				// One appender instance is shared by both rows so a record's summary and details
				// get the same stripe: index 0 is even, 1 is odd, 2 is even.
				CSSAttributeAppender css = new CSSAttributeAppender(((item.getIndex() % 2) == 0) ? "even" : "odd");
				
				WebMarkupContainer row1 = new WebMarkupContainer("row1");
				WebMarkupContainer row2 = new WebMarkupContainer("row2") {
					public boolean isVisible() {
						// Null, empty or whitespace-only details hide the second row, while the
						// first row always shows.
						return StringUtils.isNotBlank(editDetails);
					}
				};
				
				
				row1.add(css);
				row2.add(css);
				item.add(row1);
				item.add(row2);
				
				row1.add(new Label("date", Model.of(rec.getTimestamp(ProjectChangeRecord.EditDate))));
				row1.add(new Label("edit", Model.of(rec.getLong(ProjectChangeRecord.EditCount))));
				row1.add(new Label("user", Model.of(rec.getString(ProjectChangeRecord.UserName))));
				row1.add(new Label("action", Model.of(rec.getEnum(ProjectChangeRecord.EditType))));
				row1.add(new Label("message", Model.of(rec.getString(ProjectChangeRecord.CommitMessage))));
				
				row2.add(new MultiLineLabel("desc", editDetails));
			}
		};
		add(list);
		
		add(new Link("back") {
			public void onClick() {
				configPage.setConfigPanel(returnPage);
			}
		});
		
		
	}
	
	public IModel<String> getTitleModel() {
		// The title is resolved through this component's resource lookup, using the project record
		// model for substitution.
		return new StringResourceModel("Config.Project.Details.Title", this, getDefaultModel()); 
	}

	/**
	 * @see com.garvozo.ignition.gateway.web.pages.IConfigPage#getMenuPath()
	 */
	public String[] getMenuPath() {
		return ProjectsPage.PATH;
	}
	
	private static class ProjectHistoryModel extends LoadableDetachableModel<List<ProjectChangeRecord>> {
		/**
		 * Only the primitive id is kept, so the model stays small when the page is serialized; the
		 * loaded list is dropped on detach and queried again on next use.
		 */
		long projectId;
		
		public ProjectHistoryModel(long projectId) {
			this.projectId = projectId;
		}
		
		@Override
		protected List<ProjectChangeRecord> load() {
			SQuery<ProjectChangeRecord> query = new SQuery<ProjectChangeRecord>(ProjectChangeRecord.META);
			query.eq(ProjectChangeRecord.ProjectId, projectId);
			query.descending(ProjectChangeRecord.EditDate);
			
			// When the project has no recorded changes, the query returns an empty list and the
			// list view renders no rows.
			return SRContext.get().getPersistenceInterface().query(query);
		}
	}
}
