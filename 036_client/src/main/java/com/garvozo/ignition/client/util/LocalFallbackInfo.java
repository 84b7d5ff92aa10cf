package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.swing.SwingWorker;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An object that holds the information needed for local project fallback logic. Such as the server's local http port
 * and the name of the default vision project to fall back to. In addition, some convenience methods for connecting
 * to and reading the information from the server via a socket connection. Also exposes the socket connection
 * information statically so that this can be used in only one place.
 */
public class LocalFallbackInfo {
    public static final String HOST = "127.0.0.1";
    /**
     * Connecting waits at most 15 s and each read at most 60 s, so one load can block the worker
     * for over a minute.
     */
    private static final int PORT = 6501;

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    private static final LoggerEx log = LoggerEx.newBuilder().build("LocalClientFallback");

    private final int port;
    private final String fallbackProjectName;
    private final int secondsToFallback;
    private final String systemName;

    private LocalFallbackInfo(int port, String fallbackProjectName, int secondsToFallback, String systemName) {
        this.port = port;
        this.fallbackProjectName = fallbackProjectName;
        this.secondsToFallback = secondsToFallback;
        this.systemName = systemName;
    }

    public int getPort() {
        return port;
    }

    public String getFallbackProjectName() {
        return fallbackProjectName;
    }

    public int getSecondsToFallback() {
        return secondsToFallback;
    }

    public String getSystemName() {
        return systemName;
    }

    /**
     * A convenience SwingWorker that makes it easier to load the {@link LocalFallbackInfo} without adding error
     * handling code everywhere. Loaders are one time use - they have to re-executed to load more than once.
     */
    public static abstract class Loader extends SwingWorker<LocalFallbackInfo, Void> {

        @Override
        protected LocalFallbackInfo doInBackground() throws Exception {
            LocalFallbackInfo info = null;
            Socket socket = null;
            BufferedReader reader = null;

            try {
                socket = new Socket();
                socket.setSoTimeout(READ_TIMEOUT);

                SocketAddress addr = new InetSocketAddress(HOST, PORT);
                socket.connect(addr, CONNECT_TIMEOUT);

                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                // Only the first line is read. A null or empty line leaves info null, and
                // onInfoLoaded is then not called.
                String output = reader.readLine();
                String[] elements = null;

                if (output != null && output.length() > 0) {
                    elements = output.split(";");

                    // Fields are positional: 0 is the HTTP port, 1 is skipped, 2 is the project
                    // name, 3 is the seconds, and 4 is the optional system name. Each value is the
                    // text after the first '=' up to any next '=', e.g. "k=8088" gives 8088. A
                    // malformed line throws NumberFormatException or
                    // ArrayIndexOutOfBoundsException. Neither is caught here; both reach done()
                    // through get().
                    int httpPort = Integer.parseInt(elements[0].split("=")[1]);
                    String fallbackProjectName = elements[2].split("=")[1];
                    int secondsToFallback = Integer.parseInt(elements[3].split("=")[1]);
                    String systemName = "";
                    // Optional; defaults to an empty string if not present.
                    if (elements.length >= 5) {
                        systemName = elements[4].split("=")[1];
                    }

                    info = new LocalFallbackInfo(httpPort, fallbackProjectName, secondsToFallback, systemName);
                }
            } catch (IOException e) {
                // this is supposed to happen if we're not running locally. It's NORMAL.
                log.debug("IOException thrown when trying to read local fallback socket", e);
            } finally {
                // Both calls accept null, which covers a failure before either was opened.
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(socket);
            }

            return info;
        }

        @Override
        protected void done() {
            try {
                // get() wraps any exception from doInBackground in ExecutionException. It is
                // logged here and onInfoLoaded is skipped.
                LocalFallbackInfo info = get();
                if (info != null) {
                    onInfoLoaded(info);
                }
            } catch (Exception e) {
                log.warn("Uncaught exception loading fallback info.", e);
            }
        }

        /**
         * Runs on the event dispatch thread, and only with a non-null result.
         */
        protected abstract void onInfoLoaded(LocalFallbackInfo info);
    }

    /**
     * A little test to make sure this works. Should only work if an Ignition Server is running locally.
     */
    public static void main(String[] args) {
        new Loader() {
            @Override
            protected void onInfoLoaded(LocalFallbackInfo info) {
                System.out.println(ToStringBuilder.reflectionToString(info));
            }
        }.execute();

        try {
            // Keeps the main thread alive for five seconds so the background load has time to
            // print.
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
