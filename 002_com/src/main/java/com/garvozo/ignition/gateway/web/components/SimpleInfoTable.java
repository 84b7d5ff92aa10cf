package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPair;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;

/**
 * <code>SimpleInfoTable</code> renders an information table for a list of <code>StringPairs</code>.
 * Each entry is displayed as a label/value pair.  If translatable resource keys should be used
 * for the label, override the titlesAreResourceKeys() method to return true.
 */
public abstract class SimpleInfoTable extends InfoTable<StringPair> {

	/**
	 * @param id the component id.
	 * @param titleKey the bundle key for the table title.
	 */
	public SimpleInfoTable(String id, String titleKey) {
		super(id, titleKey);
	}

	/**
	 * Gets the data for this table.
	 * @see #createItemView(String, StringPair)
	 * @return a non-null list of items.
	 */
	@Override
	abstract protected List<StringPair> getItems();
	
	/**
	 * Uses a simple label for the item value. Subclasses may override
	 * to provide a more sophisticated component.
	 */
	@Override
	protected Component createItemView(String id, StringPair modelObject) {
		return new Label(id, modelObject.getValue());
	}
	
	@Override
	protected String getItemTitle(StringPair modelObject) {
		// With resource keys enabled, a missing translation is handled leniently instead of
		// failing the table.
		return titlesAreResourceKeys() ? BundleUtil.get().getStringLenient(getLocale(), modelObject.getName()) 
			: modelObject.getName();
	}
	
	protected boolean titlesAreResourceKeys() {
		return false;
	}
	
}
