/*
 * Wraps a Number-valued model as a String model, formatting and parsing with a NumberFormat in the
 * current Wicket session's locale. getFormat is rebuilt on every call, so a change of session
 * locale takes effect at once. Subclasses override it for integer or fixed-fraction output.
 */
package com.garvozo.ignition.gateway.web.util;

import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.wicket.Session;
import org.apache.wicket.model.IModel;

/**
 * A model wrapper that wraps a Number-valued model,
 * and displays it with a number format relative to the
 * set locale.
 */
public class NumberFormatModel implements IModel<String> {

	public static class IntegerModel extends NumberFormatModel {

		public IntegerModel(IModel<Number> wrapped) {
			super(wrapped);
		}

		@Override
		protected NumberFormat getFormat() {
			return NumberFormat.getIntegerInstance(Session.get().getLocale());
		}
	}

	public static class FloatModel extends NumberFormatModel {
		int fractionDigits;

		public FloatModel(IModel<Number> wrapped, int fractionDigits) {
			super(wrapped);
			this.fractionDigits = fractionDigits;
		}

		@Override
		protected NumberFormat getFormat() {
			NumberFormat fmt = NumberFormat.getNumberInstance(Session.get().getLocale());
			// Setting min and max to the same value fixes the number of decimals. With 2 and an
			// English locale, 3.14159 shows as "3.14" and 3 shows as "3.00".
			fmt.setMinimumFractionDigits(fractionDigits);
			fmt.setMaximumFractionDigits(fractionDigits);
			return fmt;
		}
	}
	
	
	private final IModel<Number> wrapped;
	
	public NumberFormatModel(IModel<Number> numberModel) {
		this.wrapped = numberModel;
	}
	
	public String getObject() {
		Number nbr = wrapped.getObject();
		// A null number gives null text, not an empty string.
		return nbr != null ? getFormat().format(nbr) : null;
	}


	public void setObject(String object) {
		try {
			if (object != null) {
				// Text that cannot be parsed throws a RuntimeException wrapping the
				// ParseException.
				wrapped.setObject(getFormat().parse(object));
			} else {
				wrapped.setObject(null);
			}
		} catch (ParseException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected NumberFormat getFormat() {
		NumberFormat fmt = NumberFormat.getNumberInstance(Session.get().getLocale());
		return fmt;
	}

	public void detach() {
		wrapped.detach();
	}
}
