/*
 * Lists the kinds of project edit that a change record can log.
 */
package com.garvozo.ignition.gateway.project.records;

public enum ProjectEditType {
    Save, Publish, SaveAndPublish, MetaEdit, PublishAll, UpdateStaging,
}
