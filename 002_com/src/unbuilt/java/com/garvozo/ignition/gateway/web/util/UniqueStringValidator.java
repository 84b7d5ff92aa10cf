/*
 * Checks that a non-blank string is unique, using the subclass's isUnique. Blank values and
 * disabled validators are skipped. In EDIT mode, a value equal to the original, ignoring case, is
 * also skipped.
 */
package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

public abstract class UniqueStringValidator implements IValidator<String> {
	private RecordEditMode mode;
	private String original;
	
	public UniqueStringValidator(RecordEditMode mode, String original) {
		this.mode = mode;
		this.original = original;
	}
	
	public void validate(IValidatable<String> validatable) {
		if (!isEnabled()) return;
		
		String attempt = validatable.getValue();
		if (StringUtils.isBlank(attempt)) return;
		
		if (mode == RecordEditMode.EDIT) {
			// Editing a record named "Pump1" and entering "PUMP1" skips the lookup, so the record
			// does not clash with itself.
			if (StringUtils.equalsIgnoreCase(attempt, original)) return;
		}
		
		// The Wicket Application must be a GatewayContext, or this cast fails.
		if (!isUnique(((GatewayContext) Application.get()), attempt)) {
			validatable.error(new ValidationError().addKey("TextFieldEditor.Unique"));
		}
	}
	
	protected abstract boolean isUnique(GatewayContext context, String value);
	protected boolean isEnabled() {
		return true; // default on
	}
	
}
