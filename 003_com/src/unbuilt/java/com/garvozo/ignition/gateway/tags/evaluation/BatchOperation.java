package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

/**
 * At times a value may want to participate in an 'currentBatch' operation... this interface provides a way to allow the execute() method of a value evaluator to signal serial executors that they have a runnable task in a object specific pool.
 */
public interface BatchOperation {
	/**
	 * Default delay of 100 ms; an implementation overrides it to change how long execution waits
	 * after a request.
	 */
	default int getExecDelayMS() {
		return 100;
	}

	/**
	 * Set the batch context controller of this batch operation
	 *
	 * @param controller controller for this batch operation
	 */
	void setController(BatchContextController controller);

	/**
	 * Get the batch context controller of this batch operation
	 *
	 * @return the batch context controller
	 */
	BatchContextController getController();

	/**
	 * Execute this batch context operation
	 *
	 * @param providerContext the provider context
	 */
	void execute(ProviderContext providerContext);

	boolean shouldSchedule();

	/**
	 * This interface allows a value to request an 'currentBatch' from a serial executor.
	 */
	interface BatchContextController {
		/**
		 * Implementations use this to tell the serial executor that the operation has work
		 * pending.
		 */
		void requestExecution();

		void pause(long millis);

		void resume();

		void awaitCompletion();
	}
}
