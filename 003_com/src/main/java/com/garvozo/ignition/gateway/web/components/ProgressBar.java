/*
 * Panel drawing a horizontal bar of fixed pixel size with one inner element per section from a
 * list model. Widths come from read-only models evaluated at render time, so setWidth and
 * setHeight after construction take effect on the next render. Each section also gets a CSS class
 * from its style name.
 */
package com.garvozo.ignition.gateway.web.components;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.io.IClusterable;

public class ProgressBar extends Panel {
    /**
     * Lower-cased to good or warn and used as the section's class attribute.
     */
    public enum SectionStyle {
        GOOD,
        WARN
    }

    public interface IProgressBarSection extends IClusterable {
        /**
         * Fraction of the bar width, not a 0 to 100 value: it is multiplied directly by the width
         * in pixels.
         */
        float getPercentage();
        SectionStyle getStyle();
    }

    public static class ProgressBarSection implements IProgressBarSection {
        float percentage;
        SectionStyle style;

        public ProgressBarSection(float percentage, SectionStyle style) {
            this.percentage = percentage;
            this.style = style;
        }

        public float getPercentage() {
            return percentage;
        }

        public SectionStyle getStyle() {
            return style;
        }
    }

    int width, height;

    public ProgressBar(String id, IModel<? extends List<? extends IProgressBarSection>> model) {
        // Default size is 240 by 12 pixels.
        this(id, 240, 12, model);
    }

    public ProgressBar(String id, int w, int h, IModel<? extends List<? extends IProgressBarSection>> model) {
        super(id);

        width = w;
        height = h;

        WebMarkupContainer main = new WebMarkupContainer("pbar_main");
        main.add(new AttributeModifier("style", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                return String.format("width:%dpx;height:%dpx;", width, height);
            }
        }));

        add(main);

        // The raw cast lets the wildcard list model fit the ListView's
        // IModel<List<IProgressBarSection>> parameter.
        main.add(new ListView<IProgressBarSection>("section", (IModel) model) {
            @Override
            protected void populateItem(final ListItem<IProgressBarSection> item) {
                final IProgressBarSection section = item.getModelObject();
                item.add(new AttributeModifier("style", new AbstractReadOnlyModel<String>() {
                    @Override
                    public String getObject() {
                        // Example: width 240 and percentage 0.25 give Math.round(60.0) = 60, so
                        // width:60px;height:12px; with the default height.
                        return String.format("width:%dpx;height:%dpx;", Math.round(width * section.getPercentage()), height);
                    }
                }));
                // A section with a null style throws NullPointerException here.
                item.add(new AttributeModifier("class", section.getStyle().toString().toLowerCase()));
            }
        });
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
