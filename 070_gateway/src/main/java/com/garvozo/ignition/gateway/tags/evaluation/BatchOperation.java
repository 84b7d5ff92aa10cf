package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

/**
 * An operation that may have subsequent operations in the same logical step. A single batch operation
 * is treated as a sort of atomic execution by the {@link BatchContext}. The {@link BatchOperation} should implement
 * all logic around pausing/resuming as well as triggering subsequent watch operations.
 */
public interface BatchOperation {

	/**
	 * The delay, in milliseconds, before this operation should be executed.
	 *
	 * @return the execution delay in milliseconds
	 */
	default int getExecDelayMS() {
		// With this default, every operation that does not override it waits a tenth of a second
		// before it runs.
		return 100;
	}

	/**
	 * Give the batch runner a handle to be able to trigger further execution as a result of this batch.
	 *
	 * @param controller the {@link BatchContextController} provided by the
	 * {@link com.garvozo.ignition.gateway.tags.evaluation.BatchContext} this operation runs in
	 */
	void setController(BatchContextController controller);

	/**
	 * Get the {@link BatchContextController} previously given to this operation.
	 * @return the controller of the batch this operation runs in
	 */
	BatchContextController getController();

	/**
	 * Execute a block of work.
	 *
	 * @param context the context in which this work should operate within.  May be null for work that is targeted
	 *                to an in-system-context e.g. "internal provider"
	 */
	void execute(ProviderContext context);

	/**
	 * Execute a block of work and if the provider supports counting/sizing how many elements this was an operation on,
	 * return the count (this may not be completely accurate due to timing, but good enough for metrics).
	 * <p>
	 * The default implementation returns -1, meaning the size is unknown.
	 *
	 * @param context the context in which this work should operate within and maybe metric for counts/rates
	 */
	default long executeAndReturnSize(ProviderContext context) {
		// The work still runs in full; only the element count is unknown, so callers must treat -1
		// as "no metric" and not as zero elements.
		execute(context);
		return -1;
	}

	/**
	 * Determines whether the continued processing of this operation should continue to be scheduled in this batch.
	 *
	 * @return true if the operation should be scheduled later, false otherwise.
	 */
	boolean shouldSchedule();

	/**
	 * A control handle to the {@link BatchContext} a {@link BatchOperation} is running in.
	 */
	public static interface BatchContextController {
		/**
		 * Request that additional processing be done after the current one completes. This has the effect of rescheduling
		 * this batch operation to be run sometime soon after the current run completes.
		 * <p>
		 * It is not necessary to request execution from the {@link BatchOperation#execute(ProviderContext)} block of work,
		 * operations should consider whether they have more information to provide when
		 * {@link BatchOperation#shouldSchedule()} is called and base their answer on whether they need more work to be done.
		 */
		public void requestExecution();

		/**
		 * Request that the owning {@link BatchContext} be paused for some number of milliseconds
		 *
		 * @param pauseMS number of millis to pause the batch
		 */
		public void pause(long pauseMS);

		/**
		 * Request that the owning {@link BatchContext} resume from a paused state, if this is not a valid transition,
		 * this will do nothing.
		 */
		public void resume();

		/**
		 * Waiting for the batch to complete.
		 */
		public void awaitCompletion();
	}
}
