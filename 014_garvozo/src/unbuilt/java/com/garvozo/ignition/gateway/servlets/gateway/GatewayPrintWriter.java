/*
 * Writes UTF-8 text through a buffered PrintWriter while keeping the raw OutputStream reachable
 * for binary output. The debug constructor inserts a writer that copies every character to
 * standard output before passing it on.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * A wrapper class that provides access to the underlying OutputStream of a PrintWriter.
 */
public class GatewayPrintWriter extends PrintWriter {
    OutputStream outputStream;

    public GatewayPrintWriter(OutputStream out)
        throws UnsupportedEncodingException
    {
        // Autoflush is off, so nothing reaches the stream until flush() or close() is called or
        // the buffer fills.
        super(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), false);
        outputStream = out;
    }
    
    public GatewayPrintWriter(OutputStream out, boolean debug)
        throws UnsupportedEncodingException
    {
        // DebugWriter sits below the buffer, so the console copy appears when the buffer drains,
        // not at each print call.
        super(new BufferedWriter(new DebugWriter(new OutputStreamWriter(out, "UTF-8"))), false);
        outputStream = out;
    }

    /**
     * Writing here bypasses the buffered writer; flush buffered text first or it will follow the
     * raw bytes.
     */
    public OutputStream getUnderlyingOutputStream() {
        return outputStream;
    }

    private static class DebugWriter extends Writer {

        Writer sub;

        DebugWriter(Writer sub) {
            this.sub = sub;
        }

        @Override
        public Writer append(char c) throws IOException {
            System.out.append(c);
            return sub.append(c);
        }

        @Override
        public Writer append(CharSequence csq, int start, int end) throws IOException {
            System.out.append(csq, start, end);
            return sub.append(csq, start, end);
        }

        @Override
        public Writer append(CharSequence csq) throws IOException {
            System.out.append(csq);
            return sub.append(csq);
        }

        @Override
        public void close() throws IOException {
            // Closes only the wrapped writer; System.out stays open.
            sub.close();
        }

        @Override
        public boolean equals(Object obj) {
            return sub.equals(obj);
        }

        @Override
        public void flush() throws IOException {
            sub.flush();
        }

        @Override
        public int hashCode() {
            return sub.hashCode();
        }

        @Override
        public String toString() {
            return sub.toString();
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Echoes only the requested slice: with off 2 and len 3, characters 2 to 4 are echoed
            // and written.
            System.out.append(new String(cbuf), off, off + len);
            sub.write(cbuf, off, len);
        }

        @Override
        public void write(char[] cbuf) throws IOException {
            System.out.append(new String(cbuf));
            sub.write(cbuf);
        }

        @Override
        public void write(int c) throws IOException {
            // The int is cast to char, so only its low 16 bits are echoed, matching
            // Writer.write(int).
            System.out.print((char) c);
            sub.write(c);
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            System.out.append(str, off, off + len);
            sub.write(str, off, len);
        }

        @Override
        public void write(String str) throws IOException {
            System.out.append(str);
            sub.write(str);
        }

    };
}
