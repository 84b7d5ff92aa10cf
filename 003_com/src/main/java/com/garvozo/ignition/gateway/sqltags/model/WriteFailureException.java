/*
 * Signals a failed write and passes the quality code as the argument of the Errors.WriteFailed
 * message.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.LocalizedException;
import com.garvozo.ignition.common.model.values.QualityCode;

public class WriteFailureException extends LocalizedException
{
    public WriteFailureException(QualityCode result)
    {
        super("Errors.WriteFailed", result);
    }
}
