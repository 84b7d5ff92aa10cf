package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.markup.html.list.ListItem;

/**
 *  This class adds an 'even' or 'odd' css class to the current tag, depending
 *  on the index of the component. This is useful for creating striped tables.
 */
public class EvenOddCssAttributeAppender extends CSSAttributeAppender
{
    int index;

    public EvenOddCssAttributeAppender(ListItem item)
    {
        super(null);
        index = item.getIndex();
    }

    public EvenOddCssAttributeAppender(int index)
    {
        super(null);
        this.index = index;
    }

    @Override
    public String getCssClass()
    {
        // Index 0 gives "even", so the first row is even; a negative index has remainder -1 and
        // gives "odd".
        return (index % 2) == 0 ? "even" : "odd";
    }
}
