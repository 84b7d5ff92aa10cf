/*
 * Entry point that passes its arguments unchanged to IgnitionGateway.main.
 */
package com.garvozo.catapult;

import com.garvozo.ignition.gateway.IgnitionGateway;

public class Catapult {
    public static void main(String[] args) throws Exception {
        IgnitionGateway.main(args);
    }
}
