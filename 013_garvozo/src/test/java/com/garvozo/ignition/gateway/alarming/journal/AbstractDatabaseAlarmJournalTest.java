/*
 * Checks that turning one journal row for an active alarm with a system acknowledgement into an
 * event keeps the ack user out of the active event data. The test looks both at the returned event
 * and at the data passed to the callback. The ack data must still carry the automatic system ack
 * user.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AbstractDatabaseAlarmJournalTest {

    @Test
    void systemAckedActiveRowKeepsAckUserOutOfActiveData() {
        // id, eventid, source, displaypath, priority, eventtime, eventtype Active, eventflags system ack
        List<Object> row = List.of(7L, UUID.randomUUID().toString(), "", "Tank/Level", 2, new Date(1000L), 0, 4);
        // Collects the EventData that the converter reports for each row id; this row's id is 7.
        Map<Long, EventData> seen = new HashMap<>();

        AlarmEvent event = new AbstractDatabaseAlarmJournal.JournalDataToAlarmEvent(seen::put).apply(List.of(row)).get(0);

        assertNull(event.getActiveData().get(CommonAlarmProperties.AckUser));
        assertNull(seen.get(7L).get(CommonAlarmProperties.AckUser));
        assertEquals(AlarmJournal.SYS_ACK_USR_AUTO, event.getAckData().get(CommonAlarmProperties.AckUser));
    }
}
