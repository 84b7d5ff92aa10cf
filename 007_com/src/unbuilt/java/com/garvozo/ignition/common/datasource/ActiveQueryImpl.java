/*
 * Plain value holder for ActiveQuery whose identity is the statement id alone. Two instances with
 * the same id are equal and hash alike even when their text or start time differ, so sets and maps
 * treat them as one running statement.
 */
package com.garvozo.ignition.common.datasource;

import java.util.UUID;

public class ActiveQueryImpl implements ActiveQuery{
    String query;
    long startTime;
    StatementType statementType;
    UUID statementId;

    public ActiveQueryImpl(String query, long startTime, ActiveQuery.StatementType statementType, UUID statementId) {
        this.query = query;
        this.startTime = startTime;
        this.statementType = statementType;
        this.statementId = statementId;
    }

    /**
     * Copies the four values from any ActiveQuery, turning another implementation into one whose
     * equality works by id.
     */
    public ActiveQueryImpl(ActiveQuery copy) {
        this.query = copy.getQuery();
        this.startTime = copy.getStartTime();
        this.statementType = copy.getStatementType();
        this.statementId = copy.getStatementId();
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public StatementType getStatementType() {
        return statementType;
    }

    @Override
    public UUID getStatementId() {
        return statementId;
    }

    @Override
    public int hashCode() {
        // statementId must be non-null for hashing and for equals.
        return statementId.hashCode();
    }

    // Identities are equal if they represent the same running query on the system.
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        } else {
            // Only another ActiveQueryImpl can be equal; a different ActiveQuery implementation
            // with the same id is not.
            return (that == this) || 
                (that instanceof ActiveQueryImpl && this.statementId.equals(((ActiveQueryImpl) that).getStatementId()));
        }
    }

}
