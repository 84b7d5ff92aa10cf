/*
 * Checks that setting the edition in wrapper config lines drops a trailing tmpdir line and appends
 * the edition line at index 3. That index comes after the highest existing index, 2, even though
 * the line with index 2 is removed.
 */
package com.garvozo.ignition.gateway.util;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BackupRestoreDelegateTest {

    @Test
    void editionIsAddedWhenTheLastLineIsADroppedTmpDir() {
        List<String> lines = List.of(
            "wrapper.java.additional.1=-Xss512k",
            "wrapper.java.additional.2=-Djava.io.tmpdir=/tmp/old");

        List<String> result = BackupRestoreDelegate.setEditionInLines(lines, "standard", null);

        assertEquals(List.of(
            "wrapper.java.additional.1=-Xss512k",
            "wrapper.java.additional.3=-Dedition=standard"), result);
    }
}
