/*
 * A standalone timing harness. It fills a 4 MiB array with random bytes and gzips a copy. It then
 * reads through three DataInput stacks (raw bytes, gzip stream, and gzip behind a
 * BufferedInputStream) and prints the elapsed milliseconds for each. All work runs in the
 * constructor, started from main.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class ByteArrayTester {

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    int SIZE = 1024 * 1024 * 4;
    byte[] bytes;
	byte[] zipped;

	ByteArrayTester() {
	    try {
            Random rand = new Random();
            bytes = new byte[SIZE];
            rand.nextBytes(bytes);

            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            GZIPOutputStream zipper = new GZIPOutputStream(temp);
            IOUtils.copy(new ByteArrayInputStream(bytes), zipper);
            // Closing the gzip stream writes its trailer, so zipped is read only after close.
            zipper.close();
            zipped = temp.toByteArray();
            // The raw test runs first and has no catch of its own; if it throws, the constructor
            // prints the stack trace and the two gzip tests never run.
            testDataInputStream();
            testGZippedDataInputStream();
            testGZippedBufferedDataInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    void testGZippedBufferedDataInputStream() throws IOException {
        DataInput in = new DataInputStream(
                new BufferedInputStream(
                        new GZIPInputStream(
                                new ByteArrayInputStream(zipped))));
        // GZIPInputStream reads the gzip header in its constructor, so that cost falls before
        // start and is not measured.
        long start = System.currentTimeMillis();
        try {
            // Each pass reads 4+1+8+4+4+4 = 25 bytes, matching the step of c. Stopping below SIZE
            // - 25 keeps the reads inside the data: with SIZE 4194304 the loop runs 167772 times
            // and reads 4194300 bytes.
            for (int c = 0; c < SIZE - 25; c += 25) {
                in.readInt();
                in.readByte();
                in.readDouble();
                in.readInt();
                in.readInt();
                in.readInt();
            }
            // An IOException in the gzip tests is swallowed, so a failed run prints no timing line
            // at all.
            report("DataInputStream(BufferedInputStream(gzip))", start);
        } catch (IOException ex) {}
    }

    void testGZippedDataInputStream() throws IOException {
        DataInput in = new DataInputStream(
                new GZIPInputStream(
                        new ByteArrayInputStream(zipped)));
        long start = System.currentTimeMillis();
        try {
            for (int c = 0; c < SIZE - 25; c += 25) {
                in.readInt();
                in.readByte();
                in.readDouble();
                in.readInt();
                in.readInt();
                in.readInt();
            }
            report("DataInputStream(gzip)", start);
        } catch (IOException ex) {}
    }

    /**
     * Prints the wall-clock milliseconds since start, tagged with the stream stack's label.
     */
    protected void report(String style, long start) {
        System.out.println(style + ": " + (System.currentTimeMillis() - start));
    }

    void testDataInputStream() throws IOException {
        DataInput in = new DataInputStream(new ByteArrayInputStream(bytes));
        long start = System.currentTimeMillis();
        for (int c = 0; c < SIZE - 25; c += 25) {
            in.readInt();
            in.readByte();
            in.readDouble();
            in.readInt();
            in.readInt();
            in.readInt();
        }
        report("DataInputStream(bytes)", start);
    }

	public static void main(String[] args) {
		new ByteArrayTester();
	}

}
