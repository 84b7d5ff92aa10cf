// Stand-in for the engine's store of a profile's saved credit cards.
package com.teamdev.jxbrowser.card;

import java.util.List;

public interface CreditCards {

    void add(CreditCard creditCard);

    List<CreditCard> all();

    void remove(CreditCard creditCard);

    void clear();
}
