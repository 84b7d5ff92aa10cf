package com.garvozo.ignition.designer;

import com.garvozo.ignition.designer.model.EditActionHandler;

/**
 * Implemented by frames whose component takes part in edit actions such as those an
 * EditActionHandler handles.
 */
public interface EditHandlingFrame {

	/**
	 * Declare that this frame's component supports edit actions, returning this handler
	 */
	public EditActionHandler getEditActionHandler();
	
}
