package com.garvozo.ignition.gateway.audit;

/**
 * These are the default categories of auditable actions
 * that can occur in Ignition designer.
 */
public enum AuditAction {
    Login("login"),  //$NON-NLS-1$
    Logout("logout"),  //$NON-NLS-1$
    TagWrite("tag write"),  //$NON-NLS-1$
    TagEdit("tag edit"),  //$NON-NLS-1$
    TagDelete("tag delete"),  //$NON-NLS-1$
    QueryUpdate("query"),  //$NON-NLS-1$
    Save("project save"),  //$NON-NLS-1$
    Publish("project publish"),  //$NON-NLS-1$
    StoredProcedure("sproc");  //$NON-NLS-1$

    /**
     * toString returns this label, not the constant name, so code that writes or matches the
     * action string depends on these exact labels.
     */
    String actionValue;

    private AuditAction(String av) {
        this.actionValue = av;
    }

    public String toString() {
        return this.actionValue;
    }
}
