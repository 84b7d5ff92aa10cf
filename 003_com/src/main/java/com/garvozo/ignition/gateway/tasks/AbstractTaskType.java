/*
 * Gives task types a stock implementation of the identity, naming and capability parts of
 * TaskType. It holds the five constructor values and derives localized name keys from the owner
 * id, type id and bundle key. Subclasses still supply the settings record type, the foreign key,
 * the wizard steps and the task instances. findProfileSettingsRecord uses the settings record type
 * and foreign key to load a task's type-specific settings record, going to the parent task for
 * child tasks.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

/**
 * Convenience base class that implements a bunch of the TaskType functionality for descendant classes.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractTaskType implements TaskType {

    String ownerId;
    String typeId;
    String bundleKey;
    boolean canCancel;
    boolean canSuspend;


    public AbstractTaskType(String ownerId, String typeId, String bundleKey, boolean canCancel, boolean canSuspend) {
        this.ownerId = ownerId;
        this.typeId = typeId;
        this.bundleKey = bundleKey;
        this.canCancel = canCancel;
        this.canSuspend = canSuspend;
    }

    @Override
    public String ownerId() {
        return ownerId;
    }

    @Override
    public String typeId() {
        return typeId;
    }

    @Override
    public String getBaseBundleKey() {
        return bundleKey;
    }

    @Override
    public LocalizedString getOwnerName() {
        // Owner names use a fixed key pattern, so owner id "hist" gives "hist.tasks.Owner".
        return new LocalizedString(ownerId + ".tasks.Owner");
    }

    @Override
    public LocalizedString getTypeName() {
        // A blank bundle key (null, empty or whitespace only) yields a raw empty name; otherwise
        // bundle "base" and type "archive" give the key "base.archive.Name".
        return StringUtils.isBlank(bundleKey) ? LocalizedString.createRaw("") :
               new LocalizedString(bundleKey + "." + typeId + ".Name");
    }

    @Override
    public boolean canCancel() {
        return canCancel;
    }

    @Override
    public boolean canSuspend() {
        return canSuspend;
    }
    
    protected <T> T findProfileSettingsRecord(GatewayContext context, PersistentRecord taskRecord) {
        // Types without a settings record type or foreign key have no settings record, so null is
        // returned before any query runs.
        if (getSettingsRecordType() == null || getSettingsRecordForeignKey() == null)
            return null;

        T ret = null;
        Long parentId = null;

        // Only a GatewayTaskRecord can carry a parent id; any other record is looked up as a
        // top-level task.
        if (taskRecord instanceof GatewayTaskRecord) {
            GatewayTaskRecord gwRecord = (GatewayTaskRecord) taskRecord;
            parentId = gwRecord.getParentId();
        }

        // Child tasks share the settings record of their parent task
        if (parentId != null) {
            GatewayTaskRecord original = context.getPersistenceInterface().find(GatewayTaskRecord.META, parentId);
            ret = (T) context.getPersistenceInterface().queryOne(new SQuery(getSettingsRecordType()).eq(getSettingsRecordForeignKey(), original));
        } else {
            ret = (T) context.getPersistenceInterface().queryOne(new SQuery(getSettingsRecordType()).eq(getSettingsRecordForeignKey(), taskRecord));
        }

        return ret;
    }

}
