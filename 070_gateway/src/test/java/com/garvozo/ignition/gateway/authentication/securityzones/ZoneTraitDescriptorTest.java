package com.garvozo.ignition.gateway.authentication.securityzones;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ZoneTraitDescriptorTest {

    @Test
    void rangeWithFewerOctetsThanInputDoesNotMatch() {
        // "10.0-5" has two octets and the address has four, so it does not match, even though 10
        // and 3 fall in range.
        assertFalse(CommonIdentityTraits.IP_ADDR.getMatchPredicate("10.0-5").apply("10.3.4.5"));
    }
}
