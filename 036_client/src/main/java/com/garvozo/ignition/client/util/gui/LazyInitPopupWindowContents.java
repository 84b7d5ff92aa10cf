package com.garvozo.ignition.client.util.gui;

/**
 * Popup window contents whose content is generated lazily through a callback.
 */
public interface LazyInitPopupWindowContents extends PopupWindowContents {

	/**
	 * Called when the popup window contents are to be generated.
	 */
	void lazyInit();
}
