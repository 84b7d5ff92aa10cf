package com.garvozo.catapult.responses;

import java.io.Serializable;

/**
 * <p>
 * This interface will be a marker interface used for implementation of the responses that will be sent from the gateway 
 * as responses.
 * </p>
 */
public interface GcuResponse extends Serializable {
	//this interface is a marker interface for implementation and needs no methods.
}
