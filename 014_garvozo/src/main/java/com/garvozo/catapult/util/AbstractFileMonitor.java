/*
 * Polls a file on one daemon thread, hands its content to the subclass's handle, then empties the
 * file. start opens the file named by getFileName, truncates it and schedules run every delay
 * milliseconds. stop cancels that schedule and closes the file. Each run holds an exclusive file
 * lock while it reads the whole file from offset zero, calls handle, then truncates the file and
 * forces the change to disk.
 */
package com.garvozo.catapult.util;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class AbstractFileMonitor implements Runnable {

	private RandomAccessFile requestFile;
	private FileChannel fileChannel;
	private final ScheduledExecutorService executor;
	private final int delay;
	private ScheduledFuture future;
	
	public AbstractFileMonitor() {
		this(1000);
	}
	
	public AbstractFileMonitor(int delay) {
		this.delay = delay; 
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "catapult-filemonitor");
				t.setDaemon(true);
				return t;
			}
		});

	}

	@Override
	public void run() {
		synchronized (fileChannel) {
			try {
				FileLock lock = fileChannel.lock();
				try {
					if (fileChannel.size() > 0) {
						int size = (int) Math.min(Integer.MAX_VALUE, fileChannel.size());
						ByteBuffer buffer = ByteBuffer.allocate(size);
						fileChannel.position(0);
						fileChannel.read(buffer);

						byte[] request = new byte[size];
						// clear moves the position back to zero after the read, so get copies the
						// bytes from the start of the buffer.
						buffer.clear();
						buffer.get(request);

						handle(request);

						// This step runs only if handle returns normally. If handle throws, the
						// file keeps its content and the next pass reads it again.
						fileChannel.truncate(0);
						fileChannel.force(true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					lock.release();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void start() throws Exception {
		if (future != null)
			stop();

		requestFile = new RandomAccessFile(getFileName(), "rw");
		fileChannel = requestFile.getChannel();
		fileChannel.truncate(0);
		fileChannel.force(true);

		future = executor.scheduleAtFixedRate(this, delay, delay, TimeUnit.MILLISECONDS);
	}

	public void stop() throws Exception {
		if (future != null) {
			// Passing false lets a pass that is already running finish rather than being
			// interrupted.
			future.cancel(false);
			future = null;
		}

		requestFile.close();
	}

	protected abstract void handle(byte[] request);

	protected abstract String getFileName();
}
