/*
 * Adapts the generic record edit form for projects so that saving goes through the project
 * manager. A further table section holding a global-properties editor is appended after the
 * standard categories. On commit, that editor's datasource, tag provider and auth profile are
 * merged into the project's stored global props. Submission is refused when the current user lacks
 * save permission or when a designer session has the same project open; otherwise the base submit
 * runs. commitRecords builds a staging project diff that carries the re-serialized props resource,
 * and then either adds it as a new project or saves it.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectPublishMode;
import com.garvozo.ignition.common.project.ProjectResource;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManagerImpl;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.project.records.ProjectResourceRecord;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SSelectMode;

public class ProjectEditForm extends RecordEditForm {
	
	private static final Logger log = Logger.getLogger(ProjectEditForm.class);
	
	/**
	 * Created in addStandardCategories and read in commitRecords, so a commit needs the category
	 * section to have been built first.
	 */
	ProjectGlobalPropsEditor propsEditor;

	protected ProjectEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel, ProjectRecord record){
		super(configPage, destinationPanel, titleModel, record);
	}

	/** {@inheritDoc} */
	@Override
	protected void addStandardCategories(RepeatingView tableRepeater, RecordEditMode mode, Map<Category, List<FormMeta>> categories, Map<SFieldMeta, SRecordInstance> recordLookup) {
		super.addStandardCategories(tableRepeater, mode, categories, recordLookup);

		// Add another section...
		WebMarkupContainer tbl = new WebMarkupContainer(tableRepeater.newChildId());
		tbl.add(new Label("category-header", new LenientResourceModel("Config.Project.Manage.GlobalPropEditor.Title")));
		// The editor gets the first value in recordLookup, cast to a project record; its id
		// decides which stored props preset the dropdowns.
		propsEditor = new ProjectGlobalPropsEditor("field", (ProjectRecord)recordLookup.values().iterator().next());
		tbl.add(propsEditor);
		tableRepeater.add(tbl);
	}
	
	/** {@inheritDoc}
	 */
	@Override
    protected void onSubmit(final RecordEditMode mode, final List<SRecordInstance> records) {
		// Only the first record in the list is examined.
		ProjectRecord record = (ProjectRecord)records.get(0);
		SRContext srContext = SRContext.get();
		if (record == null || srContext == null) return;
		
		GlobalProps props = null;
		// A project the manager can't find throws IllegalArgumentException; props then stays null
		// and is passed to the permission check as null.
		try {
			props = srContext.getProjectManager().getProps(record.getId(), ProjectVersion.Staging);
		} catch (IllegalArgumentException e) {
		}
		
		AuthenticatedUser user = (AuthenticatedUser) SRSession.get().getUser();
		// A failed permission check ends with a warning naming the project, and the base submit
		// never runs.
		if(!DesignerPermissionUtil.canSaveProject(props, user)) {
			SRSession.get().warn(BundleUtil.get().getString("Permissions.SaveWarning") + record.getName() + BundleUtil.get().getString("Permissions.WarningSuffix"));
			return;
		}
		
		Long recordId = (Long)record.getObject(ProjectRecord.Id);
		if (recordId != null) {
			GatewaySessionManager gatewaySessionManager = SRContext.get().getGatewaySessionManager();
			if (gatewaySessionManager != null) {
				// session type 2: designer sessions
				List<ClientReqSession> designerSessions = gatewaySessionManager.findSessions(2);
				
				// An open designer session whose projectId attribute equals this record's id
				// aborts the submit with an error before the base class is called.
				for (ClientReqSession designerSession : designerSessions) {
					Long projId = (Long)designerSession.getAttribute("projectId");
					if (projId != null && recordId.equals(projId)) {
						SRSession.get().error("Project Not Saved: Close the project in the designer before editing the project.");
						return;
					}
				}
			}
		}
		
        super.onSubmit(mode, records);
    }

	/**
	 * The edited record and props are folded into a staging Project built from the record, and the
	 * project manager performs the write instead of the record being persisted directly.
	 */
	protected void commitRecords(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
		ProjectRecord record = (ProjectRecord)records.get(0);

		boolean newProject = record.isNewRow();
		if( newProject ) {
			// New rows get id -1 before the diff is built from the record; resourceId below also
			// starts at -1 and keeps it when no existing props resource is found.
			record.setLong( ProjectRecord.Id, -1 );
		}

		Project diff = ProjectManagerImpl.createEmptyProject(record, ProjectVersion.Staging);
		
		long resourceId = -1;
		GlobalProps props = null;
		if( !newProject ) {
			// scope 7: all resources
			Project p = context.getProjectManager().getProject(record.getId(), 7, ProjectVersion.Staging);
			// Global props are the resource with an empty module id and type sr.global.props; when
			// it exists, its resource id is carried into the rebuilt resource below.
			ProjectResource pr = p == null ? null : p.getResourceOfType("", "sr.global.props");
			if( pr != null ) {
				resourceId = pr.getResourceId();
				try {
					props = (GlobalProps)XMLDeserializer.deserialize(SRContext.get().createDeserializer(), pr.getData(), log);
				} 
				catch(SerializationException ex) {
					log.error("Error deserializing global props. Using default.", ex);
				}
			}
		}
		// Props stay null for a new project, a missing resource or unreadable data, and then
		// defaults are used, so in those cases the publish mode read next is the default one.
		if( props == null ) {
			props = new GlobalProps();
		}
		
		// The publish mode is not edited by this form; saveProject receives pubMode == Auto as its
		// final argument.
		ProjectPublishMode pubMode = props.getPublishMode();
		props.setDefaultDatasourceName(propsEditor.getDefaultDatasource());
		props.setDefaultSQLTagsProviderName(propsEditor.getDefaultTagProvider());
		props.setAuthProfileName(propsEditor.getAuthProfile());

		XMLSerializer serializer = new XMLSerializer();
		serializer.getClassNameMap().addDefaults();
		serializer.addObject(props);
		// serializeBinary(true) yields the bytes stored as the resource data, with the default
		// class-name map registered before the object is added.
		byte[] propsArr = serializer.serializeBinary(true);
		
		// The rebuilt resource has an empty module id, type sr.global.props, scope 7 and the
		// existing resource id, or -1 when there was none.
		ProjectResource resource = new ProjectResource(resourceId, "", "sr.global.props", null, 7, propsArr);
		// The resource is tagged with the platform version because it belongs to no module.
		resource.setModuleVersion(BundleUtil.get().getPlatformVersion());
		diff.putResource(resource, true);
		
		
		if( newProject ) {
			// New projects go to addProject, which receives no user, host or edit note, unlike
			// saveProject below.
			context.getProjectManager().addProject(diff, false);
		}
		else {
			AuthenticatedUser user = (AuthenticatedUser)SRSession.get().getUser();
			HttpSession session = ((ServletWebRequest)getRequest()).getContainerRequest().getSession();
			// The remote host comes from the remoteHost attribute of the HTTP session; without a
			// session it is recorded as "?", and the save is labeled "Web edit".
			String host = session == null ? "?" : (String)session.getAttribute("remoteHost");
			context.getProjectManager().saveProject(diff, user, host, "Web edit", pubMode == ProjectPublishMode.Auto);
		}
	}

	protected void notifyListeners(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
	}

	@SuppressWarnings("unused")
	protected void onBeforeCommitOLD(PersistenceSession session, List<SRecordInstance> records) throws Exception {
		ProjectResourceRecord propsRecord = null;
		GlobalProps props = null;
		
		ProjectRecord record = (ProjectRecord)records.get(0);
		long edit = 0;
		if( !record.isNewRow() ) {
			edit = record.incrementEditCount();
			
			// find the global props. We'll find it in the DB because we'll want to update it
			List<ProjectResourceRecord> results = session.query(new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SSelectMode.SALL)
				.eq(ProjectResourceRecord.Project, record)
				.eq(ProjectResourceRecord.Deleted, false)
				.eq(ProjectResourceRecord.ModuleId, "" )
				.eq(ProjectResourceRecord.ResourceType, "sr.global.props" )
				.descending(ProjectResourceRecord.LastEdit)
			);
			
			if( results.size() > 0 ) {
				propsRecord = results.get(0);
				try {
					props = (GlobalProps)XMLDeserializer.deserialize(SRContext.get().createDeserializer(), propsRecord.getData(), log);
				} 
				catch(SerializationException ex) {
					log.error("Error deserializing global props. Using default.", ex);
				}
			}
		}

		record.setDate(ProjectRecord.LastModified, new Date());
		record.setString(ProjectRecord.LastModifiedBy, SRSession.get().getUser().getUsername());
		
		if( props == null ) {
			props = new GlobalProps();
		}
		
		ProjectPublishMode pubMode = props.getPublishMode();
		props.setDefaultDatasourceName(propsEditor.getDefaultDatasource());
		props.setDefaultSQLTagsProviderName(propsEditor.getDefaultTagProvider());
		props.setAuthProfileName(propsEditor.getAuthProfile());
		
		if( propsRecord == null ) {
			propsRecord = (ProjectResourceRecord)SRContext.get().getPersistenceInterface().createNew(ProjectResourceRecord.META, session.getDataSet());
			long newId = SRContext.get().getProjectManager().getNewResourceId();
			propsRecord.setLong(ProjectResourceRecord.Id, newId );
			propsRecord.setReference(ProjectResourceRecord.Project, record);
			propsRecord.setString(ProjectResourceRecord.ModuleId, "");
			propsRecord.setString(ProjectResourceRecord.ResourceType, "sr.global.props");
			propsRecord.setString(ProjectResourceRecord.ModuleVersion, BundleUtil.get().getPlatformVersion().toParseableString());
			propsRecord.setInt(ProjectResourceRecord.Scope, 7);
		}
		
		XMLSerializer serializer = new XMLSerializer();
		serializer.getClassNameMap().addDefaults();
		serializer.addObject(props);
		byte[] propsArr = serializer.serializeBinary(true);
		
		propsRecord.setLong(ProjectResourceRecord.LastEdit, edit);
		propsRecord.setBytes(ProjectResourceRecord.Data, propsArr);
	}
}
