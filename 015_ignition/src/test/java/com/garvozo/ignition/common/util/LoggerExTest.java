/*
 * Checks that a LoggerEx built with an MDC pair puts that pair into the MDC of each thread that
 * calls mdcSet, and that closing the handle in one thread clears it there while another thread
 * still holds its own handle.
 */
package com.garvozo.ignition.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class LoggerExTest {

    @Test
    void setsAndClearsMdcInEachThread() throws Exception {
        LoggerEx log = LoggerEx.newBuilder().mdcContext("area", "north").build("LoggerExTest");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<String> seen = new AtomicReference<>();
        LoggerEx.MDCClosable m = log.mdcSet();
        Thread other = new Thread(() -> {
            LoggerEx.MDCClosable o = log.mdcSet();
            seen.set(MDC.get("area"));
            opened.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            o.close();
        });
        other.start();
        // The latches make the second thread set and read its MDC before this thread closes its
        // handle, and keep that thread's handle open until this thread has read its MDC.
        opened.await();
        m.close();
        String left = MDC.get("area");
        release.countDown();
        other.join();
        assertEquals("north", seen.get());
        assertNull(left);
    }
}
