package com.garvozo.ignition.designer.model.menu;

/**
 * Definitions of well known menu and module names (and their group locations).
 */
public interface WellKnownMenuConstants {
	/**
	 * MIN_VALUE offsets keep the standard menus first in this order, whatever other locations are
	 * used.
	 */
	int FILE_MENU_LOCATION    = Integer.MIN_VALUE;
	int EDIT_MENU_LOCATION    = Integer.MIN_VALUE + 1;
	int VIEW_MENU_LOCATION    = Integer.MIN_VALUE + 2;
	int PROJECT_MENU_LOCATION = Integer.MIN_VALUE + 3;
	int HELP_MENU_LOCATION    = Integer.MAX_VALUE;
	/**
	 * Leaving 100 slots before the end lets other menus sit between Tools and Help.
	 */
	int TOOLS_MENU_LOCATION   = Integer.MAX_VALUE-100; // don't need to go all the way to the end

	String FILE_MENU_NAME    = "file"; //$NON-NLS-1$
	String EDIT_MENU_NAME    = "edit"; //$NON-NLS-1$
	String VIEW_MENU_NAME    = "view"; //$NON-NLS-1$
	String PROJECT_MENU_NAME = "project"; //$NON-NLS-1$
	String TOOLS_MENU_NAME   = "tools"; //$NON-NLS-1$
	String HELP_MENU_NAME    = "help"; //$NON-NLS-1$

	// well-known groups for the FILE menu

	int FILE_OPENSAVE_GROUP=0;
	/**
	 * Group ids only need to be ordered relative to each other within one menu; they are not
	 * globally unique.
	 */
	int FILE_EXIT_GROUP=100;

	// well-known groups for the EDIT menu

	int EDIT_UNDO_GROUP=-500;
	int EDIT_CUTCOPYPASTE_GROUP=-300;
	int EDIT_FINDREPLACE_GROUP=-200;
	/**
	 * Above the 10000 implicit start, so Delete comes after items added without a group.
	 */
	int EDIT_DELETE_GROUP=50000;

	// well-known groups for the VIEW menu

	int VIEW_DOCKING_GROUP=100;

	// well-known groups for the PROJECT menu

	int PROJECT_GWCOMM_GROUP=-500;
	int PROJECT_PROPS_GROUP=500;
}
