/*
 * Failed-write exception whose message is the localized "Errors.WriteFailed" key, with the failing
 * Quality as its argument.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.LocalizedException;
import com.garvozo.ignition.common.model.values.Quality;

public class WriteFailureException extends LocalizedException {
    
    public WriteFailureException(Quality result) {
        super("Errors.WriteFailed", result);
    }
    
}
