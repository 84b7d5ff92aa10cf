/*
 * Checks that processIgnitionConf puts Windows folder paths in place of @datadir@ and @logsdir@
 * with their backslashes unchanged, returning one string per line.
 */
package com.garvozo.catapult.control.action;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RestoreActionTest {

    @Test
    void windowsFoldersKeepTheirBackslashes() throws Exception {
        byte[] conf = "set.DATA=@datadir@\nwrapper.logfile=@logsdir@/wrapper.log\n"
            .getBytes(StandardCharsets.UTF_8);

        List<String> lines = RestoreAction.processIgnitionConf("Windows 10",
            "C:\\Program Files\\Gateway\\data", "C:\\Program Files\\Gateway\\logs", conf, "amd64");

        // Only the placeholder is replaced, so the literal /wrapper.log keeps its forward slash.
        assertEquals(List.of("set.DATA=C:\\Program Files\\Gateway\\data",
            "wrapper.logfile=C:\\Program Files\\Gateway\\logs/wrapper.log"), lines);
    }
}
