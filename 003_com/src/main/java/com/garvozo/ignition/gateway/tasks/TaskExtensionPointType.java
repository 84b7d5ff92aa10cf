/*
 * Adapts a TaskType into an extension point type, so task types can be listed, sorted and
 * configured through the shared extension point machinery. The constructor derives the id and the
 * name and description keys from the task type, and the settings record methods delegate straight
 * to it. newRecordConfigPanel builds an edit wizard whose first step is the schedule and whose
 * remaining steps come from the task type.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.tasks.web.TaskScheduleStep;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditWizard;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

/**
 * Represents a TaskType extension point for use in the ExtensionPointManager.
 */
@SuppressWarnings("unchecked")
public class TaskExtensionPointType extends BaseExtensionPointType {
    TaskType taskType;

    public TaskExtensionPointType(TaskType type) {
        // With owner "hist", type "archive" and base key "base", the id is "hist_archive", the
        // name key is "base.archive.Name" and the description key is "base.archive.Desc". A blank
        // base key uses "archive" as the name and an empty description.
        super(type.ownerId() + "_" + type.typeId(),
                StringUtils.isBlank(type.getBaseBundleKey()) ? type.typeId() : type.getBaseBundleKey() + "." + type.typeId() + ".Name",
                StringUtils.isBlank(type.getBaseBundleKey()) ? "" : type.getBaseBundleKey() + "." + type.typeId() + ".Desc");
        this.taskType = type;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return taskType.getSettingsRecordType();
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        return taskType.getSettingsRecordForeignKey();
    }

    @Override
    public int compareTo(ExtensionPointType o) {
        // Task extension point types sort by name; anything else, null included, compares as 0.
        if (o != null &&
                o.getClass().isAssignableFrom(TaskExtensionPointType.class)) {
            TaskExtensionPointType other = (TaskExtensionPointType) o;
            return getName().compareTo(other.getName());
        }
        return 0;
    }

    @Override
    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        GatewayTaskRecord gtr = (GatewayTaskRecord) records[0];

        // Only a new row is stamped with the type's owner id, type id and default name, so editing
        // an existing task keeps its stored name.
        if(gtr.isNewRow()) {
            gtr.setOwnerId(taskType.ownerId());
            gtr.setTaskId(taskType.typeId());
            gtr.setName(taskType.getTypeName().toString());
        }
        
        // Every wizard step receives this same model over the records.
        final IModel<List<PersistentRecord>> dataModel = new DirectRecordListModel<>(Arrays.asList(records));

        final WizardModel typeWizModel = new WizardModel();
        typeWizModel.setCancelVisible(false);
        typeWizModel.add(new TaskScheduleStep(new LenientResourceModel("Config.Tasks.TaskScheduleTitle"), dataModel));

        taskType.buildWizardModel(typeWizModel, dataModel);

        return new RecordEditWizard(configPage, parentPanel,
                new LenientResourceModel(taskType.getBaseBundleKey() + "." + taskType.typeId() + ".Name"),
                typeWizModel,
                dataModel);
    }
}
