// Stand-in for com.adbs.querybuilder.SQLUpdatedEvent (commercial SQL query builder, no registry serves it): the SQL of a query changed.
package com.adbs.querybuilder;

import java.util.EventObject;

/**
 * The SQL text built by a {@link PlainTextSQLBuilder} changed.
 */
public class SQLUpdatedEvent extends EventObject {

    public SQLUpdatedEvent(Object source) {
        super(source);
    }
}
