package com.garvozo.ignition.common.user;

import java.io.Serializable;

/**
 * Base type for all authentication challenges that originate from the client.
 *
 * @see SimpleAuthChallenge
 * @see BadgeAuthChallenge
 * @see ADSSOAuthChallenge
 */
public interface AuthChallenge extends Serializable {

    /**
     * The effective username, proof of identity, or some other unique identifier for the subject of this challenge.
     */
    String getActor();
}
