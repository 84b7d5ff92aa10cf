package com.garvozo.ignition.common.audit;

/**
 * User actions that will be audited (to the audit log) across the Ignition platform, in order to provide a unified taxonomy for audit logs.
 */
public enum AuditAction {
    /**
     * toString returns the lowercase text given here, not the constant name, and that text is what
     * gets stored as the action.
     */
    Login("login"),
    Logout("logout"),
    TagWrite("tag write"),
    TagEdit("tag edit"),
    TagDelete("tag delete"),
    TagMove("tag move"),
    TagRename("tag rename"),
    QueryUpdate("query"),
    Save("project save"),
    Publish("project publish"),
    StoredProcedure("sproc"),
    ReportExecute("report executed"),
    GatewayConfigUpdated("gateway config updated");

    /**
     * Text form stored in audit records; changing it changes the action recorded for new entries.
     */
    final String actionValue;

    AuditAction(String av) {
        actionValue = av;
    }

    @Override
    public String toString() {
        return actionValue;
    }

}
