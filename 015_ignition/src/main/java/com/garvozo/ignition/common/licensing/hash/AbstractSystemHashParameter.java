package com.garvozo.ignition.common.licensing.hash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A system hash parameter read from the output of a command line tool (wmic on Windows, hal on Linux). The command
 * runs when the parameter is constructed; subclasses parse its output in {@link #handleInput(BufferedReader)} and
 * store the result in {@link #value}. A command that can not be run, or whose output can not be read, makes the
 * constructor throw, which stops the hash from being built.
 */
public abstract class AbstractSystemHashParameter implements SystemHashParameter {

    /**
     * The parameter's value, set by {@link #handleInput(BufferedReader)}.
     */
    protected String value;

    /**
     * This runs inside the superclass constructor, so handleInput sees subclass fields still
     * unset. Subclass field initializers run after it returns.
     */
    protected AbstractSystemHashParameter(List<String> command) {
        Process process;
        try {
            // Standard error is merged into the one stream read below, so output there can not
            // block the command on a full pipe.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to run " + String.join(" ", command), e);
        }

        try (BufferedReader reader = new BufferedReader(
                 new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            // Tells the command no input will come, so one that reads input does not wait forever.
            process.getOutputStream().close();
            handleInput(reader);
            // Waited for only after the output is drained. Waiting first could hang once the
            // output pipe fills.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + String.join(" ", command), e);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the output of " + String.join(" ", command), e);
        } finally {
            process.destroy();
        }
    }

    /**
     * Reads the command's output (standard output and error combined) and sets {@link #value}.
     */
    protected abstract void handleInput(BufferedReader br) throws Exception;

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
