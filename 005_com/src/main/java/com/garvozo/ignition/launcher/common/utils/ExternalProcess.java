package com.garvozo.ignition.launcher.common.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public class ExternalProcess {

    private Process process;
    private Throwable processCreationProblem;
    private ProcessStreamConsumer errConsumer;

    /**
     * A start failure is stored instead of thrown, so execute can report it through onError like
     * any other failure.
     */
    ExternalProcess(String... parameters) {
        try {
            process = new ProcessBuilder(parameters).start();
            ProcessStreamConsumer outConsumer = new ProcessStreamConsumer(process.getInputStream(), 2048);
            Thread outConsumerThread = new Thread(outConsumer, "output-consumer-" + process.pid());
            // Both streams are drained on daemon threads; an unread pipe can fill and stall the
            // child, and daemon threads do not keep the JVM alive.
            outConsumerThread.setDaemon(true);
            outConsumerThread.start();
            errConsumer = new ProcessStreamConsumer(process.getErrorStream(), 2048);
            Thread errConsumerThread = new Thread(errConsumer, "error-consumer-" + process.pid());
            errConsumerThread.setDaemon(true);
            errConsumerThread.start();
        } catch (Exception ex) {
            processCreationProblem = ex;
        }
    }

    private Optional<Integer> getExitValue() {
        if (process == null) {
            // A process that never started is treated as exit code 1, so execute takes the error
            // path.
            return Optional.of(1);
        } else {
            try {
                return Optional.of(process.exitValue());
            } catch (IllegalThreadStateException e) {
                // No exit value yet means the process is still running, and that counts as a
                // successful start.
                return Optional.empty();
            }
        }
    }

    private String getErrAndClose() {
        if (process != null) {
            process.destroy();
            return errConsumer.readBuffer();
        } else {
            return processCreationProblem.toString();
        }
    }

    /**
     * Checks whether the started external process came up without error.
     *
     * @param runInBackground if this evaluates to true, perform the check in a background
     *                        (non-blocking) thread, else perform it in the same thread and block while
     *                        waiting for the process to start.
     * @param onError         a consumer callback which will be passed the error output of the command if it fails.
     * @param onSuccess       a command that will be run if the command is executed without error.
     */
    public void execute(boolean runInBackground, Consumer<String> onError, Runnable onSuccess) {
        // A process still running, or one that exited with code 0 after 1.5 seconds, counts as
        // success; only a positive exit code is an error.
        Runnable waitForProcessToStart = () -> {
            try {
                // Wait 1.5 seconds to see if the process started successfully
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                LaunchUtil.logErrorWithModal(false, "Thread Interrupted", e);
                Thread.currentThread().interrupt();
            }

            // Check process errors after the java process has a chance to start
            getExitValue().filter(exitValue -> exitValue > 0)
                .ifPresentOrElse(
                    exitValue -> {
                        onError.accept(
                            String.format(
                                "Java process launch failed with error code %s: %s",
                                exitValue,
                                getErrAndClose().replace("nohup: ", "")
                            )
                        );
                    },
                    onSuccess
                );
        };

        if (runInBackground) {
            new Thread(waitForProcessToStart).start();
        } else {
            waitForProcessToStart.run();
        }
    }

    private static class ProcessStreamConsumer implements Runnable {

        /**
         * StringBuffer is synchronized because the consumer thread appends while another thread
         * reads it.
         */
        private final StringBuffer buffer;
        private final InputStream stream;
        private final int maxLength;

        ProcessStreamConsumer(InputStream stream, int maxLength) {
            this.stream = stream;
            this.maxLength = maxLength;
            buffer = new StringBuffer();
        }

        String readBuffer() {
            return buffer.toString();
        }

        @Override
        public void run() {
            // Reads until end of stream and keeps only the last maxLength characters, so the error
            // text is the tail of the output.
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            char[] chars = new char[1024];
            int read;
            try {
                while ((read = reader.read(chars)) != -1) {
                    if (read == 0) {
                        Thread.sleep(500);
                        continue;
                    }

                    buffer.append(chars, 0, read);
                    if (buffer.length() > maxLength) {
                        // Example: with 2048 as the limit and 2500 characters buffered, the first
                        // 452 are dropped.
                        int trim = buffer.length() - maxLength;
                        buffer.delete(0, trim);
                    }
                }

            } catch (Exception ignored) {
            }
            IOUtils.closeQuietly(reader);
            // end of stream, or process died.
        }
    }
}
