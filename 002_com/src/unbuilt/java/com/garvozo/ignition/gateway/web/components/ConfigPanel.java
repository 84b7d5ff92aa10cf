package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Config panels are pages in the configuration system - pages where the
 * nav menu and window frame is already present.
 */
public abstract class ConfigPanel extends Panel {

    String titleKey;
    protected MultiLineFeedbackPanel feedback;

    public ConfigPanel() {
        // "?" is the title key used when none is given.
        this("?");
    }

    public ConfigPanel(String titleKey) {
        this("config-contents", titleKey);
    }

    public ConfigPanel(String componentId, String titleKey) {
        super(componentId);
        this.titleKey = titleKey;
        initTitleArea();
    }

    /**
     * Transient so the logger is not serialized with the page; log() recreates it lazily after
     * deserialization.
     */
    private transient Logger _log;

    protected Logger log() {
        if (_log == null)
            _log = Logger.getLogger(getClass());
        return _log;
    }

    /**
     * Panels can override this property if they need a model
     * that they can use a constant resource key for. Otherwise just
     * override getTitleKey.
     */
    public IModel<String> getTitleModel() {
        // A null key gives a null title model rather than a model for a missing key.
        return (getTitleKey() == null) ? null : new LenientResourceModel(getTitleKey());
    }

    /**
     * If your panel is using a simple key to represent the title,
     * override getTitleKey. Otherwise, override getTitleModel.
     */
    protected String getTitleKey() {
        return titleKey;
    }

    protected boolean isTitleVisible() {
        return true;
    }
    
    protected boolean isFeedbackEnabled() {
        return true;
    }

    /**
     * Panels can specify a help file/topic id  to use for context-sensitive help.
     * By default, the help link is not shown.
     */
    protected String getHelpResourceKey() {
        return null;
    }

    protected String getHelpTopicId() {
        return null;
    }

    protected String getTipLabelKey() {
        return null;
    }

    /**
     * If your tip label is a simple key, implement getTipLabelKey. Otherwise,
     * override getTipLabelModel. The default is no model when the key is null.
     */
    protected IModel getTipLabelModel() {
        String key = getTipLabelKey();
        if (key != null)
            return new LenientResourceModel(key);
        return null;
    }

    /**
     * By default, escape HTML in the tip label. Override this method
     * to return false to let you put any HTML you like in the label.
     */
    protected boolean isEscapeHTMLInTipLabel() {
        return true;
    }

    protected void initTitleArea() {
        // The title is looked up by method name when rendered, so a subclass override of
        // getTitleModel that depends on fields set after this super constructor still takes
        // effect.
        add(new Label("main-title", new LateChainingModel(this, "getTitleModel")) {
            @Override
            public boolean isVisible() {
                return isTitleVisible();
            }
        });

        // initTitleArea runs from the constructor, so overrides of these getters run before
        // subclass fields are assigned and must not rely on them.
        HelpBubble helpBubble = new HelpBubble("help-bubble", getHelpResourceKey(), getHelpTopicId());
        add(helpBubble);
        add(helpBubble.newToggleLink("show-help").setVisible(getHelpResourceKey() != null));

        if (isFeedbackEnabled()) {
            feedback = new MultiLineFeedbackPanel("main-feedback");
            feedback.setOutputMarkupId(true);
            add(feedback);
        } else {
            // When feedback is disabled a hidden placeholder keeps the "main-feedback" markup id
            // filled, and the feedback field stays null.
            add(new Label("main-feedback", Model.of("")).setVisible(false));
        }

        IModel tipModel = getTipLabelModel();
        if (tipModel == null) {
            // A hidden empty label keeps "main-tip" present in the markup when there is no tip.
            add(new Label("main-tip", "").setVisible(false));
        } else {
            add(new Label("main-tip", tipModel).setEscapeModelStrings(isEscapeHTMLInTipLabel()));
        }
    }

    /**
     * This should return the path within this page for this panel.
     */
    public abstract String[] getMenuPath();
}
