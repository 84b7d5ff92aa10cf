package com.garvozo.ignition.gateway.web.models;

import fenmevik.dataset.SFieldMeta;

/**
 * An interface which grants a component the ability to link itself to a FenmeVik field.
 */
public interface IRecordFieldComponent {
	
	/**
	 * @return the field that this component is linked to.
	 */
	public SFieldMeta getFieldMeta();

}
