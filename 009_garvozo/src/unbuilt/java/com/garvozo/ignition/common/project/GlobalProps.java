package com.garvozo.ignition.common.project;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for handling global properties in a project.
 */
public class GlobalProps {

    public static final String RESOURCE_TYPE = "sr.global.props";
    /**
     * The module id is the empty string, the same default that ProjectResource gives its moduleId.
     */
    public static final String MODULE_ID = "";

    /**
     * Read through the getter with no range check, and the setter stores any int, including zero
     * or a negative value.
     */
    int sqltagsClientPollRate = 250;
    String defaultDatasourceName = null;
    String defaultSQLTagsProviderName = null;
    String authProfileName = null;
    /**
     * Starts as an empty, mutable list, so a project with no roles returns an empty list rather
     * than null.
     */
    List<String> requiredRoles = new ArrayList<String>(0);
    boolean auditingEnabled = false;
    String auditProfileName = null;
    /**
     * New projects publish automatically and ask for no commit message until these are changed.
     */
    ProjectPublishMode publishMode = ProjectPublishMode.Auto;
    ProjectCommitMessageMode commitMessageMode = ProjectCommitMessageMode.None;


    /**
     * Gets the name of default datasource for this project.
     *
     * @return the name of the project's default datasource, may be null
     */
    public String getDefaultDatasourceName() {
        return defaultDatasourceName;
    }

    public void setDefaultDatasourceName(String defaultDatasourceName) {
        this.defaultDatasourceName = defaultDatasourceName;
    }

    /**
     * Gets the name of the default [sqltags] provider for this project.
     *
     * @return the name of the project's default tag provider, may be null
     */
    public String getDefaultSQLTagsProviderName() {
        return defaultSQLTagsProviderName;
    }

    public void setDefaultSQLTagsProviderName(String defaultSQLTagsProviderName) {
        this.defaultSQLTagsProviderName = defaultSQLTagsProviderName;
    }

    /**
     * Gets the auth profile name.
     *
     * @return the name of the auth profile
     */
    public String getAuthProfileName() {
        return authProfileName;
    }

    public void setAuthProfileName(String authProfileName) {
        this.authProfileName = authProfileName;
    }

    /**
     * Gets if auditing is enabled for the project.
     *
     * @return TRUE if auditing is enabled for the project; FALSE otherwise
     */
    public boolean isAuditingEnabled() {
        return auditingEnabled;
    }

    public void setAuditingEnabled(boolean auditingEnabled) {
        this.auditingEnabled = auditingEnabled;
    }

    /**
     * Gets the audit profile name.
     *
     * @return the name of the audit profile
     */
    public String getAuditProfileName() {
        return auditProfileName;
    }

    public void setAuditProfileName(String auditProfileName) {
        this.auditProfileName = auditProfileName;
    }

    /**
     * Gets the SQLTags client poll rate for this project.
     *
     * @return the client poll rate
     */
    public int getSqltagsClientPollRate() {
        return sqltagsClientPollRate;
    }

    public void setSqltagsClientPollRate(int sqltagsClientPollRate) {
        this.sqltagsClientPollRate = sqltagsClientPollRate;
    }

    /**
     * Gets the required roles for this project.
     *
     * @return a list of role names required to access this project
     */
    public List<String> getRequiredRoles() {
        // Returns the live list, not a copy, so adding or removing roles through it changes this
        // object directly.
        return requiredRoles;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show up here; null is
     * accepted and then returned from the getter.
     */
    public void setRequiredRoles(List<String> requiredRoles) {
        this.requiredRoles = requiredRoles;
    }

    public ProjectPublishMode getPublishMode() {
        return publishMode;
    }

    public void setPublishMode(ProjectPublishMode value) {
        this.publishMode = value;
    }

    public ProjectCommitMessageMode getCommitMessageMode() {
        return commitMessageMode;
    }

    public void setCommitMessageMode(ProjectCommitMessageMode value) {
        this.commitMessageMode = value;
    }

}
