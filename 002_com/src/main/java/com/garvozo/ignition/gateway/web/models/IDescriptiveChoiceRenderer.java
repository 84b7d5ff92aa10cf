package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.markup.html.form.IChoiceRenderer;

/**
 * Choice renderer interface adding a more human-friendly description field so that users can at a glance
 * understand what they're selecting.
 */
public interface IDescriptiveChoiceRenderer<T> extends IChoiceRenderer<T> {
	/**
	 * Gives the extra descriptive text shown next to a choice's display value.
	 */
	public Object getDescriptionValue(T object);
}
