package com.garvozo.ignition.designer.mvvm;

/**
 * Marker interface for our MVVM pattern
 */
public interface ViewModel {
}
