/*
 * Kinds of project edit, stored in ProjectChangeRecord's EditType column.
 */
package com.garvozo.ignition.gateway.project.records;

public enum ProjectEditType {
    Save, Publish, SaveAndPublish, MetaEdit
}
