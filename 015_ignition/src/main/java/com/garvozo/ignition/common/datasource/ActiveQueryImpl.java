/*
 * Records one running statement's text, start time, type and id, with identity defined by the
 * statement id alone, so two records of the same statement compare equal and hash alike in sets or
 * maps.
 */
package com.garvozo.ignition.common.datasource;

import java.util.UUID;

public class ActiveQueryImpl implements ActiveQuery {
    String query;
    long startTime;
    StatementType statementType;
    UUID statementId;

    public ActiveQueryImpl(String query, long startTime, StatementType statementType, UUID statementId) {
        this.query = query;
        this.startTime = startTime;
        this.statementType = statementType;
        this.statementId = statementId;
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

    /**
     * statementId must be non-null, since both hashing and equals call methods on it.
     */
    @Override
    public int hashCode() {
        return statementId.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) { return false; }

        return (that == this || (that instanceof ActiveQueryImpl && this.statementId.equals(((ActiveQueryImpl) that).getStatementId())));
    }

}
