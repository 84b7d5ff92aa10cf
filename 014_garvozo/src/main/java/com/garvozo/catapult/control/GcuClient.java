/*
 * Sends a serialized request by rewriting the "request" file in the data directory under a file
 * lock, then waits for a reply. A monitor on the sibling "response" file deserializes each reply
 * into a queue that sendRequest polls. The constructor opens the request file and starts the
 * monitor, so an instance is live once built.
 */
package com.garvozo.catapult.control;

import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.responses.GcuResponse;
import com.garvozo.catapult.responses.TimeoutResponse;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GcuClient {

	/**
	 * Classes under com.garvozo.catapult and its subpackages, or directly in java.lang, java.util
	 * or java.time, pass; the trailing !* rejects all others, making readObject throw.
	 */
	private static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config.createFilter(
			"com.garvozo.catapult.**;java.lang.*;java.util.*;java.time.*;!*");

	private ResponseFileMonitor monitor;
	private RandomAccessFile requestFile;
	private FileChannel fileChannel;
	private String dataDir = null;
	private BlockingQueue<GcuResponse> responseQueue;

	public GcuClient(String gcuDataDir) throws Exception {
		dataDir = gcuDataDir;
		monitor = new ResponseFileMonitor(dataDir);
		responseQueue = new LinkedBlockingQueue<GcuResponse>();
		// Paths are built by plain concatenation, so gcuDataDir must end with a separator:
		// "/opt/gcu/" gives "/opt/gcu/request".
		requestFile = new RandomAccessFile(dataDir + "request", "rw");
		fileChannel = requestFile.getChannel();
		start();
	}

	public void start() throws Exception {
		monitor.start();
	}

	public void stop() throws Exception {
		monitor.stop();
	}

	public synchronized GcuResponse sendRequest(GcuRequest request) {
		return sendRequest(request, 10);
	}

	/**
	 * synchronized keeps one request in flight per client, since the FileLock only excludes other
	 * processes.
	 */
	public synchronized GcuResponse sendRequest(GcuRequest request, int timeoutSec) {
		responseQueue.clear();
		try {
			FileLock lock = fileChannel.lock();
			try {
				writeRequest(request);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// poll returns null when nothing arrives within timeoutSec; the TimeoutResponse is
			// returned only if the wait is interrupted.
			return responseQueue.poll(timeoutSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {}

		return new TimeoutResponse();
	}

	private void writeRequest(GcuRequest request) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(request);
		oos.flush();
		oos.close();
		byte[] requestBytes = baos.toByteArray();
		ByteBuffer buffer = ByteBuffer.wrap(requestBytes);
		// Truncating first drops the tail of a longer earlier request: a 300-byte file rewritten
		// with 200 bytes ends at 200 bytes, all from the new request.
		fileChannel.truncate(requestBytes.length);
		fileChannel.force(true);
		fileChannel.position(0);
		fileChannel.write(buffer);
		fileChannel.force(true);
	}

	/**
	 * Runs on the monitor's worker thread; objects that are not a GcuResponse, and any failure,
	 * are dropped, leaving sendRequest to wait out its timeout.
	 */
	private void handleResponse(byte[] response) {
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(response));
			ois.setObjectInputFilter(RESPONSE_FILTER);
			Object o = ois.readObject();
			ois.close();
			if (o instanceof GcuResponse) {
				// A response that arrives after its caller has timed out stays in the queue until
				// the next request is sent, which discards it.
				responseQueue.add((GcuResponse) o);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// monitors for an update in the response file
	private class ResponseFileMonitor extends AbstractFileMonitor {

		private String dataDir = null;

		private ResponseFileMonitor(String dataDir) {
			this.dataDir = dataDir;
		}

		/**
		 * A single worker thread handles responses one at a time, in the order handle received
		 * them.
		 */
		private ExecutorService executor = Executors
				.newSingleThreadExecutor(r -> new Thread(r, "response-file-monitor"));

		protected void handle(final byte[] response) {
			// hand off to executor so that we can go right back into file monitoring
			executor.execute(new Runnable() {
				public void run() {
					handleResponse(response);
				}
			});
		}

		protected String getFileName() {
			return dataDir + "response";
		}
	}
}
