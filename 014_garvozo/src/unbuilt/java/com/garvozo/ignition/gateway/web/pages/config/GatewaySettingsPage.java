/*
 * Edits gateway system settings in a RecordEditForm. getSysPropsRecords loads the system
 * properties row and, on the Edge edition only, the Edge system properties row, and presents them
 * as one list model. commitRecords then commits each record in its own persistence session. After
 * a system properties edit, the page checks whether the current user still passes the config-page
 * permissions and sends them to the home page if not.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.CompoundRecordModel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SRecordInstance;
import fenmevik.utils.SException;

public class GatewaySettingsPage extends RecordEditForm {
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("settings")
            .i18n("Config.Conf.GWSettings.MenuTitle")
            .page(GatewaySettingsPage.class)
            .terms("system name", "user source", "config roles", "status page roles", "home page roles",
                    "designer roles", "create project roles",
                    "global resource protection", "allow user admin", "persistent alarms",
                    "update notifications", "launch link script policy", "designer memory",
                    "multicast", "disable direct3d", "disable directdraw", "local fallback", "failover",
                    "scheduled backups", "retention", "error reporting")
            .build();

    public GatewaySettingsPage(IConfigPage configPage) {
        // getSysPropsRecords is static because an instance method cannot be called in the argument
        // to super.
        super(configPage, null, null, getSysPropsRecords());
    }

    private static CompoundRecordModel<? extends fenmevik.dataset.SRecordInstance> getSysPropsRecords() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        List<SRecordInstance> records = new ArrayList<SRecordInstance>();
        // This row, with id 0L, always comes first in the list, and commitRecords depends on that
        // order.
        SystemPropertiesRecord sysPropsRecord = context.getPersistenceInterface().find(
                SystemPropertiesRecord.META, 0L);
        records.add(sysPropsRecord);
        // On Edge the list holds two records and otherwise one, and the Edge record, also id 0L,
        // is always at index 1.
        if(PlatformEdition.isEdge()) {
            EdgeSystemPropertiesRecord edgePropsRecord = context.getPersistenceInterface().find(
                    EdgeSystemPropertiesRecord.META, 0L);
            records.add(edgePropsRecord);
        }
        MultiRecordTypeModel<? extends SRecordInstance> multiModel = new MultiRecordTypeModel<SRecordInstance>(records);
        // The raw cast bridges the generic types between the list model and CompoundRecordModel's
        // constructor.
        return new CompoundRecordModel<SRecordInstance>((IModel) multiModel);
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected void onRecordEdited(SRecordInstance record) throws Exception {
        // The base handling runs first. The permission check then uses the edited record, so a
        // change to the config permissions that no longer covers the user's security levels
        // redirects to the home page.
        super.onRecordEdited(record);
        if (record instanceof SystemPropertiesRecord) {
            PermissionsConfig forThisPage = getConfigPagePermissions(record);
            if (! userHasPermissions(forThisPage)) {
                setResponsePage(Application.get().getHomePage());
            }
        }
    }

    /**
     * Each record is committed through a session for its own data set, index 0 before index 1, so
     * if the second commit fails the first has already been committed.
     */
    protected void commitRecords(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
        PersistenceSession session = context.getPersistenceInterface().getSession(records.get(0).getDataSet());
        commitInternal(session, records.get(0));
        if (records.size() > 1) {
            session = context.getPersistenceInterface().getSession(records.get(1).getDataSet());
            commitInternal(session, records.get(1));
        }
    }

    /**
     * Wraps one record's commit as onBeforeCommit, then commitAndDetachDataSet, then
     * onAfterCommit. committed turns true only after the commit returns, so a failure in
     * onBeforeCommit or in the commit rolls the session back, while a failure in onAfterCommit
     * does not.
     */
    private void commitInternal(PersistenceSession session, SRecordInstance record) throws Exception {
        List<SRecordInstance> records = Collections.singletonList(record);
        boolean committed = false;
        try {
            onBeforeCommit(session, records);
            session.commitAndDetachDataSet();
            committed = true;

            onAfterCommit(records);

        }
        finally {
            // Rollback and close errors are logged rather than thrown, so they do not replace the
            // exception already propagating, and close runs in every case.
            if (!committed) {
                try {
                    session.rollback();
                } catch (SException ex2) {
                    log.warn("Error rolling back session.", ex2);
                }
            }

            try {
                session.close();
            } catch (SException ex) {
                log.warn("Error closing session.", ex);
            }
        }
    }

    private static PermissionsConfig getConfigPagePermissions(fenmevik.dataset.SRecordInstance updatedRecord) {
        // Reads the config permissions from the edited record, passing the default admin-role
        // permissions along with the ConfigPermissions field.
        return SystemPropertiesRecord.getPermissions(updatedRecord,
                SystemPropertiesRecord.ConfigPermissions, SystemPropertiesRecord.DEFAULT_ADMIN_ROLE_PERMISSIONS);
    }

    private static boolean userHasPermissions(PermissionsConfig pagePermissions) {
        // Authorization is judged on the security levels of the user in the current session.
        ImmutableCollection<SecurityLevelConfig> securityLevels = IgnitionSession.get().getUser().getSecurityLevels();
        return pagePermissions.isAuthorized(securityLevels);
    }

    /**
     * A plain list model whose type parameter is named SRecordInstance, so inside this class that
     * name is a type variable, not the imported record class. A null list given to the constructor
     * becomes an empty list, while setObject stores whatever it is given.
     */
    private static class MultiRecordTypeModel<SRecordInstance> implements IModel<List<SRecordInstance>> {
        List<SRecordInstance> records;

        public MultiRecordTypeModel(List<SRecordInstance> records) {
            if (records == null) {
                records = new ArrayList<SRecordInstance>(0);
            }
            this.records = records;
        }

        @Override
        public List<SRecordInstance> getObject() {
            return records;
        }

        @Override
        public void setObject(List<SRecordInstance> object) {
            records = object;
        }

        @Override
        public void detach() {
            // No-op
        }
    }
}
