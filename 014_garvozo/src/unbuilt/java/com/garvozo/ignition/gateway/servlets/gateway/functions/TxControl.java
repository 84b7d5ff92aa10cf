/*
 * Gateway functions for client-driven database transactions. beginTransaction resolves the
 * datasource name for the project, opens a transaction on the datasource manager and returns its
 * id. The commit, rollback and close functions forward that id to the manager. The manager keeps
 * the transaction state between calls and these functions keep none, so the id is the only link
 * between calls. The last three functions do not use the session or project arguments.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

/**
 * Handles the process of starting, committing, and rolling back database transactions.
 */
public class TxControl extends AbstractGatewayFunction {

    /**
     * Returns the transaction id used by the commit, rollback and close calls below. Each of
     * these calls carries the same ClientProtected check.
     */
    @GatewayFunction
    @ClientProtected(id = "legacy-db")
    public String beginTransaction(GatewayContext context, HttpSession session,
                                   String projectName, String datasource, int isolationLevel,
                                   long timeout)
            throws Exception {
        // The passed datasource is resolved together with the project name and may be replaced
        // before the transaction starts.
        datasource = AbstractDBAction.getDatasourceName(context, projectName, datasource);
        // isolationLevel and timeout reach the manager unchanged.
        return context.getDatasourceManager().beginTransaction(datasource, isolationLevel, timeout);
    }

    @GatewayFunction
    @ClientProtected(id = "legacy-db")
    public void commitTransaction(GatewayContext context, HttpSession session,
                                  String projectName, String txId)
            throws Exception {
        // txId is expected to come from beginTransaction, and nothing here checks it.
        context.getDatasourceManager().commitTransaction(txId);
    }

    @GatewayFunction
    @ClientProtected(id = "legacy-db")
    public void rollbackTransaction(GatewayContext context, HttpSession session,
                                    String projectName, String txId)
            throws Exception {
        context.getDatasourceManager().rollbackTransaction(txId);
    }

    @GatewayFunction
    @ClientProtected(id = "legacy-db")
    public void closeTransaction(GatewayContext context, HttpSession session,
                                 String projectName, String txId)
            throws Exception {
        context.getDatasourceManager().closeTransaction(txId);
    }
}
