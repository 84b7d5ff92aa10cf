// Stand-in for the engine's protocol stub of a profile's saved credit cards: its calls go through
// the connection to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.card.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.deps.com.google.protobuf.StringValue;
import com.teamdev.jxbrowser.internal.rpc.ProfileId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class CreditCardsStub {

    private static final String SERVICE = "CreditCards";

    private final Connection connection;

    public CreditCardsStub(Connection connection) {
        this.connection = connection;
    }

    public StringValue addCreditCard(AddCreditCardRequest request) {
        return connection.call(SERVICE, "addCreditCard", request);
    }

    public CreditCardList getAllCreditCards(ProfileId request) {
        return connection.call(SERVICE, "getAllCreditCards", request);
    }

    public Empty removeCreditCard(RemoveCreditCardRequest request) {
        return connection.call(SERVICE, "removeCreditCard", request);
    }

    public Empty clear(ProfileId request) {
        return connection.call(SERVICE, "clear", request);
    }
}
