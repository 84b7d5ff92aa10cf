/*
 * A six-column text field that shows and edits the selected color as a hex string, converting
 * through a shared formatter. The model's changes set the field's value, and committed field
 * values set the model's color. A lockout flag blocks the echo that each direction would otherwise
 * trigger in the other.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HexPickerField extends JFormattedTextField {

	ColorSelectionModel colorModel;
	/**
	 * Set while either listener is pushing a value, so the other listener ignores the change that
	 * results.
	 */
	boolean lockout = false;

	public HexPickerField(ColorSelectionModel colorSelectionModel) {
		super( new HexFormatterFactory(), colorSelectionModel.getSelectedColor() );
		this.setColumns(6);

		colorModel = colorSelectionModel;
		SelectAllOnFocusListener.install(this);

		colorModel.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!lockout) {
					lockout = true;
					setValue( colorModel.getSelectedColor() );
					lockout = false;
				}
			}
		});

		this.addPropertyChangeListener( "value", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (!lockout) {
					lockout = true;
					colorModel.setSelectedColor( (Color)evt.getNewValue() );
					lockout = false;
				}
			}
		});
	}

	private static class HexFormatter extends AbstractFormatter {

		/**
		 * A ClassCastException from the conversion becomes a ParseException, which
		 * JFormattedTextField treats as invalid input.
		 */
		public Object stringToValue(String text) throws ParseException {
			try {
				return TypeUtilities.getColorFromString(text);
			}
			catch (ClassCastException ex) {
				throw new ParseException(text, 0);
			}
		}

		public String valueToString(Object value) throws ParseException {
			Color c = (Color)value;
			return TypeUtilities.colorToHex( c );
		}
	}

	private static class HexFormatterFactory extends AbstractFormatterFactory {
		/**
		 * One formatter instance is returned for whatever field asks.
		 */
		HexFormatter formatter = new HexFormatter();

		public AbstractFormatter getFormatter(JFormattedTextField tf) {
			return formatter;
		}
	}
}
