/*
 * Shows a model's text cut down to maxWidth characters, and puts the full text in the title
 * attribute only when it was cut.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * A label that truncates text longer than max width with a "..." ellipsis; the full text is
 * shown as the tag's title.
 */
public class TruncatingLabel  extends Label{

    int maxWidth = 55;

    public TruncatingLabel(String id, IModel<?> model) {
        super(id, model);
    }

    public TruncatingLabel(String id, String label){
        super(id, label);
    }

    public TruncatingLabel(final String id){
        super(id);
    }

    /**
     * Returns this so calls can be chained; StringUtils.abbreviate throws an
     * IllegalArgumentException for widths below 4.
     */
    public TruncatingLabel setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    @Override
    public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {

        String value = getDefaultModelObjectAsString();
        // With the default of 55, a 60-character value becomes its first 52 characters plus "...",
        // 55 characters in all; a value of 55 or fewer characters is left as is.
        value = StringUtils.abbreviate(value, maxWidth);

        replaceComponentTagBody(markupStream, openTag, value);
    }

    @Override
    protected void onComponentTag(final ComponentTag tag){
        super.onComponentTag(tag);
        String value = getDefaultModelObjectAsString();
        if(value.length() > maxWidth) {
            tag.put("title", value);
        }
    }


}
