/*
 * Extends ProgressManager with per-thread progress listeners and submission of
 * GatewayProgressRunnable tasks; runAsyncTask returns a String, cancelTask takes a task id, and
 * getState lists the task progress states.
 */
package com.garvozo.ignition.gateway.clientcomm.progress;

import com.garvozo.ignition.common.gui.progress.ProgressManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;

import java.util.List;

public interface GatewayProgressManager extends ProgressManager {

	/**
	 * Gets the progress listener that's specific to this thread.
	 */
	public TaskProgressListener getProgressListenerForThread();

	/**
	 * Overload that also takes a module id with the task.
	 */
	public String runAsyncTask(String moduleId, GatewayProgressRunnable run);
	
	public String runAsyncTask(GatewayProgressRunnable run);
	
	public List<TaskProgressState> getState();

	public void cancelTask(String id);
}
