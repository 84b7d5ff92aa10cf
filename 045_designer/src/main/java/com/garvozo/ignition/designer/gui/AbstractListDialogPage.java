package com.garvozo.ignition.designer.gui;

import com.jidesoft.dialog.AbstractDialogPage;

import javax.swing.Icon;

/**
 * An extension of {@link AbstractDialogPage} for list-based dialogs.
 */
public abstract class AbstractListDialogPage extends AbstractDialogPage {

	/**
	 * Null Constructor
	 */
	public AbstractListDialogPage() {
	}
	
	/**
	 * Construct and set the title of the page to the specified parameter.
	 */
	public AbstractListDialogPage(String title) {
		super(title);
	}

	
	/**
	 * Construct and set title and icon of the page to the specified parameters.
	 */
    public AbstractListDialogPage(String title, Icon icon) {
    	super(title, icon);
    }
    
	/**
	 * Return true if the configurable item has changed from when this page was last saved or loaded.  Default is false.
	 */
	protected boolean isChanged() {
		return false;
	}

	
	/**
	 * @return  - Return true if the configurable item should be displayed as a group.  Default is false.
	 */
	protected boolean isGroup() {
		return false;
	}
}
