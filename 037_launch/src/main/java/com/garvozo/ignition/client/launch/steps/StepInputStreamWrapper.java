package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchStep;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports read progress to a launch step as a percentage of a given total length.
 */
public class StepInputStreamWrapper extends FilterInputStream {

    private LaunchStep step;
    private int total;
    private int count;

    /**
     * Constructs a new InputStream that wraps the stream supplied by the byte[]
     * @param step the step to update with its progress
     * @param bytes the byte[] to read from
     */
    public StepInputStreamWrapper(LaunchStep step, byte[] bytes) throws FileNotFoundException {
        this(step, new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * Constructs a new InputStream that wraps the stream supplied by the file
     * @param step the step to update with its progress
     * @param file the file to read from
     * @throws FileNotFoundException if the file specified does not exist
     */
    public StepInputStreamWrapper(LaunchStep step, File file) throws FileNotFoundException {
        // The file length becomes the total, so progress over a compressed archive tracks archive
        // bytes read, not unpacked size.
        this(step, new FileInputStream(file), (int)file.length());
    }

    /**
     * Constructs a new InputStream that wraps the supplied stream.
     * @param step the step to update with its progress
     * @param in the source InputStream to wrap
     * @param totalLength the size of the stream
     */
    public StepInputStreamWrapper(LaunchStep step, InputStream in, int totalLength) {
        super(in);
        this.step = step;
        this.total = totalLength;
        this.count = 0;
    }

    @Override
    public int read() throws IOException {
        int byt = super.read();
        updateProgress(1);
        return byt;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = super.read(b, off, len);
        updateProgress(bytesRead);
        return bytesRead;
    }

    /**
     * Reads of zero or -1 (end of stream) leave the count unchanged. The percentage is
     * count*100/total, e.g. 4096 of 8192 bytes gives 50.
     */
    private void updateProgress(int bytesRead) {
        if (bytesRead > 0) {
            count += bytesRead;
            double pct = ((double) count * 100D) / (double) total;
            step.setProgress((int) Math.round(pct));
        }
    }
}
