/*
 * Server side of the file exchange: a monitor on the data directory's "request" file hands each
 * new content to a worker thread. That thread deserializes it through an allow-list filter, asks
 * the GcuRequestReceiver for a response, and writes the response, serialized and under a file
 * lock, into the "response" file. Unlike the client, construction opens the response file but does
 * not start watching; start must be called.
 */
package com.garvozo.catapult;

import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.responses.GcuResponse;
import com.garvozo.catapult.util.AbstractFileMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GcuRequestServer {

	/**
	 * Same allow-list as the client's; a rejected class makes readObject throw and the request is
	 * ignored.
	 */
	private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
			"com.garvozo.catapult.**;java.lang.*;java.util.*;java.time.*;!*");

	private final RequestFileMonitor monitor;
	private final GcuRequestReceiver receiver;

	private RandomAccessFile responseFile;
	private FileChannel fileChannel;

	public GcuRequestServer(GcuRequestReceiver receiver, String dataDir) throws Exception {
		// dataDir must end with a separator, since file names are appended directly.
		responseFile = new RandomAccessFile(dataDir + "response", "rw");
		fileChannel = responseFile.getChannel();
		monitor = new RequestFileMonitor(dataDir);
		this.receiver = receiver;
	}

	public void start() throws Exception {
		monitor.start();
	}

	public void stop() throws Exception {
		monitor.stop();
	}

	private void handleRequest(byte[] request) {

		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(request));
			ois.setObjectInputFilter(REQUEST_FILTER);
			Object o = ois.readObject();
			ois.close();
			if (o instanceof GcuRequest) {
				// The receiver runs before the lock is taken, so the response file stays locked
				// only while it is rewritten; a null return is serialized as null, which the
				// client discards.
				GcuResponse response = receiver.requestReceieved((GcuRequest) o);
				FileLock lock = fileChannel.lock();
				try {
					writeResponse(response);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lock.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeResponse(GcuResponse response) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(response);
		oos.flush();
		oos.close();
		byte[] requestBytes = baos.toByteArray();
		ByteBuffer buffer = ByteBuffer.wrap(requestBytes);
		// Truncate, rewind and write, as in the client, so a shorter response leaves no bytes of a
		// longer earlier one.
		fileChannel.truncate(requestBytes.length);
		fileChannel.force(true);
		fileChannel.position(0);
		fileChannel.write(buffer);
		fileChannel.force(true);
	}

	private class RequestFileMonitor extends AbstractFileMonitor {

		private String dataDir = null;

		private RequestFileMonitor(String dataDir) {
			this.dataDir = dataDir;
		}

		private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "catapult-filemonitor-handler");
				// Daemon, so this worker does not keep the JVM running.
				t.setDaemon(true);
				return t;
			}
		});

		protected void handle(final byte[] request) {
			// hand off to executor so that we can go right back into file monitoring
			executor.execute(new Runnable() {
				public void run() {
					handleRequest(request);
				}
			});
		}

		protected String getFileName() {
			return dataDir + "request";
		}
	}

}
