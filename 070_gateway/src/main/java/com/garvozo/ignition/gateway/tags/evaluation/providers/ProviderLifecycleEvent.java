package com.garvozo.ignition.gateway.tags.evaluation.providers;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

public interface ProviderLifecycleEvent {
	/**
	 * The redundancy state of the parent provider changed.
	 *
	 * @param previousLevel the previous redundancy mode
	 * @param newLevel the new redundancy mode
	 */
	public record RedundancyStateChanged(ActivityLevel previousLevel, ActivityLevel newLevel) implements ProviderLifecycleEvent {
		/**
		 * Only Active counts as active; every other activity level is treated as inactive.
		 */
		private boolean isActive(ActivityLevel level) {
			return level == ActivityLevel.Active;
		}

		public boolean becameActive() {
			// True only on the transition into Active, so staying Active across two events reports
			// false.
			return !isActive(previousLevel) && isActive(newLevel);
		}

		public boolean becameInactive() {
			return isActive(previousLevel) && !isActive(newLevel);
		}

		public boolean isActive() {
			return isActive(newLevel);
		}
	}
}
