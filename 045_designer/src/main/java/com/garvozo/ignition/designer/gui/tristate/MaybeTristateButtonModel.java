package com.garvozo.ignition.designer.gui.tristate;

import com.jidesoft.swing.TristateButtonModel;

/**
 * A TristateButtonModel that can also work as a plain two-state model. Mixed state is enabled by default.
 */
public class MaybeTristateButtonModel extends TristateButtonModel {
	
	protected boolean mixedModeEnabled = true;
	
	// States: 0 = off, 1 = on, 2 = mixed
	protected int getNextState(int state) {
		switch (state) {
			case 0:
				return 1;
			case 1:
				// With mixed mode off, a click on an "on" box goes back to off, so the cycle is 0,
				// 1, 0.
				return isMixedModeEnabled() ? 2 : 0;
		}
		
		// Mixed (2) and any unknown value both advance to off.
		return 0;
	}

	public boolean isMixedModeEnabled() {
		return mixedModeEnabled;
	}

	public void setMixedModeEnabled(boolean mixedModeEnabled) {
		this.mixedModeEnabled = mixedModeEnabled;
	}
}
