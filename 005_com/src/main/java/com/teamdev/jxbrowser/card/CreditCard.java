package com.teamdev.jxbrowser.card;

import static com.teamdev.jxbrowser.card.internal.rpc.CreditCard.cast;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;

import java.time.Month;
import java.time.YearMonth;

/**
 * Represents a customer's credit card and its data.
 *
 * @see CreditCards
 */
public interface CreditCard {

    /**
     * Creates a new builder of a new {@link CreditCard}.
     *
     * @param number The credit card number.
     * @param expirationDate The credit card expiration date
     */
    static Builder newBuilder(String number, YearMonth expirationDate) {
        checkNotNull(number);
        // An empty number passes this check, since allMatch is true for no characters; spaces or
        // dashes are rejected.
        checkArgument(
                number.chars().allMatch(Character::isDigit),
                "The card number should consist solely of digits.");
        // A null expirationDate fails here with a NullPointerException, as it is not checked
        // explicitly.
        var expMonth = expirationDate.getMonthValue();
        var expYear = expirationDate.getYear();
        return new Builder(number, expMonth, expYear);
    }

    /**
     * Obtains the cardholder's name.
     */
    default String cardholder() {
        // Every accessor casts to the internal message type, so only instances from this library's
        // builder or RPC can be passed in.
        return cast(this).getCardholder();
    }

    /**
     * Obtains the credit card number.
     */
    default String number() {
        return cast(this).getNumber();
    }

    /**
     * Obtains the credit card's expiration month.
     */
    default Month expirationMonth() {
        // Month.of throws if the stored month is outside 1 to 12, for example a stored 0.
        return Month.of(cast(this).getExpirationMonth());
    }

    /**
     * Obtains the credit card's expiration year.
     */
    default int expirationYear() {
        return cast(this).getExpirationYear();
    }

    /**
     * Obtains the credit card's network.
     */
    default CreditCardNetwork network() {
        // toPublic throws for the unspecified or an unrecognized network.
        return cast(this).getNetwork().toPublic();
    }

    /**
     * The builder of a new {@link CreditCard}.
     */
    final class Builder {

        private final com.teamdev.jxbrowser.card.internal.rpc.CreditCard.Builder builder;

        private Builder(String number, int expMonth, int expYear) {
            builder =
                    com.teamdev.jxbrowser.card.internal.rpc.CreditCard.newBuilder()
                            .setNumber(checkNotNull(number))
                            .setExpirationMonth(expMonth)
                            .setExpirationYear(expYear);
        }

        /**
         * Specifies the cardholder's name of the credit card.
         */
        public Builder cardholder(String cardholder) {
            builder.setCardholder(checkNotNull(cardholder));
            return this;
        }

        /**
         * Constructs the new credit card.
         */
        public CreditCard build() {
            // Each call builds from the same underlying builder, so later cardholder calls also
            // affect cards built afterwards.
            return builder.build();
        }
    }
}
