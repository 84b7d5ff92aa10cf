/*
 * Declares an empty dialog subclass with no added fields or behavior.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import javax.swing.JDialog;

public class ColorPickerDialog extends JDialog {


}
