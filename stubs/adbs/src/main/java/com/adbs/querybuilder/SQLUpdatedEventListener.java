// Stand-in for com.adbs.querybuilder.SQLUpdatedEventListener (commercial SQL query builder, no registry serves it).
package com.adbs.querybuilder;

import java.util.EventListener;

/**
 * Told when the SQL text built by a {@link PlainTextSQLBuilder} changes.
 */
public interface SQLUpdatedEventListener extends EventListener {

    void sqlUpdatedEventOccurred(SQLUpdatedEvent event);
}
