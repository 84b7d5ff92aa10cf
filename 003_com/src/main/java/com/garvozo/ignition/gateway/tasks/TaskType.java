package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public interface TaskType extends Serializable {
    /**
     * A short string to identify the owner.
     * @return A text string indicating the owner of this task.
     */
    String ownerId();

    /**
     * An identity string for the TaskType, it should be unique within the scope of the ownerId.
     * @return A short string identifier describing the task type.
     */
    String typeId();

    /**
     * Must agree with the extension point id "<ownerId>_<typeId>" built in TaskExtensionPointType.
     */
    default String fullId() {
        return ownerId() + "_" + typeId();
    }

    /**
     * Indicates whether a task type has private status.  Private task types do not appear on the task scheduling config
     * page in the built in task config tab.  Instead, the tasks should be configured using a different tab added by their
     * origin module.
     * @return true if the task type is private, false otherwise.
     */
    boolean isPrivate();

    /**
     * Returns the resource bundle base key to use for accessing resources.  The typeId() is used to identify all type
     * resources. Convention to get actual keys in UI:
     * 
     * <baseKey>.<typeId>.Name
     * @return the base bundle key for looking up types and owner information in a language file.
     */
    String getBaseBundleKey();

    /**
     * The Localized name of the task type.
     */
    LocalizedString getTypeName();

    /**
     * The Localized name of the task owner.
     */
    LocalizedString getOwnerName();

    /**
     * Returns true if the task can be forcibly stopped while executing.
     * @return true if the task type supports stopping all executions.
     */
    boolean canCancel();

    /**
     * Returns true if the task can be suspended during execution.
     * @return true if the task can be suspended.
     */
    boolean canSuspend();

    /**
     * Creates an instance of the Task class for the TaskType.
     * @param context The gateway context to use while running the task.
     * @return An instance of a suitable class for running the task.
     */
    Task createInstance(GatewayContext context, GatewayTaskRecord taskRecord);

    /**
     * All concrete TaskType classes should implement this method to add their scheduling and execution
     * settings to the wizard model used by the Task config panel.
     * @param typeWizModel The wizard model for the config panel.
     * @param dataModel Provides access to a list of PersistentRecords for the configuration data.  The first record in
     *                  the list is the GatewayTaskRecord.
     */
    void buildWizardModel(WizardModel typeWizModel, IModel<? extends List<? extends PersistentRecord>> dataModel);

    /**
     * The record type that implements the task specific configuration data, if any.
     */
    RecordMeta<? extends PersistentRecord> getSettingsRecordType();

    /**
     * The foreign key reference that points back to the GatewayTaskRecord.
     */
    ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey();
}
