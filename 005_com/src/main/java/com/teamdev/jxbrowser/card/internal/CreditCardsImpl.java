/*
 * Manages the saved credit cards of one profile by sending each operation over an RPC service
 * connection bound to that profile's id. Every public method first calls checkNotClosed, then
 * invokes the matching stub method with either a built request or just the profile id. Only add
 * inspects the reply, turning a non-empty error text into an exception.
 */
package com.teamdev.jxbrowser.card.internal;

import com.teamdev.jxbrowser.card.CreditCard;
import com.teamdev.jxbrowser.card.CreditCards;
import com.teamdev.jxbrowser.card.internal.rpc.AddCreditCardRequest;
import com.teamdev.jxbrowser.card.internal.rpc.CreditCardsStub;
import com.teamdev.jxbrowser.card.internal.rpc.RemoveCreditCardRequest;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.profile.internal.ProfileImpl;

import java.util.List;

/**
 * The implementation of {@code CreditCards}.
 */
public final class CreditCardsImpl extends CloseableImpl implements CreditCards {

    private final ProfileImpl profile;
    private final ServiceConnectionImpl<CreditCardsStub> rpc;

    public CreditCardsImpl(ProfileImpl profile) {
        this.profile = Preconditions.checkNotNull(profile);
        var connection = profile.engine().connection();
        // The connection comes from the profile's engine, and the service is keyed by the profile
        // id, so calls reach this profile's card store.
        this.rpc = new ServiceConnectionImpl<>(profile.id(), connection, CreditCardsStub::new);
    }

    @Override
    public void add(CreditCard creditCard) {
        checkNotClosed();
        Preconditions.checkNotNull(creditCard);
        var newCreditCard = AddCreditCardRequest.newBuilder()
                .setCreditCard(com.teamdev.jxbrowser.card.internal.rpc.CreditCard.cast(creditCard))
                .setProfileId(profile.id())
                .build();
        // The reply wraps an error text: empty means the card was added, anything else is rethrown
        // as IllegalArgumentException with that text.
        var error = rpc.invoke(rpc.stub()::addCreditCard, newCreditCard).getValue();
        if (!error.isEmpty()) {
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    public List<CreditCard> all() {
        checkNotClosed();
        // Returned records are copied into an immutable list, so callers cannot change it.
        return rpc.invoke(rpc.stub()::getAllCreditCards, profile.id())
                  .getRecordList()
                  .stream()
                  .collect(ImmutableList.toImmutableList());
    }

    @Override
    public void remove(CreditCard creditCard) {
        checkNotClosed();
        // Removal matches by GUID only, so the card must be an instance of the internal message
        // type; any other implementation fails the cast.
        var with = removeRecordRequest(
                ((com.teamdev.jxbrowser.card.internal.rpc.CreditCard) creditCard).getGuid());
        rpc.invoke(rpc.stub()::removeCreditCard, with);
    }

    @Override
    public void clear() {
        checkNotClosed();
        rpc.invoke(rpc.stub()::clear, profile.id());
    }

    private RemoveCreditCardRequest removeRecordRequest(String guid) {
        return RemoveCreditCardRequest.newBuilder()
                                      .setProfileId(profile.id())
                                      .setGuid(guid)
                                      .build();
    }
}
