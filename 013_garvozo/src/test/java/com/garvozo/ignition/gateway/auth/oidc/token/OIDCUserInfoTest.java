/*
 * Checks that OIDCUserInfo.GsonAdapter reads a claim sent as JSON null, here email, as an empty
 * Optional instead of a present value.
 */
package com.garvozo.ignition.gateway.auth.oidc.token;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OIDCUserInfoTest {

    @Test
    void claimsSentAsNullReadAsAbsent() {
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(OIDCUserInfo.class, new OIDCUserInfo.GsonAdapter())
            .create();
        OIDCUserInfo userInfo = gson.fromJson("{\"sub\":\"u1\",\"email\":null}", OIDCUserInfo.class);
        assertEquals(Optional.empty(), userInfo.getEmail());
    }
}
