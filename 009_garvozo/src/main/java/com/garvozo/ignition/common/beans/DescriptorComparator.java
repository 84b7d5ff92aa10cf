package com.garvozo.ignition.common.beans;

import java.beans.FeatureDescriptor;
import java.util.Comparator;

public class DescriptorComparator implements Comparator<FeatureDescriptor> {

	@Override
	public int compare(FeatureDescriptor first, FeatureDescriptor second) {
		return compareLikeTypes(first, second);
	}

	/**
	 * Compare two JavaBean property descriptors of the same type. Precondition: the params must be of the same type.
	 * 
	 * @param first  first descriptor to compare
	 * @param second second descriptor to compare
	 * @return a negative integer, zero, or a positive integer as the first descriptor is less than, equal to, or greater
	 *         than the second.
	 */
	private int compareLikeTypes(FeatureDescriptor first, FeatureDescriptor second) {
		// A displayOrder value that is not an Integer throws ClassCastException here.
		Integer firstOrder = (Integer) first.getValue("displayOrder");
		Integer secondOrder = (Integer) second.getValue("displayOrder");

		// Descriptors with a displayOrder sort before those without one. When neither has one,
		// display names compare ignoring case.
		if (secondOrder != null && firstOrder != null) {
			return firstOrder.compareTo(secondOrder);

		} else if (firstOrder != null && secondOrder == null) {
			return -1; // the first descriptor goes before the second.
			
		} else if (firstOrder == null && secondOrder != null) {
			return 1; // other way around
			
		} else {
			return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
		}

	}

}
