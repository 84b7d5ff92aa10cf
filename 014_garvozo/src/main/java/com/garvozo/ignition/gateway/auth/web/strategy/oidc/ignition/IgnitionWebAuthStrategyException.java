/*
 * Exception for the Ignition OIDC strategy; its package-private constructor lets only this package
 * create one.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition;

import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyException;

public class IgnitionWebAuthStrategyException extends WebAuthStrategyException
{
    IgnitionWebAuthStrategyException(String message)
    {
        super(message);
    }
}
