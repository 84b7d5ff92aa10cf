package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AbstractProgramClockTest {

    @Test
    void stopWhileAStepRunsSchedulesNoFurtherStep() {
        List<Runnable> pending = new ArrayList<>();
        AbstractProgramClock clock = new AbstractProgramClock() {
            @Override
            Future<?> scheduleNext(long delayMs, Runnable command) {
                pending.add(command);
                return new CompletableFuture<>();
            }

            @Override
            void executeNext(Runnable command) {
                command.run();
            }

            @Override
            long now() {
                return 0L;
            }
        };
        clock.setClockDriven(new ClockDriven() {
            @Override
            public void executeStep(ClockState state) {
                clock.stop();
            }

            @Override
            public long lastStep() {
                return 10L;
            }

            @Override
            public long intervalDelayMs() {
                return 1000L;
            }

            @Override
            public boolean repeat() {
                return true;
            }
        });

        clock.start();
        pending.remove(0).run();

        assertEquals(List.of(), pending);
    }
}
