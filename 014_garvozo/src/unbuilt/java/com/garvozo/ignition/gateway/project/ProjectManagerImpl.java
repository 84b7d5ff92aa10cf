/*
 * Stores projects, their versioned resource rows and their change history through the persistence
 * layer, and keeps in-memory caches of the staging and published form of each loaded project in
 * step with the database. Each save increments the project edit count and writes resource rows
 * stamped with that count and with Staging/Published flags, so one resource id can have several
 * rows; publishing flags the newest rows as published and prunes older ones. Persistence events
 * for ProjectRecord reach RecordListener, which builds full projects or edit-count diffs and
 * passes them to the registered ProjectListeners; LifecycleListener then updates the caches. setup
 * or setContext must supply the context before other calls, and startup fills the caches and
 * registers the listeners.
 */
package com.garvozo.ignition.gateway.project;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.licensing.UnlicensedFeatureException;
import com.garvozo.ignition.common.licensing.runtimelock.RuntimeLock;
import com.garvozo.ignition.common.licensing.runtimelock.RuntimeLockFactory;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResource;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.DefaultAuditRecord;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.DDLSchemaFeature;
import com.garvozo.ignition.gateway.localdb.ForeignKeyException;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.records.ProjectChangeRecord;
import com.garvozo.ignition.gateway.project.records.ProjectEditType;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.project.records.ProjectResourceRecord;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManager;
import com.garvozo.ignition.gateway.util.RecordInstanceForeignKey;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.PyDictionary;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SSelectMode;
import fenmevik.utils.SException;

/**
 * Performs business logic for the manager of projects
 */
public class ProjectManagerImpl implements ProjectManager {


	// Database sequence for assigning IDs to project resources.
	public static final String RESOURCE_SEQ_NAME = "PROJECT_RESOURCE_SEQ";

	/**
	 * Rollback window in edits. getAvailableRollbacks offers the last ten edit counts, and publish
	 * deletes resource rows more than ten edits behind the project edit count, keeping the newest
	 * row at or below that line.
	 */
	private static final long MAX_ROLLBACK_VERSIONS = 10;

	/**
	 * Set by setup or setContext; nearly every method reads it, so calls made before either of
	 * them fail on a null context.
	 */
	private SRContext context;

	Logger log = Logger.getLogger("ProjectManager");

	/**
	 * Registered ProjectListeners. The fire methods hold this list's lock while iterating, which a
	 * synchronized list needs for safe iteration, and shutdown clears it.
	 */
	List<ProjectListener> listeners = Collections.synchronizedList(new ArrayList<ProjectListener>());

	// Staging projects are held as ProjectLifecycles, which manage the scripts and tag providers;
	// published projects are held as settings caches
	private Map<Long, ProjectLifecycle> stagingProjectCache = new ConcurrentHashMap<Long, ProjectLifecycle>();
	/**
	 * Keyed by project id, with -1 for the global project. startup fills both maps, and
	 * LifecycleListener adds, replaces and removes entries as projects change. cache() reads them,
	 * so an id missing here makes the getters that go through it throw IllegalArgumentException.
	 */
	private Map<Long, ProjectSettingsCache> publishedProjectCache = new ConcurrentHashMap<Long, ProjectSettingsCache>();

	/**
	 * Inserts a project and all its resources in one data-set commit, replacing a same-named
	 * project when allowed. On overwrite the old rows are deleted first and the new record reuses
	 * the old id, so listeners get an update rather than an add. Each resource gets a fresh id
	 * from the shared sequence and starts flagged both staging and published, so the project is
	 * published as soon as it is stored. Returns the id, which is also written back into the given
	 * Project.
	 */
	public synchronized long addProject(Project project, boolean overwriteIfExists) throws Exception {

		boolean overwritten = false;
		Long existingId = getProjectId(project.getName());
		if (existingId != null) {
			if (!overwriteIfExists) {
				throw new LocalizedMessageException("ProjectManager.ProjectAlreadyExists", project.getName());
			}
			// Throws ForeignKeyException if other records still refer to the old project, which
			// then stays in place.
			deleteProject(existingId);
			overwritten = true;
		}

		ProjectRecord record = (ProjectRecord) context.getPersistenceInterface().createNew(ProjectRecord.META);
		record.setAllProps(project, context);

		if (overwritten) {
			record.setLong(ProjectRecord.Id, existingId);
		}

		// A new random UUID marks this as a different project even when the id is reused;
		// RecordListener.recordUpdated compares UUIDs and reloads both versions in full when they
		// differ.
		record.setString(ProjectRecord.UUID, SecureRandomProvider.get().nextUUID().toString());
		List<ProjectResource> resources = project.getResources();

		for (ProjectResource resource : resources) {
			long newId = getNewResourceId();

			ProjectResourceRecord rRec =
					(ProjectResourceRecord) record.getDataSet().createWithNullKey(ProjectResourceRecord.META);
			rRec.installDefaultValues();
			rRec.setLong(ProjectResourceRecord.Id, newId);
			rRec.setReference(ProjectResourceRecord.Project, record);
			rRec.setAllProps(resource);
			rRec.setBoolean(ProjectResourceRecord.Staging, true);
			rRec.setBoolean(ProjectResourceRecord.Published, true);
		}

		PersistenceSession session = context.getPersistenceInterface().getSession(record.getDataSet());
		try {
			session.commitAndDetachDataSet();
			// The id is read from the record after the commit, when the persistence layer has
			// assigned one to a new record.
			project.setId(record.getId());
			return project.getId();
		} finally {
			try {
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}

			// Notifying the persistence interface reaches the ProjectRecord listener registered in
			// setup, which drives the cache updates.
			if (overwritten) {
				context.getPersistenceInterface().notifyRecordUpdated(record);
			} else {
				context.getPersistenceInterface().notifyRecordAdded(record);
			}
		}
	}

	/**
	 * Deletes a project with its resource and change rows after checking that nothing else refers
	 * to it. The lookup session is closed before the reference scan, and a second session does the
	 * delete. Referencing resource and change records are the project's own children and are
	 * ignored; any other referencing record becomes an HTML list item of type name and quoted
	 * record name in the ForeignKeyException. No listener is notified here; addProject and
	 * copyProject send the notification after re-creating the record.
	 */
	private void deleteProject(Long id) throws Exception {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		ProjectRecord toRemove = session.find(ProjectRecord.META, id);
		session.close();

		List<RecordInstanceForeignKey> referencing = context.getSchemaUpdater().findReferencingRecords(toRemove);
		StringBuilder sb = new StringBuilder();
		for (RecordInstanceForeignKey rfk : referencing) {
			SRecordInstance res = rfk.getRecord();
			RecordMeta<?> meta = (RecordMeta) res.getMeta();

			// ignore children
			if (!ProjectResourceRecord.META.equals(meta) && !ProjectChangeRecord.META.equals(meta)) {
				String itemTypeName = meta.getRecordTypeName(getLocale());
				String itemName = RecordMeta.getRecordNameIfExists(rfk);

				sb.append("<li>");
				sb.append(itemTypeName).append(":&nbsp;");
				sb.append("\"").append(itemName).append("\"");
				sb.append("</li>");
			}
		}

		if (sb.length() > 0) {
			throw new ForeignKeyException("Unable to delete project due to presence of foreign keys",
					"<ul class=\"bulletlist\">" + sb.toString() + "</ul>");
		} else {
			// Delete entries of the 2 child records
			session = context.getPersistenceInterface().getSession();
			toRemove = session.find(ProjectRecord.META, id);

			// Children are removed with raw deletes by project id before the parent, so no
			// resource or change row is left pointing at a missing project; this removes every
			// version row, deleted or not.
			session.rawUpdateDB("DELETE FROM " + ProjectResourceRecord.META.getTableName() + " WHERE " +
					ProjectResourceRecord.ProjectId.getColumnName() + "=?", id);
			session.rawUpdateDB("DELETE FROM " + ProjectChangeRecord.META.getTableName() + " WHERE " +
					ProjectChangeRecord.ProjectId.getColumnName() + "=?", id);

			toRemove.deleteRecord();
			session.commit();
			session.close();
		}
	}

	/**
	 * Copies each scalar field except primary-key columns and the columns that back reference
	 * fields, so the target keeps its own key and the caller must set its id and references
	 * afterwards. Both records must share one meta; the assert checks this only when assertions
	 * are enabled.
	 */
	private void cloneRecord(PersistentRecord source, PersistentRecord target) {
		assert (source.getMeta() == target.getMeta());

		Set<SFieldScalar> fks = new HashSet<SFieldScalar>();
		for (SFieldMeta field : source.getMeta().getFieldMetas()) {
			if (field instanceof SFieldReference) {
				fks.addAll(((SFieldReference) field).getForeignKeyMetas());
			}
		}

		for (SFieldScalar field : source.getMeta().getAllScalarFields()) {
			if (!field.isPrimary() && !fks.contains(field)) {
				target.setObject(field, source.getObject(field));
			}
		}
	}

	/**
	 * Keeps the Enabled flag cloned from the source project.
	 */
	public synchronized long copyProject(String copyFrom, String copyTo, boolean overwrite) throws Exception {
		return copyProject(copyFrom, copyTo, overwrite, null);
	}

	/**
	 * Duplicates a project under a new name in one session: the header record, its non-deleted
	 * resource rows and its change history. When disableCopy is non-null, the copy's Enabled flag
	 * is set to its negation; when null, the cloned value stays. Overwrite handling matches
	 * addProject: the target's old rows are deleted first and its id is reused. Listeners are
	 * notified only after a successful commit.
	 */
	public synchronized long copyProject(String copyFrom, String copyTo, boolean overwrite, Boolean disableCopy)
			throws Exception {
		Long copyId = getProjectId(copyFrom);
		if (copyId == null) {
			throw new LocalizedMessageException("ProjectManager.ProjectNotFound", copyFrom);
		}

		Long existingId = getProjectId(copyTo);
		boolean overwritten = false;
		if (existingId != null) {
			if (!overwrite) {
				throw new LocalizedMessageException("ProjectManager.ProjectAlreadyExists", copyTo);
			}
			deleteProject(existingId);
			overwritten = true;
		}

		PersistenceSession session = context.getPersistenceInterface().getSession();
		ProjectRecord newRecord = null;
		boolean committed = false;
		try {
			ProjectRecord fromRecord = session.find(ProjectRecord.META, copyId);

			newRecord = (ProjectRecord) session.getDataSet().createWithNullKey(ProjectRecord.META);
			cloneRecord(fromRecord, newRecord);

			if (overwritten) {
				newRecord.setLong(ProjectRecord.Id, existingId);
			}

			newRecord.setString(ProjectRecord.UUID, SecureRandomProvider.get().nextUUID().toString());
			newRecord.setString(ProjectRecord.Name, copyTo);

			if (disableCopy != null) {
				newRecord.setBoolean(ProjectRecord.Enabled, !disableCopy);
			}

			// Maps each source resource id to its new id. One resource id can appear on several
			// version rows and all of them must get the same new id; for example rows (id 40, edit
			// 3) and (id 40, edit 7) both become id 91 from a single sequence call.
			Map<Long, Long> ids = new HashMap<Long, Long>();

			// Rows marked deleted are left out, but earlier non-deleted versions of a resource are
			// still copied with their LastEdit and flags.
			List<ProjectResourceRecord> fromResources = session.query(
					new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SSelectMode.SALL).
							eq(ProjectResourceRecord.ProjectId, copyId).
							eq(ProjectResourceRecord.Deleted, false));
			for (ProjectResourceRecord fromResource : fromResources) {
				ProjectResourceRecord newResource =
						(ProjectResourceRecord) session.getDataSet().createWithNullKey(ProjectResourceRecord.META);
				cloneRecord(fromResource, newResource);

				long oldId = fromResource.getId();
				if (!ids.containsKey(oldId)) {
					ids.put(oldId, getNewResourceId());
				}

				long newId = ids.get(oldId);
				newResource.setLong(ProjectResourceRecord.Id, newId);
				newResource.setReference(ProjectResourceRecord.Project, newRecord);
			}

			// Change history is cloned field by field, including edit counts, so the copy lists
			// the same history as the source.
			List<ProjectChangeRecord> fromChanges = session.query(
					new SQuery<ProjectChangeRecord>(ProjectChangeRecord.META, SSelectMode.SALL).
							eq(ProjectChangeRecord.ProjectId, copyId));
			for (ProjectChangeRecord fromChange : fromChanges) {
				ProjectChangeRecord newChange =
						(ProjectChangeRecord) session.getDataSet().createWithNullKey(ProjectChangeRecord.META);
				cloneRecord(fromChange, newChange);
				newChange.setReference(ProjectChangeRecord.Project, newRecord);
			}

			session.commitAndDetachDataSet();
			committed = true;
			return newRecord.getId();
		} finally {
			try {
				// Rollback runs only when the commit was not reached, and the notifications below
				// are sent only after a successful commit.
				if (!committed) {
					session.rollback();
				}
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}

			if (committed) {
				if (overwritten) {
					context.getPersistenceInterface().notifyRecordUpdated(newRecord);
				} else {
					context.getPersistenceInterface().notifyRecordAdded(newRecord);
				}
			}
		}
	}

	/**
	 * Looks up the cached form of a project for one version. The published map holds
	 * ProjectSettingsCache entries and the staging map holds ProjectLifecycle entries, which the
	 * assignment shows to be ProjectSettingsCache subtypes. A missing id, or a version other than
	 * these two, leaves cache null and throws IllegalArgumentException.
	 */
	private ProjectSettingsCache cache(long id, ProjectVersion version) {
		ProjectSettingsCache cache = null;
		switch (version) {
			case Published:
				cache = publishedProjectCache.get(id);
				break;

			case Staging:
				cache = stagingProjectCache.get(id);
				break;
		}

		if (cache == null) {
			throw new java.lang.IllegalArgumentException("No such project: " + id);
		}
		return cache;
	}

	public GlobalProps getProps(long id, ProjectVersion version) {
		ProjectSettingsCache pl = cache(id, version);
		return pl.getGlobalProps();
	}

	/**
	 * Resource ids come from the RESOURCE_SEQ_NAME sequence in the local database, read by
	 * NewResourceIdTask through the redundancy manager; startup creates the sequence.
	 */
	public Long getNewResourceId() throws Exception {
		return (Long) context.getRedundancyManager().executeTask(new NewResourceIdTask());
	}

	/**
	 * Returns the highest LastEdit among the rows for this resource in this project, or null when
	 * it has none. Because deleted rows count too, a resource deleted at edit 9 reports 9.
	 */
	public Long getResourceLastEditCount(long projectId, long resourceId) {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			// Deleted resource records are intentionally not filtered out here.
			List<ProjectResourceRecord> resources = session.query(
					new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SQueryMode.SREAD_ONLY).
							eq(ProjectResourceRecord.Id, resourceId).
							eq(ProjectResourceRecord.ProjectId, projectId).
							descending(ProjectResourceRecord.LastEdit));
			if (resources.size() == 0) {
				return null;
			}
			return resources.get(0).getLong(ProjectResourceRecord.LastEdit);
		} finally {
			try {
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
	}

	/**
	 * Turns the cache miss thrown by cache() into a placeholder name, so callers get a string for
	 * projects no longer held in memory.
	 */
	public String getProjectName(long projectId, ProjectVersion version) {
		try {
			return cache(projectId, version).getProject().getName();
		} catch (IllegalArgumentException ex) {
			// The project is no longer cached, so it is reported as deleted rather than failing
			return "[Deleted Project]";
		}
	}

	/**
	 * Reads the cached edit count, not the database; RecordListener relies on this to see the
	 * count from before an update.
	 */
	public Long getProjectEditCount(long projectId, ProjectVersion version) {
		return cache(projectId, version).getProject().getEditCount();
	}

	/**
	 * The UUID comes from the staging cache, so a project absent there makes this throw
	 * IllegalArgumentException.
	 */
	public UUID getProjectUUID(long projectId) {
		return cache(projectId, ProjectVersion.Staging).getProject().getUuid();
	}

	/**
	 * Returns the id of the first record with this name, or null if there is none; duplicates are
	 * logged and the first one returned wins, with no ordering requested.
	 */
	public Long getProjectId(String name) {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			List<ProjectRecord> records = session.query(new SQuery<ProjectRecord>(ProjectRecord.META, SQueryMode.SREAD_ONLY).eq(
					ProjectRecord.Name, name));
			if (records == null || records.size() == 0) {
				return null;
			}

			if (records.size() > 1) {
				log.warn("Multiple project records for \"" + name + "\"");
			}
			return records.get(0).getId();
		} finally {
			try {
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
	}

	/**
	 * Scope 0 makes loadProjectResources skip the resource query, so only header data is returned.
	 */
	public Project getProjectInfo(long id, ProjectVersion version) {
		return getProject(id, 0, version);
	}

	/**
	 * Returns null both when no record has this id and when the project is runtime locked with a
	 * lock id that does not match the current OEM lock.
	 */
	public Project getProject(long id, int scope, ProjectVersion version) {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			ProjectRecord record = session.find(ProjectRecord.META, id);
			if (record == null) {
				return null;
			} else {
				return loadProject(record, session, scope, version);
			}
		} finally {
			try {
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
	}

	/**
	 * The global project is the record with id -1, created by createGlobalProject during setup.
	 */
	public Project getGlobalProject(int scope) {
		return getProject(-1L, scope, ProjectVersion.Staging);
	}

	/**
	 * Name lookup takes the first match, as getProjectId does, then loads it the same way as
	 * getProject by id.
	 */
	public Project getProject(String name, int scope, ProjectVersion version) {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			List<ProjectRecord> records = session.query(new SQuery<ProjectRecord>(ProjectRecord.META, SQueryMode.SREAD_ONLY, SSelectMode.SALL)
					.eq(
							ProjectRecord.Name, name));
			if (records == null || records.size() == 0) {
				return null;
			}

			if (records.size() > 1) {
				log.warn("Multiple project records for \"" + name + "\"");
			}

			return loadProject(records.get(0), session, scope, version);
		} finally {
			try {
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
	}

	/**
	 * Builds a detached ProjectResource from one version row; the row's LastEdit becomes the
	 * resource's edit count.
	 */
	public static ProjectResource createProjectResource(ProjectResourceRecord rRec) {
		ProjectResource resource = new ProjectResource(rRec.getId());
		resource.setName(rRec.getName());
		resource.setDocumentation(rRec.getDocumentation());
		resource.setModuleId(rRec.getModuleId());
		resource.setModuleVersion(rRec.getModuleVersion());
		resource.setResourceType(rRec.getResourceType());
		resource.setSerializationVersion(rRec.getSerializationVersion());
		resource.setApplicationScope(rRec.getApplicationScope());
		resource.setParentUuid(rRec.getParentUUID());
		resource.setData(rRec.getData());
		resource.setLocked(rRec.isLocked());
		resource.setEditCount(rRec.getLong(ProjectResourceRecord.LastEdit));
		resource.setProtected(rRec.getBoolean(ProjectResourceRecord.Protected));
		return resource;
	}

	/**
	 * Builds the project header without resources, taking the edit count for the requested
	 * version. For an OEM-locked record it attaches the current OEM lock when the lock ids match
	 * ignoring case, otherwise a placeholder from RuntimeLockFactory.createMissingLock carrying
	 * the record's lock id; loadProject then tests that lock.
	 */
	public static Project createEmptyProject(ProjectRecord rec, ProjectVersion version) {
		Project project = new Project(rec.getId(), rec.getName(), rec.getTitle(), rec.getDescription(), rec.getLastModified(),
				rec.getLastModifiedBy(),
				rec.getEditCount(version), rec.getUUID());
		project.setEnabled(rec.isEnabled());

		if (rec.isOEMLocked()) {
			RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
			if (lock != null && TypeUtilities.equalsIgnoreCase(lock.getLockId(), rec.getOEMLockId())) {
				project.setRuntimeLock(lock);
			} else {
				project.setRuntimeLock(RuntimeLockFactory.createMissingLock(rec.getOEMLockId()));
			}
		}
		return project;
	}

	/**
	 * Returns null for a runtime-locked project whose lock id does not match the current OEM lock,
	 * so getProjectsFull, and through it the caches, leave such projects out.
	 */
	private Project loadProject(ProjectRecord rec, PersistenceSession session, int scope, ProjectVersion version) {
		Project project = createEmptyProject(rec, version);

		if (project.isRuntimeLocked() && !isOEMLockValid(project.getRuntimeLockId())) {
			return null;
		}

		loadProjectResources(project, rec, session, scope, version);
		return project;
	}

	/**
	 * Fills the project with the newest non-deleted row of each resource that is visible in the
	 * requested version and shares at least one bit with scope. Rows are read newest first and
	 * deduplicated by id, so a resource whose newest row is deleted disappears together with its
	 * older rows.
	 */
	private void loadProjectResources(Project project, ProjectRecord rec, PersistenceSession session, int scope, ProjectVersion version) {
		// If scope is 0, just return here
		if (scope != 0) {
			SQuery<ProjectResourceRecord> query = new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SQueryMode.SREAD_ONLY, SSelectMode.SALL);
			query.eq(ProjectResourceRecord.Project, rec);
			restrictVersion(query, version);
			query.descending(ProjectResourceRecord.LastEdit);

			List<ProjectResourceRecord> resources = session.query(query);
			resources = removeDuplicateResources(resources, true);

			for (ProjectResourceRecord rRec : resources) {
				int recScope = rRec.getApplicationScope();
				// Scope is a bitmask test: a row with scope 2 is loaded for request scope 7 but
				// not for request scope 1.
				if ((recScope & scope) != 0) {
					ProjectResource resource = createProjectResource(rRec);
					// A nameless resource is kept only if the project has none yet with the same
					// module id and type; since rows arrive newest first, the newest nameless one
					// of each kind wins.
					if (resource.getName() == null &&
							project.getResourceOfType(resource.getModuleId(), resource.getResourceType()) != null) {
						continue;
					}
					project.putResource(resource, false);
				}
			}
		}
	}

	/**
	 * Finds the latest staging and published versions of a ProjectResourceRecord with resourceId
	 *
	 * @param session    Active PersistenceSession
	 * @param resourceId ProjectResourceRecord Id
	 * @param mode       SSelectMode to use in the query (i.e. SSelectMode.SALL)
	 * @return List of ProjectResourceRecords or an empty list if none found
	 */
	protected List<ProjectResourceRecord> findResourceVersions(PersistenceSession session, long resourceId,
	                                                           SSelectMode mode) {
		List<ProjectResourceRecord> resourceVersionList = new ArrayList<ProjectResourceRecord>(2);
		ProjectResourceRecord stagingVersion = getLatestResourceVersion(session, resourceId, mode,
				ProjectVersion.Staging);
		ProjectResourceRecord publishedVersion = getLatestResourceVersion(session, resourceId, mode,
				ProjectVersion.Published);
		if (stagingVersion != null) {
			resourceVersionList.add(stagingVersion);
		}
		// The published row is appended only when there is no staging row or the LastEdit
		// comparison tells the two apart; callers such as saveProject treat index 0 as the latest
		// version.
		if (publishedVersion != null &&
				(stagingVersion == null || stagingVersion.getLastEdit() != publishedVersion.getLastEdit())) {
			resourceVersionList.add(publishedVersion);
		}

		return resourceVersionList;
	}

	/**
	 * Returns the row with the highest LastEdit among those flagged for the version, or null. An
	 * unrecognised version is logged and then adds no flag filter, so any row of the resource
	 * matches.
	 */
	private ProjectResourceRecord getLatestResourceVersion(PersistenceSession session, long resourceId, SSelectMode
			mode, ProjectVersion version) {
		SQuery<ProjectResourceRecord> query = new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, mode);
		query.eq(ProjectResourceRecord.Id, resourceId);
		if (version == ProjectVersion.Published) {
			query.eq(ProjectResourceRecord.Published, true);
		} else if (version == ProjectVersion.Staging) {
			query.eq(ProjectResourceRecord.Staging, true);
		} else {
			log.warn("Unknown project version type: " + version.toString());
		}
		query.descending(ProjectResourceRecord.LastEdit);
		List<ProjectResourceRecord> resourceRecordList = session.query(query);
		if (resourceRecordList == null || resourceRecordList.size() == 0) {
			return null;
		}

		return resourceRecordList.get(0);
	}

	/**
	 * Returns the state of a resource as of an edit count: the newest row with LastEdit at or
	 * below it, whatever its flags. For rows at edits 3, 8 and 12, edit count 10 gives the row
	 * from edit 8, and edit count 2 gives null.
	 */
	private ProjectResourceRecord getResourceVersion(PersistenceSession session, long resourceId, long editCount) {
		SQuery<ProjectResourceRecord> query =
				new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SSelectMode.SALL);
		query.eq(ProjectResourceRecord.Id, resourceId);
		query.le(ProjectResourceRecord.LastEdit, editCount);
		query.descending(ProjectResourceRecord.LastEdit);

		List<ProjectResourceRecord> resourceRecordList = session.query(query);
		if (resourceRecordList.size() == 0) {
			return null;
		}
		return resourceRecordList.get(0);
	}

	/**
	 * Reconstructs the project's resources as of an edit count, one row per distinct resource id,
	 * dropping ids with no row at or below that count. Rows marked deleted are kept, so a resource
	 * deleted before the given count shows up as its deleted row.
	 */
	public List<ProjectResourceRecord> getAllResourcesForVersion(PersistenceSession session, long projectId, long
			editCount) throws SQLException {

		List<List<Object>> ids =
				session.getDBInterface().runQuery("SELECT DISTINCT " + ProjectResourceRecord.Id.getColumnName() +
						" FROM " + ProjectResourceRecord.META.getTableName() + " WHERE " +
						ProjectResourceRecord.ProjectId.getColumnName() + "=" + projectId);

		List<ProjectResourceRecord> projectResourceRecordList = new LinkedList<ProjectResourceRecord>();
		for (List<Object> list : ids) {
			long id = (Long) list.get(0);
			projectResourceRecordList.add(getResourceVersion(session, id, editCount));
		}
		// Removing a singleton null strips the nulls that getResourceVersion returned for
		// resources created after the edit count.
		projectResourceRecordList.removeAll(Collections.singleton(null));
		return projectResourceRecordList;
	}

	/**
	 * Copy-on-write step: clones a published row into a new row in the same session, stamped with
	 * the new edit and flagged staging only, leaving the published row as it was for the published
	 * view.
	 */
	private ProjectResourceRecord newStagingVersion(PersistenceSession session, ProjectResourceRecord
			publishedRecord, long edit) {
		ProjectResourceRecord clone =
				(ProjectResourceRecord) session.getDataSet().createWithNullKey(ProjectResourceRecord.META);
		clone.installDefaultValues();
		clone.cloneFrom(publishedRecord);
		clone.setLong(ProjectResourceRecord.LastEdit, edit);
		clone.setBoolean(ProjectResourceRecord.Published, false);
		clone.setBoolean(ProjectResourceRecord.Staging, true);
		return clone;
	}

	/**
	 * Adds a change-history row to the session; a null user is stored as n/a and a null message as
	 * an empty string. The caller's commit saves it, and edit details can be appended until then.
	 */
	private ProjectChangeRecord newProjectChangeRecord(PersistenceSession session, long projectId, long editCount,
	                                                   ProjectEditType editType,
	                                                   AuthenticatedUser user, String commitMessage) {
		ProjectChangeRecord changeRecord =
				(ProjectChangeRecord) session.getDataSet().createWithNullKey(ProjectChangeRecord.META);
		changeRecord.installDefaultValues();
		changeRecord.setLong(ProjectChangeRecord.ProjectId, projectId);
		changeRecord.setLong(ProjectChangeRecord.EditCount, editCount);
		changeRecord.setEnum(ProjectChangeRecord.EditType, editType);
		changeRecord.setString(ProjectChangeRecord.UserName, user == null ? "n/a" : user.getUsername());
		changeRecord.setString(ProjectChangeRecord.CommitMessage, commitMessage == null ? "" : commitMessage);
		changeRecord.setDate(ProjectChangeRecord.EditDate, new Date());
		return changeRecord;
	}

	/**
	 * A missing project is not editable and an unlocked one is; a locked one needs the current OEM
	 * lock to exist, support editing and carry the same lock id ignoring case.
	 */
	public boolean isProjectEditable(long id) {
		ProjectRecord rec = context.getPersistenceInterface().find(ProjectRecord.META, id);
		if (rec == null) {
			return false;
		}

		RuntimeLock lock = context.getLicenseManager().getOEMLock();
		return !rec.isOEMLocked() || (lock != null && lock.supportsEditing() && TypeUtilities.equalsIgnoreCase(lock.getLockId(), rec.getOEMLockId()));
	}

	/**
	 * Both checks run before doOEMLockUnlock: no OEM lock, or one that cannot edit, raises
	 * UnlicensedFeatureException with a different feature key.
	 */
	public void lockProject(long projectId, ProgressListener progress) throws Exception {
		RuntimeLock lock = context.getLicenseManager().getOEMLock();
		if (lock == null) {
			throw new UnlicensedFeatureException("rt-lock");
		}

		if (!lock.supportsEditing()) {
			throw new UnlicensedFeatureException("rt-lock-owner");
		}

		doOEMLockUnlock(projectId, progress, lock, true);
	}

	public void unlockProject(long projectId, ProgressListener progress) throws Exception {
		RuntimeLock lock = context.getLicenseManager().getOEMLock();
		if (lock == null) {
			throw new UnlicensedFeatureException("rt-lock");
		}

		if (!lock.supportsEditing()) {
			throw new UnlicensedFeatureException("rt-lock-owner");
		}

		doOEMLockUnlock(projectId, progress, lock, false);
	}

	/**
	 * Sets or clears the project's OEM lock and rewrites the data of the non-deleted resource rows
	 * whose lock state differs from the target, passing it through lockResource or unlockResource,
	 * all in one commit. A project already locked with another lock id is rejected in both
	 * directions. On any failure the session is rolled back and no notification is sent.
	 */
	protected void doOEMLockUnlock(long projectId, ProgressListener progress, RuntimeLock lock, boolean isLock)
			throws Exception {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		ProjectRecord projRecord = null;
		boolean committed = false;
		try {
			projRecord = session.find(ProjectRecord.META, projectId);
			if (projRecord == null) {
				throw new IllegalArgumentException("Project does not exist.");
			} else if (projRecord.isOEMLocked() && !TypeUtilities.equalsIgnoreCase(projRecord.getOEMLockId(), lock.getLockId())) {
				if (isLock) {
					throw new IllegalStateException(
							"The project has already been locked with a different key than was provided." +
									" It must first be unlocked with the original key before being locked again.");
				} else {
					throw new IllegalArgumentException(
							"The provided lock does not correspond to the lock used to protect the project.");
				}
			}

			projRecord.setBoolean(ProjectRecord.IsOEMLocked, isLock);
			projRecord.setString(ProjectRecord.OEMLockId, isLock ? lock.getLockId() : null);

			List<ProjectResourceRecord> resources = session.query(
					new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SSelectMode.SALL)
							.eq(ProjectResourceRecord.ProjectId, projectId)
							.eq(ProjectResourceRecord.Deleted, false));

			progress.setNote("Updating resources");
			progress.setProgressMax(resources.size());

			int i = 0;
			for (ProjectResourceRecord pr : resources) {
				// Rows whose isLocked already equals the target state are left unchanged, so
				// locking twice does not pass data through lockResource a second time.
				if (pr.isLocked() != isLock) {
					pr.setBoolean(ProjectResourceRecord.IsOEMLocked, isLock);
					pr.setBytes(ProjectResourceRecord.Data,
							isLock ? lock.lockResource(pr.getData()) : lock.unlockResource(pr.getData()));
				}

				// Progress is reported before incrementing, so three rows report 0, 1 and 2
				// against a maximum of 3.
				progress.setProgress(i++);
			}

			session.commitAndDetachDataSet();
			committed = true;
		} finally {
			try {
				if (!committed) {
					session.rollback();
				}
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}

			if (committed && projRecord != null) {
				context.getPersistenceInterface().notifyRecordUpdated(projRecord);
			}
		}
	}

	/**
	 * Applies a diff to the staging version in one session and returns the new edit count. The
	 * edit count is incremented once, and that value stamps the rows written and the change
	 * record. After a successful commit, publish runs in its own session without writing a second
	 * change record, since this one already has type SaveAndPublish; the project record is then
	 * announced as updated so listeners load the diff.
	 */
	public synchronized Long saveProject(Project diff, AuthenticatedUser user, String host, String commitMessage,
	                                     boolean publish) throws Exception {
		AuditProfile audit = context.getAuditManager().getProfileForProject(diff.getId(), ProjectVersion.Staging);

		PersistenceInterface persistence = context.getPersistenceInterface();

		boolean committed = false;
		PersistenceSession session = persistence.getSession();
		ProjectRecord record = null;

		try {
			record = session.find(ProjectRecord.META, diff.getId());
			if (record == null) {
				throw new ErrorMessageException(
						"ProjectManager.ProjectNotFound", diff.getName());
			}

			Long projectId = diff.getId();
			String username = user == null ? "n/a" : user.getUsername();

			record.setAllProps(diff, context);

			// Each row written below gets this LastEdit, which getProjectDiff later uses to select
			// the changes made since a given edit count.
			long edit = record.incrementEditCount();

			// Update some common bits
			record.setDate(ProjectRecord.LastModified, new Date());
			record.setString(ProjectRecord.LastModifiedBy, username);

			// The first save of a project fixes the lower bound that getAvailableRollbacks uses,
			// so rollbacks cannot reach earlier than it.
			if (record.getFirstRollbackEditPoint() == 0) {
				record.updateFirstRollbackEditPoint();
			}

			if (audit != null) {
				audit.audit(
						new DefaultAuditRecord(AuditAction.Save, diff.getName(), "",
								username, host, 2, "project=" + diff.getName()));
			}

			ProjectChangeRecord changeRecord = newProjectChangeRecord(session, diff.getId(), edit,
					publish ? ProjectEditType.SaveAndPublish : ProjectEditType.Save, user, commitMessage);

			// Handle resource deletings...
			for (Long deletedId : diff.getDeletedResources()) {
				// A deletion is written as a row marked deleted at this edit rather than removed,
				// so diffs can tell clients to drop it and rollbacks can restore the earlier row.
				// A published latest row is kept for the published view and a new staging copy
				// carries the mark; an unpublished staging row is marked in place.
				List<ProjectResourceRecord> list = findResourceVersions(session, deletedId, SSelectMode.SALL);
				if (list.size() > 0) {
					ProjectResourceRecord resource;
					// If the latest version is published, clear its staging field and create a new staging version
					// There shouldn't be more than 2 resource versions in this list
					if (list.get(0).isPublished()) {
						list.get(0).setBoolean(ProjectResourceRecord.Staging, false);
						resource = newStagingVersion(session, list.get(0), edit);
					} else {
						resource = list.get(0);
						resource.setBoolean(ProjectResourceRecord.Staging, true);
					}

					changeRecord.addEditDetail(
							BundleUtil.get().getString("ProjectManager.ChangeRecord.Deleted", desc(resource)));
					resource.markDeleted(edit);
				}
			}

			// Save any resources that have been updated...
			for (ProjectResource dirty : diff.getDirtyResources()) {

				// If this resource is in the deleted list, it's being deleted and we certainly don't
				// want to save it.
				if (diff.isResourceDeleted(dirty.getResourceId())) {
					continue;
				}

				List<ProjectResourceRecord> list = findResourceVersions(session, dirty.getResourceId(),
						SSelectMode.SALL);

				boolean newRow = false;
				ProjectResourceRecord resource;
				// An id with no rows at all is a new resource; the row takes the id carried by the
				// diff rather than one from the sequence.
				if (list.size() == 0) {
					// Project resource does not exist, create a new record
					resource = (ProjectResourceRecord) persistence.createNew(
							ProjectResourceRecord.META, session.getDataSet());
					resource.setLong(ProjectResourceRecord.Id, dirty.getResourceId());
					resource.setReference(ProjectResourceRecord.Project, record);
					resource.setBoolean(ProjectResourceRecord.Published, false);
					resource.setBoolean(ProjectResourceRecord.Staging, true);
					newRow = true;
				} else if (list.get(0).isPublished()) {
					// latest version of the resource is published, copy it to create a new staging version
					list.get(0).setBoolean(ProjectResourceRecord.Staging, false);
					resource = newStagingVersion(session, list.get(0), edit);
				} else {
					resource = list.get(0);
					// Resource already has a staging version that hasn't been published, overwrite it completely.
					resource.setBoolean(ProjectResourceRecord.Staging, true);
				}

				// Deleted is reset, so a resource saved again after being deleted becomes visible
				// again.
				resource.setAllProps(dirty);
				resource.setBoolean(ProjectResourceRecord.Deleted, false);
				resource.setLong(ProjectResourceRecord.LastEdit, edit);

				if (newRow) {
					changeRecord.addEditDetail(
							BundleUtil.get().getString("ProjectManager.ChangeRecord.Added", desc(resource)));
				} else {
					changeRecord.addEditDetail(
							BundleUtil.get().getString("ProjectManager.ChangeRecord.Changed", desc(resource)));
				}
			}

			// History is trimmed to the 250 newest change records within the same commit.
			pruneProjectChangeRecords(session, projectId, 250);

			session.commitAndDetachDataSet();
			committed = true;
			return edit;

		} finally {
			try {
				if (!committed) {
					session.rollback();
				}
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}

			if (committed) {
				// Publishing runs only after the save commit succeeded. If publish throws, the
				// save stays committed and notifyRecordUpdated is not reached.
				if (publish) {
					record = publish(diff.getId(), user, host, commitMessage, false);
				}
				context.getPersistenceInterface().notifyRecordUpdated(record);
			}
		}
	}

	/**
	 * Publishes and writes a Publish change record, then announces the record update so listeners
	 * receive the published diff.
	 */
	public synchronized void publishProject(long projectId, AuthenticatedUser user, String host, String commitMessage)
			throws Exception {
		ProjectRecord record = publish(projectId, user, host, commitMessage, true);
		context.getPersistenceInterface().notifyRecordUpdated(record);
	}

	/**
	 * Reads the protected flag of the latest staging row, or of the latest published row when
	 * there is no staging row; a resource with no rows is reported as not protected.
	 */
	public boolean isResourceProtected(long resourceId) {
		PersistenceInterface persistence = context.getPersistenceInterface();

		PersistenceSession session = persistence.getSession();

		List<ProjectResourceRecord> list = null;
		try {
			list = findResourceVersions(session, resourceId, SSelectMode.SNORMAL);
		} finally {
			session.close();
		}

		if (list != null && list.size() > 0) {
			return list.get(0).isProtected();
		}
		return false;
	}

	/**
	 * Makes the current staging state the published state. For each resource id in the project,
	 * the latest staging row, or the latest published row when there is no staging row, gets its
	 * Published flag set, and rows older than the rollback window are pruned; PublishedEditCount
	 * then becomes the edit count. Older published rows keep their flag, and published reads pick
	 * the newest one by LastEdit.
	 */
	private synchronized ProjectRecord publish(long projectId, AuthenticatedUser user, String host,
	                                           String commitMessage, boolean logChange)
			throws Exception {
		AuditProfile audit = context.getAuditManager().getProfileForProject(projectId, ProjectVersion.Staging);
		PersistenceInterface persistence = context.getPersistenceInterface();
		PersistenceSession session = persistence.getSession();

		ProjectRecord projectRecord = null;

		boolean committed = false;
		try {
			projectRecord = session.find(ProjectRecord.META, projectId);

			if (projectRecord == null) {
				throw new ErrorMessageException("ProjectManager.ProjectNotFound", "ProjectId=" + projectId);
			}

			if (log.isDebugEnabled()) {
				log.debug(String.format("Publishing project \"%s\". (StagingEditCount=%d, PublishedEditCount=%d)",
						projectRecord.getName(),
						projectRecord.getEditCount(ProjectVersion.Staging),
						projectRecord.getEditCount(ProjectVersion.Published)));
			}

			// Distinct ids of all resources belonging to this project
			List<List<Object>> ids = session.getDBInterface().runQuery("SELECT DISTINCT " + ProjectResourceRecord.Id.getColumnName() +
					" FROM " + ProjectResourceRecord.META.getTableName() + " WHERE " +
					ProjectResourceRecord.ProjectId.getColumnName() + "=" + projectId);

			for (List<Object> list : ids) {
				long id = (Long) list.get(0);
				List<ProjectResourceRecord> records = findResourceVersions(session, id, SSelectMode.SNORMAL);
				if (records.size() > 0) {
					records.get(0).setBoolean(ProjectResourceRecord.Published, true);
					// With edit count 25 the limit is 15: rows at edits 4, 9, 12 and 20 lose 4 and
					// 9, while 12 stays as the state at edit 15 and 20 is above the limit.
					pruneProjectResourceRecords(session, id, (projectRecord.getEditCount() - MAX_ROLLBACK_VERSIONS));
				}
			}
			long editCount = projectRecord.getEditCount();
			projectRecord.setLong(ProjectRecord.PublishedEditCount, editCount);

			if (logChange) {
				newProjectChangeRecord(session, projectId, editCount, ProjectEditType.Publish, user, commitMessage);
			}

			if (audit != null) {
				String username = user == null ? "n/a" : user.getUsername();
				audit.audit(
						new DefaultAuditRecord(AuditAction.Publish, projectRecord.getName(), "",
								username, host, 2, "project=" + projectRecord.getName()));
			}

			session.commitAndDetachDataSet();
			committed = true;
		} finally {
			try {
				if (!committed) {
					session.rollback();
				}
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
		// Returns the record loaded in this session; callers pass it to notifyRecordUpdated after
		// the session is closed.
		return projectRecord;
	}

	/**
	 * Keeps the newest maxRecords change records by EditDate and deletes the rest by id. The raw
	 * query finds the smallest id among those newest rows, and every record with a smaller id is
	 * deleted, which treats ids as growing with edit date. With 300 records numbered 1 to 300, the
	 * newest 250 start at id 51 and ids 1 to 50 are deleted.
	 */
	private void pruneProjectChangeRecords(PersistenceSession session, long projectId, int maxRecords) {
		Map minIdMap = session.rawQueryMap("SELECT MIN(PC_ID) AS MIN_ID FROM " +
						"(SELECT PROJECT_CHANGES_ID AS PC_ID FROM PROJECT_CHANGES" +
						" WHERE ProjectId=? ORDER BY EditDate DESC LIMIT " + maxRecords + ")", false,
				projectId
		);
		if (minIdMap != null) {
			Long minId = (Long) minIdMap.get("MIN_ID");

			SQuery<ProjectChangeRecord> query = new SQuery<ProjectChangeRecord>(ProjectChangeRecord.META);
			query.eq(ProjectChangeRecord.ProjectId, projectId);
			query.lt(ProjectChangeRecord.Id, minId);
			List<ProjectChangeRecord> toDelete = session.query(query);
			for (ProjectChangeRecord pcr : toDelete) {
				pcr.deleteRecord();
			}
		}
	}

	/**
	 * Deletes outright every row of the resource that is older than the newest row at or below
	 * editCountLimit, keeping that newest row so getResourceVersion can still rebuild the state at
	 * the limit. Rows above the limit are not touched, and a resource with no row at or below the
	 * limit keeps all its rows.
	 */
	private void pruneProjectResourceRecords(PersistenceSession session, long resourceId, long editCountLimit) {
		SQuery<ProjectResourceRecord> query = new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META);
		query.eq(ProjectResourceRecord.Id, resourceId);
		query.le(ProjectResourceRecord.LastEdit, editCountLimit);
		query.descending(ProjectResourceRecord.LastEdit);

		List<ProjectResourceRecord> list = session.query(query);
		if (list.size() > 0) {
			long trueEditCountLimit = list.get(0).getLastEdit();

			Iterator<ProjectResourceRecord> itr = list.iterator();
			while (itr.hasNext()) {
				ProjectResourceRecord resourceRecord = itr.next();
				if (resourceRecord.getLastEdit() < trueEditCountLimit) {
					resourceRecord.reallyDelete();
				}
			}
		}
	}

	/**
	 * Label used in change-record details: the resource type alone when the name is blank,
	 * otherwise the type followed by the quoted name.
	 */
	private String desc(ProjectResourceRecord rec) {
		String name = rec.getName();
		String type = rec.getResourceType();

		if (StringUtils.isBlank(name)) {
			return type;
		} else {
			return type + " \"" + name + "\"";
		}
	}

	/**
	 * Diffs up to the cached edit count of the requested version, so this throws
	 * IllegalArgumentException if the project is not cached.
	 */
	public Project getProjectDiff(long projectId, UUID uuid, long fromEditCount, int scope, ProjectVersion version)
			throws Exception {
		return getProjectDiff(projectId, uuid, fromEditCount, getProjectEditCount(projectId, version), scope, version);
	}

	/**
	 * Restrict project resource queries based on the requested version.
	 */
	private void restrictVersion(SQuery<ProjectResourceRecord> query, ProjectVersion version) {
		// A version other than Staging or Published adds no filter, so rows of both kinds match.
		if (version == ProjectVersion.Staging) {
			query.eq(ProjectResourceRecord.Staging, true);
		}
		if (version == ProjectVersion.Published) {
			query.eq(ProjectResourceRecord.Published, true);
		}
	}

	/**
	 * Builds a project holding only what changed between two edit counts. A null or different
	 * UUID, or a from count above the to count, means the caller's copy cannot be patched, so the
	 * full resource set is loaded; equal counts return the header alone. Otherwise it returns rows
	 * with LastEdit in (from, to] as resources or deletion marks; from 10 to 13 selects edits 11,
	 * 12 and 13.
	 */
	public Project getProjectDiff(long projectId, UUID uuid, long fromEditCount, long toEditCount, int scope,
	                              ProjectVersion version) throws Exception {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			ProjectRecord rec = session.find(ProjectRecord.META, projectId);
			if (rec == null) {
				throw new ErrorMessageException(
						"ProjectManager.ProjectNotFound", projectId);
			}

			Project project = createEmptyProject(rec, version);

			if (uuid == null || !uuid.equals(project.getUuid()) || (fromEditCount > toEditCount)) {
				loadProjectResources(project, rec, session, scope, version);
			} else if (fromEditCount < toEditCount) {
				SQuery<ProjectResourceRecord> queryForResources = new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SQueryMode.SREAD_ONLY,
						SSelectMode.SALL);
				SQuery<ProjectResourceRecord> queryForFolders = new SQuery<ProjectResourceRecord>(ProjectResourceRecord.META, SQueryMode.SREAD_ONLY,
						SSelectMode.SALL);

				queryForResources.eq(ProjectResourceRecord.Project, rec);
				queryForFolders.eq(ProjectResourceRecord.Project, rec);

				restrictVersion(queryForResources, version);
				restrictVersion(queryForFolders, version);

				queryForResources.gt(ProjectResourceRecord.LastEdit, fromEditCount);
				queryForResources.le(ProjectResourceRecord.LastEdit, toEditCount);
				// Folder rows are included whatever their edit, so the diff carries the complete
				// folder set next to the changed resources.
				queryForFolders.eq(ProjectResourceRecord.ResourceType, "__folder");
				queryForFolders.descending(ProjectResourceRecord.LastEdit);
				queryForResources.descending(ProjectResourceRecord.LastEdit);

				List<ProjectResourceRecord> resources = session.query(queryForResources);
				List<ProjectResourceRecord> folders = session.query(queryForFolders);
				// Duplicates are dropped without removing deleted rows, since a deleted newest row
				// must reach the receiver as a deletion.
				resources = removeDuplicateResources(resources, false);
				folders = removeDuplicateResources(folders, false);
				for (ProjectResourceRecord resource : Iterables.concat(resources, folders)) {
					if ((scope & resource.getApplicationScope()) != 0) {
						if (resource.getBoolean(ProjectResourceRecord.Deleted)) {
							project.markDeleted(resource.getId(), resource.getApplicationScope());
						} else {
							project.putResource(createProjectResource(resource), false);
						}
					}
				}
			}

			return project;
		} finally {
			try {
				// Rollback before close discards anything this read pass left in the session.
				session.rollback();
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
	}

	/**
	 * Remove duplicate resource records by filtering on the resource ids
	 *
	 * @param projectResourceRecords List of resources to be filtered.
	 * @param removeDeleted          Should deleted resources be removed?
	 * @return List of filtered records.
	 */
	protected List<ProjectResourceRecord> removeDuplicateResources(List<ProjectResourceRecord>
			                                                               projectResourceRecords,
	                                                               boolean removeDeleted) {
		// Relies on the list being sorted newest first: the first row seen for each id is kept and
		// later ones are removed. With removeDeleted, a deleted first row is removed too, and
		// since its id is already recorded the older rows go as well; rows for id 5 at edits 8
		// (deleted) and 6 both disappear. The given list is changed in place and returned.
		Set<Long> resourceIdSet = new HashSet<Long>();
		Iterator<ProjectResourceRecord> iterator = projectResourceRecords.iterator();
		while (iterator.hasNext()) {
			ProjectResourceRecord resource = iterator.next();
			boolean notSeen = resourceIdSet.add(resource.getId());
			if (notSeen && (!removeDeleted || !resource.getBoolean(ProjectResourceRecord.Deleted))) continue;
			iterator.remove();
		}
		return projectResourceRecords;
	}

	/**
	 * Lists change records from the oldest edit inside the rollback window onward, newest first.
	 * The lower bound is the larger of editCount minus 9 and the first rollback edit point: edit
	 * count 25 with first point 3 gives 16, so edits 16 to 25; edit count 5 gives 3.
	 */
	public List<ProjectChangeRecord> getAvailableRollbacks(long projectId) {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		ProjectRecord rec = session.find(ProjectRecord.META, projectId);

		long oldestAvailRollback =
				Math.max(rec.getEditCount() - MAX_ROLLBACK_VERSIONS + 1, rec.getFirstRollbackEditPoint());

		SQuery<ProjectChangeRecord> query =
				new SQuery<ProjectChangeRecord>(ProjectChangeRecord.META, SQueryMode.SREAD_ONLY, SSelectMode.SALL);
		query.eq(ProjectChangeRecord.ProjectId, projectId);
		query.ge(ProjectChangeRecord.EditCount, oldestAvailRollback);
		query.descending(ProjectChangeRecord.EditCount);

		List<ProjectChangeRecord> projectChangeList = session.query(query);
		session.close();
		return projectChangeList;
	}

	/**
	 * Returns a Project diff, containing resources that have been edited or added between current version of
	 * Project and the editCount from ProjectChangeRecord
	 */
	public Project getRollbackDiff(Project project, long editCount) throws SQLException {
		PersistenceSession session = context.getPersistenceInterface().getSession();

		List<ProjectResourceRecord> currentResources =
				getAllResourcesForVersion(session, project.getId(), project.getEditCount());

		List<ProjectResourceRecord> rollbackResources = getAllResourcesForVersion(session, project.getId(), editCount);

		ProjectRecord rec = session.find(ProjectRecord.META, project.getId());
		Project diff = createEmptyProject(rec, ProjectVersion.Staging);

		// Walk through rollbackResources comparing editCount.  If they differ, add rollback resources to new Project.
		for (ProjectResourceRecord rollbackResource : rollbackResources) {
			boolean needsUpdate = true;
			Iterator<ProjectResourceRecord> itr = currentResources.iterator();
			while (itr.hasNext()) {
				ProjectResourceRecord currentResource = itr.next();
				if (currentResource.getId() == rollbackResource.getId()) {
					if (currentResource.getLastEdit().equals(rollbackResource.getLastEdit())) {
						needsUpdate = false;

					}
					// remove it from the currentResourceRecords so when we're finished with the loop, this list has
					// the records we need to delete.
					itr.remove();
				}
			}
			if (needsUpdate) {
				// If they are different, we want to add to our diff project
				if (rollbackResource.getData() != null && rollbackResource.getData().length > 0) {
					ProjectResource diffResource = createProjectResource(rollbackResource);
					diffResource.setEditCount(project.getEditCount());
					diff.putResource(diffResource, true);
				} else {
					diff.deleteResource(rollbackResource.getId());
				}
			}
		}

		// If there are records left in currentResourceRecords, we want to mark them deleted in the new Project
		for (ProjectResourceRecord currentResource : currentResources) {
			ProjectResource diffResource = createProjectResource(currentResource);
			diffResource.setEditCount(project.getEditCount());
			diff.putResource(diffResource, false);
			diff.deleteResource(currentResource.getId());
		}
		session.close();
		return diff;
	}

	public void addProjectListener(ProjectListener listener) {
		listeners.add(listener);
	}

	public void removeProjectListener(ProjectListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener call has its own try, so a failing listener is logged and the rest are still
	 * notified; the list lock is held for the whole loop.
	 */
	protected void fireProjectDeleted(long id) {
		synchronized (listeners) {
			for (ProjectListener listener : listeners) {
				try {
					listener.projectDeleted(id);
				} catch (Exception ex) {
					log.error("Error notifying listener about project deletion.", ex);
				}
			}
		}
	}

	protected void fireProjectAdded(Project staging, Project published) {
		synchronized (listeners) {
			for (ProjectListener listener : listeners) {
				try {
					listener.projectAdded(staging, published);
				} catch (Exception ex) {
					log.error("Error notifying listener about project addition.", ex);
				}
			}
		}
	}

	/**
	 * Same pattern as the other fire methods: the list lock is held throughout and each listener's
	 * exception is logged without stopping the loop.
	 */
	protected void fireProjectUpdated(Project project, ProjectVersion version) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("Firing project update. project=%s, version=%s", project.getName(), version));
		}

		synchronized (listeners) {
			for (ProjectListener listener : listeners) {
				try {
					listener.projectUpdated(project, version);
				} catch (Exception ex) {
					log.error("Error notifying listener about project update.", ex);
				}
			}
		}
	}

	/**
	 * True when an OEM lock exists and its id equals the given id ignoring case.
	 */
	protected boolean isOEMLockValid(String id) {
		RuntimeLock lock = context.getLicenseManager().getOEMLock();
		return lock != null && TypeUtilities.equalsIgnoreCase(id, lock.getLockId());
	}

	public List<Project> getProjectsLite(ProjectVersion version) {
		return getProjectsLite(version, true);
	}

	/**
	 * Get a list of projects for which none of its resources would load + run in the current environment due to
	 * OEM locks.
	 */
	public List<Project> getUnlicensedProjects() {
		return getProjectsLite(ProjectVersion.Staging, false);
	}

	/**
	 * Header-only projects ordered by name, excluding the global project -1. validProjects true
	 * keeps projects that are unlocked or locked with the current OEM lock id; false keeps the
	 * remaining ones, locked projects whose lock id does not match.
	 */
	protected List<Project> getProjectsLite(ProjectVersion version, boolean validProjects) {
		PersistenceSession session = context.getPersistenceInterface().getSession();
		try {
			List<ProjectRecord> records =
					session.query(new SQuery<ProjectRecord>(ProjectRecord.META)
							.ascending(ProjectRecord.Name)
							.ne(ProjectRecord.Id, -1L));

			List<Project> ret = new ArrayList<Project>(records.size());

			for (ProjectRecord rec : records) {
				if (validProjects == (!rec.isOEMLocked() || isOEMLockValid(rec.getOEMLockId()))) {
					ret.add(createEmptyProject(rec, version));
				}
			}

			return ret;
		} finally {
			try {
				session.commit();
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}

		}
	}

	/**
	 * Loads each non-global project with resources for scope 7. Projects for which loadProject
	 * returns null because of a non-matching lock are skipped, and one that fails with SException
	 * is logged and skipped so the rest still load.
	 */
	public List<Project> getProjectsFull(ProjectVersion version) {
		PersistenceSession session = context.getPersistenceInterface().getSession();

		try {
			List<ProjectRecord> records =
					session.query(new SQuery<ProjectRecord>(ProjectRecord.META)
							.ascending(ProjectRecord.Name)
							.ne(ProjectRecord.Id, -1L));

			List<Project> ret = new ArrayList<Project>(records.size());

			Project loaded = null;
			for (ProjectRecord rec : records) {
				String projectName = rec.getName();
				try {
					loaded = loadProject(rec, session, 7, version);
					if (loaded != null) {
						ret.add(loaded);
					}
				} catch (SException ex) {
					log.error("Unable to load project \"" + projectName + "\" due to exception.", ex);
				}
			}

			return ret;

		} finally {
			try {
				session.close();
			} catch (Exception ex) {
				log.warn("Error closing session", ex);
			}
		}
	}

	/**
	 * Only the staging lifecycle holds a script manager; returns null when the project is not
	 * cached.
	 */
	public ScriptManager getProjectScriptManager(long id) {
		ProjectLifecycle lifecycle = stagingProjectCache.get(id);
		if (lifecycle != null) {
			return lifecycle.getScriptManager();
		}
		return null;
	}

	public SQLTagsManager getProjectTagManager(long id, ProjectVersion version) {
		return cache(id, version).getTagManager();
	}

	/**
	 * Brings the schema up to date in a set order: PublishingFeature1 reworks an existing
	 * resources table, the three record metas then sync their tables, and PublishingFeature2 sets
	 * the staging and published flags on existing rows. It then registers the ProjectRecord
	 * listener and creates the global project -1 if absent; the caches stay empty until startup.
	 */
	public void setup(SRContext context) throws Exception {
		this.context = context;
		context.getSchemaUpdater()
				.updateSchema("ignition.projectmanager", Arrays.asList(new SchemaFeature[]{new PublishingFeature1()}));
		context.getSchemaUpdater().updatePersistentRecords(
				ProjectRecord.META, ProjectResourceRecord.META, ProjectChangeRecord.META);
		context.getSchemaUpdater()
				.updateSchema("ignition.projectmanager", Arrays.asList(new SchemaFeature[]{new PublishingFeature2()}));

		ProjectRecord.META.addRecordListener(new RecordListener());
		ProjectRecord globalProjectRec =
				context.getLocalPersistenceInterface().find(ProjectRecord.META, -1L);
		if (globalProjectRec == null) {
			createGlobalProject();
		}
	}

	public void setContext(SRContext context) {
		this.context = context;
	}

	public List<ScriptExecutionReport> getProjectScriptExecutionReports(long projectId) {
		ProjectLifecycle lifecycle = stagingProjectCache.get(projectId);
		if (lifecycle == null) {
			return Collections.emptyList();
		} else {
			return lifecycle.getScriptExecutionReports();
		}
	}

	/**
	 * Schema feature keyed projects-publishing-1, passed to updateSchema. On a database that
	 * already has PROJECT_RESOURCES, it drops the old primary key, adds a PROJECT_RESOURCES_ID
	 * column filled from a new sequence, and makes that column the primary key. Without the table
	 * it does nothing, and the table comes from updatePersistentRecords.
	 */
	private class PublishingFeature1 implements SchemaFeature {

		public String getFeatureKey() {
			return "projects-publishing-1";
		}

		public void apply(DBInterface db) throws SQLException {
			List<List<Object>> results =
					db.runQuery("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='PROJECT_RESOURCES'");

			// Only if the project resources table already exists
			if (results.size() > 0) {

				db.runUpdateQuery("ALTER TABLE \"PROJECT_RESOURCES\" DROP CONSTRAINT \"PK_PROJECT_RESOURCES\"");
				db.runUpdateQuery("ALTER TABLE \"PROJECT_RESOURCES\" ADD COLUMN \"PROJECT_RESOURCES_ID\" BIGINT");
				db.runUpdateQuery("CREATE SEQUENCE PROJECT_RESOURCES_SEQ");
				db.runUpdateQuery(
						"UPDATE \"PROJECT_RESOURCES\" SET \"PROJECT_RESOURCES_ID\"=NEXT VALUE FOR PROJECT_RESOURCES_SEQ");
				db.runUpdateQuery(
						"ALTER TABLE \"PROJECT_RESOURCES\" ADD CONSTRAINT \"PK_PROJECT_RESOURCES\" PRIMARY KEY " +
								"(\"PROJECT_RESOURCES_ID\")");
			}
		}
	}

	private class PublishingFeature2 implements SchemaFeature {

		public String getFeatureKey() {
			return "projects-publishing-2";
		}

		public void apply(DBInterface db) throws SQLException {
			// Mark every existing resource record as both published and staging.
			String query = "UPDATE " + ProjectResourceRecord.META.getTableName() + " SET " +
					ProjectResourceRecord.Published.getColumnName() + "=TRUE, " +
					ProjectResourceRecord.Staging.getColumnName() + "=TRUE";
			int updated = db.runUpdateQuery(query);
			log.info("Updated " + updated + " project resource records.");

			// Reset the published edit count to the current edit count
			query = "UPDATE " + ProjectRecord.META.getTableName() + " SET " +
					ProjectRecord.PublishedEditCount.getColumnName() + "=" +
					ProjectRecord.EditCount.getColumnName();

			db.runUpdateQuery(query);
		}
	}

	/**
	 * Runs the same three schema steps as setup, without registering the record listener or
	 * creating the global project.
	 */
	public void createTable(SRContext context) throws Exception {
		context.getSchemaUpdater()
				.updateSchema("ignition.projectmanager", Arrays.asList(new SchemaFeature[]{new PublishingFeature1()}));
		context.getSchemaUpdater().updatePersistentRecords(
				ProjectRecord.META, ProjectResourceRecord.META, ProjectChangeRecord.META);
		context.getSchemaUpdater()
				.updateSchema("ignition.projectmanager", Arrays.asList(new SchemaFeature[]{new PublishingFeature2()}));

	}

	/**
	 * Creates the resource id sequence, fills the published caches, starts a staging lifecycle for
	 * each loaded project, and then adds the global project -1 to both maps. Lifecycles start
	 * through startup(false), and project startup scripts run later from DelayedStartupListener
	 * once the redundancy state is decided. Project and license listeners are added last, after
	 * the caches are filled.
	 */
	public void startup() throws SQLException {
		long start = System.currentTimeMillis();
		log.info("ProjectManager starting up...");

		// Sequence used for new resource ids
		context.getSchemaUpdater().updateSchema("ignition.projectmanager", Arrays.asList(new SchemaFeature[]{
				new DDLSchemaFeature("project-resourceseq-0", new String[]{"CREATE SEQUENCE " + RESOURCE_SEQ_NAME})}));

		List<Project> projects = getProjectsFull(ProjectVersion.Published);
		for (Project project : projects) {
			publishedProjectCache.put(project.getId(), new ProjectSettingsCache(context, project));
		}

		projects = getProjectsFull(ProjectVersion.Staging);
		for (Project project : projects) {
			ProjectLifecycle lifecycle = new ProjectLifecycle(context, project);
			lifecycle.startup(false);
			stagingProjectCache.put(project.getId(), lifecycle);
		}

		Project globalProject = getGlobalProject(7);
		publishedProjectCache.put(-1L, new ProjectSettingsCache(context, globalProject));

		ProjectLifecycle lifecycle = new ProjectLifecycle(context, globalProject);
		lifecycle.startup(false);
		stagingProjectCache.put(-1L, lifecycle);

		DelayedStartupListener dsl = new DelayedStartupListener();

		RedundancyState state = context.getRedundancyManager().getCurrentState();
		// The current state is fed in directly; if it is already decided, the listener finishes
		// here and is not registered, otherwise it waits for a state change.
		dsl.redundancyStateChanged(state);
		if (!dsl.startedUp) {
			context.getRedundancyManager().addRedundancyStateListener(dsl);
		}

		addProjectListener(new LifecycleListener());
		addProjectListener(new GlobalScriptingChangeListener());

		context.getLicenseManager().addLicenseStateUpdateListener("", new RuntimeLockListener());
		log.debug(String.format("ProjectManager started up in %dms", (System.currentTimeMillis() - start)));
	}

	// Create the global project record that constitutes project -1.
	private void createGlobalProject() {
		// Saved through the local persistence interface with the fixed id -1 and name [global]; no
		// resources are created.
		ProjectRecord record = (ProjectRecord) context.getLocalPersistenceInterface().createNew(ProjectRecord.META);
		record.setLong(ProjectRecord.Id, -1L);
		record.setString(ProjectRecord.Name, "[global]");
		record.setString(ProjectRecord.UUID, SecureRandomProvider.get().nextUUID().toString());
		context.getLocalPersistenceInterface().save(record);
	}

	// Tell the scripting subsystems underlying all projects to reset based on our current redundancy state.
	public void restartScripting() {
		// Passes the current active state to each staging lifecycle, the global one included.
		for (ProjectLifecycle project : stagingProjectCache.values()) {
			project.restartScriptConfig(isActive());
		}
	}

	/**
	 * Listens for the activation event so that after all projects are loaded up, we can run the startup scripts
	 */
	private class DelayedStartupListener extends RedundancyStateAdapter implements Runnable {

		/**
		 * Set once a decided state is seen; startup reads it to skip registering this listener.
		 */
		volatile boolean startedUp = false;

		@Override
		public void redundancyStateChanged(RedundancyState newState) {
			// Undecided states are ignored. The first decided state removes the listener, and only
			// an Active state schedules the startup scripts to run once.
			if (context != null && newState.getActivityLevel() != ActivityLevel.Undecided) {

				if (newState.getActivityLevel() == ActivityLevel.Active) {
					context.getExecutionManager().executeOnce(this);
				}

				context.getRedundancyManager().removeRedundancyStateListener(this);
				startedUp = true;
			}
		}

		// Only execute this if we're active
		public void run() {
			// A failing startup script is logged, and the loop goes on to the next project.
			for (ProjectLifecycle pl : stagingProjectCache.values()) {
				try {
					pl.runStartupScript();
				} catch (Exception ex) {
					log.error("Error running project startup script.", ex);
				}
			}
		}
	}

	/**
	 * Shuts down all project lifecycles and clears the caches and listeners
	 */
	public void shutdown(boolean runScripts) {
		// runScripts is passed to each lifecycle's shutdown. Afterwards the caches are empty, so
		// the cache-based getters throw until startup runs again.
		long start = System.currentTimeMillis();
		log.info("ProjectManager shutting down...");
		for (ProjectLifecycle lifecycle : stagingProjectCache.values()) {
			lifecycle.shutdown(runScripts);
		}

		stagingProjectCache.clear();
		publishedProjectCache.clear();
		listeners.clear();
		log.debug(String.format("ProjectManager shut down in %dms", (System.currentTimeMillis() - start)));
	}

	/**
	 * Listens for changes to the Runtime Lock, and fires project added/deleted events for the projects affected
	 * by the change
	 */
	private class RuntimeLockListener implements LicenseStateUpdateListener {

		/**
		 * Lock id seen at the last update, or null when there was no OEM lock; StringUtils.equals
		 * treats null to null as no change.
		 */
		String previousLockId;

		public RuntimeLockListener() {
			RuntimeLock lock = context.getLicenseManager().getOEMLock();
			previousLockId = lock == null ? null : lock.getLockId();
		}

		public void licenseStateUpdated(LicenseStateUpdateEvent e) {
			RuntimeLock lock = context.getLicenseManager().getOEMLock();
			String newLockId = lock == null ? null : lock.getLockId();

			// On a lock change, projects whose lock id now matches are announced as added with
			// full staging and published loads, and unlicensed projects that matched the previous
			// id are announced as deleted; LifecycleListener turns both into cache changes.
			if (!StringUtils.equals(previousLockId, newLockId)) {
				log.info("Lock ID changed: " + newLockId);

				for (Project p : getProjectsLite(ProjectVersion.Published, true)) {
					String lockId = p.getRuntimeLockId();
					if (lockId != null && lockId.equalsIgnoreCase(newLockId)) {
						Project staging = ProjectManagerImpl.this.getProject(p.getId(), 7,
								ProjectVersion.Staging);
						Project published = ProjectManagerImpl.this.getProject(p.getId(), 7,
								ProjectVersion.Published);
						ProjectManagerImpl.this.fireProjectAdded(staging, published);
					}
				}

				for (Project p : getUnlicensedProjects()) {
					String lockId = p.getRuntimeLockId();
					if (lockId != null && lockId.equalsIgnoreCase(previousLockId)) {
						ProjectManagerImpl.this.fireProjectDeleted(p.getId());
					}
				}

				previousLockId = newLockId;
			}
		}
	}

	/**
	 * Listens for updates to the projects database, and reacts by starting or stopping ProjectLifecycles in order
	 * to reflect the changes.
	 */
	private class LifecycleListener implements ProjectListener {
		/**
		 * Starts a lifecycle for the staging version with the current active state and stores it
		 * and the published settings cache in place of any entries under the same id.
		 */
		public void projectAdded(Project stagingVersion, Project publishedVersion) {
			if (log.isTraceEnabled()) {
				log.trace(String.format("Project added, starting up. name=%s, stagingEdit=%d, publishedEdit=%d",
						stagingVersion.getName(), stagingVersion.getEditCount(), publishedVersion.getEditCount()));
			}

			ProjectLifecycle pl = new ProjectLifecycle(context, stagingVersion);
			pl.startup(isActive());
			stagingProjectCache.put(stagingVersion.getId(), pl);

			publishedProjectCache.put(publishedVersion.getId(), new ProjectSettingsCache(context, publishedVersion));
		}

		/**
		 * Both caches drop the id; a missing lifecycle is only logged.
		 */
		public void projectDeleted(long id) {
			publishedProjectCache.remove(id);

			ProjectLifecycle lifecycle = stagingProjectCache.remove(id);

			if (lifecycle != null) {
				if (log.isTraceEnabled()) {
					log.trace(String.format("Project %d deleted.", id));
				}
				lifecycle.shutdown(isActive());
			} else {
				log.warn(String.format("Project %d deleted, but no lifecycle container", id));
			}
		}

		public void projectUpdated(Project project, ProjectVersion version) {
			if (log.isTraceEnabled()) {
				log.trace(String.format("Project \"%s\" updated, editCount=%d, version=%s", project.getName(),
						project.getEditCount(), version));
			}

			// cache() throws for an uncached id, and fireProjectUpdated catches and logs that.
			ProjectSettingsCache cache = cache(project.getId(), version);
			cache.projectUpdated(project, isActive());
		}
	}

	/**
	 * Listens for updates to the global project, and if it contains changes to the shared scripts, then restarts
	 * shared scripting.
	 */
	private class GlobalScriptingChangeListener extends ProjectListenerAdapter {
		@Override
		public void projectUpdated(Project project, ProjectVersion version) {
			// If it is the global project, and a script resource was updated
			if (project.getId() == -1L && ProjectVersion.Staging.equals(version)) {
				if (project.getResourceOfType("", "sr.script.shared") != null) {
					restartScripting();
				}
			}
		}
	}

	/**
	 * Returns false when the context or its redundancy manager is not set, as before setup.
	 */
	private boolean isActive() {
		boolean isMaster = false;
		if (context != null && context.getRedundancyManager() != null) {
			isMaster = context.getRedundancyManager().isActive();
		}
		return isMaster;
	}


	/**
	 * Receives persistence events for ProjectRecord, registered in setup, and turns them into
	 * ProjectListener events.
	 */
	private class RecordListener implements IRecordListener<ProjectRecord> {
		public void recordAdded(ProjectRecord record) {
			try {
				if (log.isTraceEnabled()) {
					log.trace("RecordListener.recordAdded(" + record + ")");
				}

				// Both versions are loaded by name with scope 7; either can be null for a project
				// locked with a non-matching lock id.
				Project project = getProject(record.getName(), 7, ProjectVersion.Staging);
				Project published = getProject(record.getName(), 7, ProjectVersion.Published);
				fireProjectAdded(project, published);
			} catch (Exception ex) {
				log.error("Error adding project.", ex);
			}
		}

		public void recordDeleted(KeyValue key) {
			if (log.isTraceEnabled()) {
				log.trace("RecordListener.recordDeleted(" + key + ")");
			}

			// The deleted record's key supplies the project id.
			fireProjectDeleted(key.getAsLong());
		}

		/**
		 * Compares the cached UUID and edit counts, which still hold the values from before this
		 * change, with those in the updated record. A UUID change, as addProject and copyProject
		 * make when reusing an id, reloads both versions in full; otherwise each version whose
		 * count moved gets a diff, so cached staging 12 and record 14 yield the rows from edits 13
		 * and 14. A project missing from the caches makes getProjectUUID throw, and that is
		 * logged.
		 */
		public void recordUpdated(ProjectRecord record) {
			try {
				long recordId = record.getId();
				UUID id1 = getProjectUUID(recordId);
				long s1 = getProjectEditCount(recordId, ProjectVersion.Staging);
				long p1 = getProjectEditCount(recordId, ProjectVersion.Published);
				UUID id2 = record.getUUID();
				long s2 = record.getEditCount(ProjectVersion.Staging);
				long p2 = record.getEditCount(ProjectVersion.Published);

				if (log.isTraceEnabled()) {
					log.trace(String.format(
							"RecordListener.recordUpdated(%s) s1=%d, s2=%d, p1=%d, p2=%d, id1=%s, id2=%s",
							record.getName(),
							s1, s2, p1, p2, id1, id2));
				}

				if (!id1.equals(id2)) {
					log.debug("Project UUID changed, firing changes for staging and published versions.");
					Project full = getProject(recordId, 7, ProjectVersion.Staging);
					fireProjectUpdated(full, ProjectVersion.Staging);

					full = getProject(recordId, 7, ProjectVersion.Published);
					fireProjectUpdated(full, ProjectVersion.Published);
				} else {
					if (s1 != s2) {
						Project project = getProjectDiff(recordId, record.getUUID(), s1, s2, 7,
								ProjectVersion.Staging);
						log.debug(
								String.format("Project \"%s\" staging version changed, diff %d -> %d", record.getName(),
										s1, s2));
						fireProjectUpdated(project, ProjectVersion.Staging);
					}

					if (p1 != p2) {
						Project project = getProjectDiff(recordId, record.getUUID(), p1, p2, 7,
								ProjectVersion.Published);
						log.debug(
								String.format("Project \"%s\" published version changed, diff %d -> %d",
										record.getName(), p1, p2));
						fireProjectUpdated(project, ProjectVersion.Published);
					}
				}

			} catch (Exception ex) {
				log.error("Error updating project.", ex);
			}
		}
	}


	/**
	 * Returns the next value of RESOURCE_SEQ_NAME from the local database of the context handed in
	 * by the redundancy manager.
	 */
	protected static class NewResourceIdTask implements RedundantTask {
		public Serializable execute(GatewayContext context) throws Exception {
			return context.getLocalDBInterface().getSeq(RESOURCE_SEQ_NAME);
		}
	}

	/**
	 * Dispatches a script message to a project's staging lifecycle. The id is looked up by name
	 * through the context's project manager, and an unknown, uncached or disabled project raises
	 * MessageHandlerException.
	 */
	public void invokeGWMessageHandler(String projectName,
	                                   String messageHandlerName,
	                                   PyDictionary messageParams) throws MessageHandlerException {
		Long projectId = context.getProjectManager().getProjectId(projectName);
		if (projectId == null || !stagingProjectCache.containsKey(projectId)) {
			throw new MessageHandlerException(String.format("Project '%s' could not be located!", projectName));
		}

		ProjectLifecycle pl = stagingProjectCache.get(projectId);
		if (pl.getProject().isEnabled()) {
			pl.dispatchScriptMessage(messageHandlerName, messageParams);
		} else {
			throw new MessageHandlerException(String.format("Project '%s' is disabled!", projectName));
		}
	}

	/**
	 * Uses the locale of the current web session if one exists, else that of the current client
	 * request session, else the JVM default; deleteProject uses it for record type names in its
	 * error list.
	 */
	public Locale getLocale() {

		Locale locale = null;

		if (SRSession.exists()) {
			locale = SRSession.get().getLocale();
		} else if (ClientReqSession.exists()) {
			locale = ClientReqSession.get().getLocale();
		}

		if (locale == null) {
			locale = Locale.getDefault();
		}

		return locale;
	}
}
