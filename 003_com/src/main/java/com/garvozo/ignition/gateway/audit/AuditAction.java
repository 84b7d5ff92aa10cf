/*
 * Fixed set of auditable action kinds, each carrying a lowercase label.
 */
package com.garvozo.ignition.gateway.audit;

public enum AuditAction
{
    /*
       Each action carries a descriptive string, which is
       returned by toString().
     */
    Login        ( "login" ),
    Logout       ( "logout" ),

    TagWrite     ("tag write"),
    TagEdit      ( "tag edit" ),
    TagDelete    ( "tag delete" ),
    TagMove      ( "tag move" ),
    TagRename    ( "tag rename" ),

    QueryUpdate   ( "query" ),

    Save          ( "project save" ),
    Publish       ( "project publish" ),
    StoredProcedure( "sproc" ),

    ReportExecute    ( "report executed" ),

    GatewayConfigUpdated("gateway config updated");



    String actionValue;
    private AuditAction(String av) {
        this.actionValue = av;
    }

    /**
     * name() still returns the constant name, so Save and its label "project save" differ, and
     * code that stores or compares actions has to use one form consistently.
     */
    @Override
    public String toString() {
        return actionValue;
    }


}
