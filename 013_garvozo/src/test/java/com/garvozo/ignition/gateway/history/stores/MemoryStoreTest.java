/*
 * Checks that MemoryStore.takeNext leaves data newer than its date limit in place. A take limited
 * to the epoch returns null while the one stored entry is still counted. A take with a null limit
 * then returns that entry.
 */
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.TransactionSet;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class MemoryStoreTest {

    @Test
    void dataNewerThanTheTakeLimitStaysInTheStore() throws Exception {
        MemoryStore store = new MemoryStore("pipeline", 100);
        store.startup();
        store.storeData(new AnnotationHistoricalData());

        // the entry is newer than the limit, so this take returns nothing and leaves it in place
        assertNull(store.takeNext(false, 10, new Date(0)));
        assertEquals(1, store.getDataCount());

        TransactionSet set = store.takeNext(false, 10, null);
        assertNotNull(set);
        assertEquals(1, set.size());
    }
}
