/*
 * A text field and a browse button for editing an image path, reporting changes as a "path"
 * property change on the panel. Typing fires through the document listener with a null old value,
 * while setPath and the browse button fire with the previous text as well. One chooser dialog is
 * built on the first browse and shared by all instances.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class ImageChooserField extends JPanel {

	private JTextField imagePath = new JTextField(10);

	/**
	 * Static, so the dialog is created once, owned by the frame of whichever field first opened
	 * it, and reused by every field after that.
	 */
	private static ImageChooser chooser;

	public ImageChooserField() {
		this("");
	}

	public ImageChooserField(String path) {
		super(new MigLayout("ins 0"));

		JComponent browseButton = new IconButton(VectorIcons.get("image-browser"), "fpmi.ImageChooserButton.Tooltip", this::chooseImage);

		add(imagePath, "pushx, growx");
		add(browseButton);

		// Runs before the document listener is attached, so the initial text is announced only by
		// setPath's own event.
		setPath(path);

		imagePath.getDocument().addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				firePropertyChange("path", null, imagePath.getText());
			}

			public void insertUpdate(DocumentEvent e) {
				firePropertyChange("path", null, imagePath.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				firePropertyChange("path", null, imagePath.getText());
			}
		});
	}

	public String getPath() {
		return imagePath.getText();
	}

	public void setPath(String path) {
		String oldPath = getPath();
		imagePath.setText(path);
		firePropertyChange("path", oldPath, path);
	}

	@Override
	public void setToolTipText(String text) {
		imagePath.setToolTipText(text);
	}

	private void chooseImage() {
		if(chooser == null) {
			chooser = new ImageChooser((Frame) SwingUtilities.getAncestorOfClass(Frame.class, ImageChooserField.this));
		}
		String newPath = chooser.choosePath(imagePath.getText());
		// A null result, such as a cancelled dialog, leaves the field as it was.
		if (newPath != null) {
			setPath(newPath);
		}
	}
}
