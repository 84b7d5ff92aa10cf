/*
 * Links two ProcessedHistoryColumn nodes by hand into a list and checks that a put which raises
 * the head's time moves it behind its successor. Both links on each node must be rewritten.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;

import java.util.Date;

import org.junit.jupiter.api.Test;

class AbstractHistoryNodeTest {

    @Test
    void headThatMovesBackLeavesItsSuccessorAsTheNewHead() {
        ProcessedHistoryColumn first = new ProcessedHistoryColumn("first", false);
        ProcessedHistoryColumn second = new ProcessedHistoryColumn("second", false);
        // Both directions are set here, so the swap has to update all four links.
        first.setNext(second);
        second.setPrevious(first);

        // the head's available time rises above its successor's, so the two swap places
        first.put(new BasicQualifiedValue(1, QualityCode.Good, new Date(10)));

        // Afterwards second starts the list with no predecessor, and first ends it with no
        // successor.
        assertNull(second.getPrevious());
        assertSame(first, second.getNext());
        assertSame(second, first.getPrevious());
        assertNull(first.getNext());
    }
}
