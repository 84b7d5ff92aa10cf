// Stand-in for the public enum CreditCardNetwork of the JxBrowser engine; its constants are those the
// engine's protocol enum (CreditCardNetwork.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.card;

public enum CreditCardNetwork {
    UNKNOWN,
    AMERICAN_EXPRESS,
    DINERS,
    DISCOVER,
    ELO,
    GENERIC,
    JCB,
    MASTER_CARD,
    MIR,
    TROY,
    UNION_PAY,
    VISA
}
