package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

/**
 * A Wicket validator that checks if a string is unique, assuming some constraints.
 * Detects if the edit mode is actually an "edit" and will allow you to pass, even if the string is
 * not unique, as long as it is the same as the original string.
 */
public abstract class UniqueStringValidator implements IValidator<String>
{
	private RecordEditMode mode;
	private String original;

	/**
	 * Creates a unique string validator.
	 * @param mode the record mode, to determine if we are editing or not
	 * @param original the original value
	 */
	public UniqueStringValidator(RecordEditMode mode, String original)
	{
		this.mode = mode;
		this.original = original;
	}

	@Override
	public void validate(IValidatable<String> validatable)
	{
		// When disabled, nothing is checked at all, not even uniqueness.
		if (!isEnabled())
			return;

		String attempt = validatable.getValue();

		// Don't check for blank values, that's a separate thing
		if (StringUtils.isBlank(attempt))
			return;

		// If we are editing, allow the same value as the original. This is OK because we know we aren't creating a dupe.
		if (mode == RecordEditMode.EDIT && StringUtils.equalsIgnoreCase(attempt, original))
			return;

		// Assumes the running Wicket application is an IgnitionWebApp; any other application type
		// makes this cast fail.
		GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
		if (!isUnique(context, attempt))
		{
			// Reports only a key; the text comes from the resource lookup for
			// "TextFieldEditor.Unique".
			validatable.error(new ValidationError().addKey("TextFieldEditor.Unique"));
		}
	}

	/**
	 * Implement in your subclass to do the work of determining uniqueness.
	 * @param context the gateway context
	 * @param value the value to check for uniqueness
	 * @return true if the value is unique
	 */
	protected abstract boolean isUnique(GatewayContext context, String value);

	/**
	 * Subclasses can decide whether or not to enable this check.
	 * @return true if the check should be performed
	 */
	protected boolean isEnabled()
	{
		return true;
	}
}
