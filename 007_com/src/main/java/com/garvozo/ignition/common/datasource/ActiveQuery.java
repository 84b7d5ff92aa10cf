/*
 * Read-only view of a query record: its text, statement kind, UUID identifier and start time, all
 * exposed through getters and serializable.
 */
package com.garvozo.ignition.common.datasource;

import java.io.Serializable;
import java.util.UUID;

public interface ActiveQuery extends Serializable {
    public static enum StatementType {
       Statement, PreparedStatement, CallableStatement
    }
    String getQuery();
    ActiveQuery.StatementType getStatementType();
    UUID getStatementId();
    long getStartTime();
  }
