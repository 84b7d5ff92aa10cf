/*
 * Shows a modal dialog around an ImageBrowser and returns the image path the user picks.
 * choosePath positions the browser and then blocks in setVisible until the dialog closes. A
 * "selectedPath" property change from the browser clears the canceled flag and closes the dialog,
 * so the chosen path is returned. Any other close leaves canceled set and yields null.
 */
package com.garvozo.ignition.designer.gui.tools;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

/**
 * Dialog used to select an image from the designer repository.
 */
public class ImageChooser extends JDialog implements PropertyChangeListener{
	ImageBrowser browser;
	boolean canceled;
	
	public ImageChooser(Frame owner) {
		super(owner, "Image Browser", true);
		init();
	}
	public ImageChooser(Dialog owner) {
		super(owner, "Image Browser", true);
		init();
	}
	
	protected void init(){
		setSize(500, 420);
		
		Window owner = getOwner();
		setLocationRelativeTo(owner);
		
		browser = new ImageBrowser(this,null);
		browser.addPropertyChangeListener(this);
		setContentPane(browser);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	public String choosePath(String start){
		// Assume a cancel until the browser reports a selection, so closing the window returns
		// null.
		canceled = true;
		if(start == null || start.equals("")){
			browser.setFolder(null);
		}else{
			browser.setFolder(ImageBrowser.getFolderFromPath(start));
			browser.setSelected(ImageBrowser.getNameFromPath(start));
		}
		setVisible(true);
		return canceled ? null : browser.getSelectedPath();
	}
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() != browser) return;
		if (evt.getPropertyName().equals("selectedPath")) {
			canceled = false;
			setVisible(false);
			dispose();
		}
	}

	public ImageBrowser getImageBrowser() {
		return browser;
	}
}
