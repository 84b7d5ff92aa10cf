package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;

/**
 *  This class adds a css class attribute appender for items in a ListItem. If an item is first, 'first'
 *  is added to the css class. If the item is last, 'last' is added to the css class. If an item is neither
 *  first nor last, 'center' is added. If it is first and last, 'only' is added.
 */
public class FirstLastCssAttributeAppender extends CSSAttributeAppender
{
    ListItem item;

    public FirstLastCssAttributeAppender(ListItem item)
    {
        super(null);
        this.item = item;
    }

    @Override
    public String getCssClass()
    {
        int index = item.getIndex();
        // Assumes the item's parent is a ListView; the size is read on each render, so it follows
        // changes to the list.
        int total = ((ListView)item.getParent()).getList().size();

        // A single item gets "only" rather than both "first" and "last".
        if (total == 1)
        {
            return "only";
        }
        else
        {
            return (index == 0 ? "first" : (index == (total-1) ? "last" : "center"));
        }
    }
}
