// Stand-in for io.stepfunc.dnp3.Runtime of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the channels created on it; their callbacks are delivered on its thread. */
public final class Runtime {
    final ExecutorService executor;

    /**
     * Always one thread in this stub, unlike the library, which runs a pool of worker threads.
     */
    public Runtime(RuntimeConfig config) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "dnp3-runtime");
            t.setDaemon(true);
            return t;
        });
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
