/*
 * Base panel for configuration screens that builds a shared header: a back link, a title, a help
 * toggle, a feedback area and an optional tip. The header is created in initTitleArea during
 * construction, so subclass hooks such as getHelpResourceKey, getTipLabelKey and isFeedbackEnabled
 * run before any subclass constructor body. Navigation goes through the IConfigPage, which is
 * handed the return panel when back is clicked. renderHead also publishes the menu location to the
 * page as a script variable.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigPanel extends Panel {

    private final static String ID = "config-contents";

    /**
     * Transient, so it is null after deserialization and log() recreates it on demand.
     */
    private transient Logger log;
    private IConfigPage configPage;
    private final String titleKey;
    private String defaultTitle;

    protected ConfigPanel returnPanel;
    protected MultiLineFeedbackPanel feedback;


    /**
     * The placeholder key keeps getTitleModel from returning null for panels built without a title
     * key.
     */
    public ConfigPanel() {
        this("?");
    }

    public ConfigPanel(String titleKey) {
        this(ID, titleKey);
    }

    /**
     * initTitleArea has already run in the chained constructor, so the back link must read
     * configPage and returnPanel lazily, which it does in onClick and isVisible.
     */
    public ConfigPanel(String titleKey, IConfigPage configPage, ConfigPanel returnPanel) {
        this(ID, titleKey);
        this.configPage = configPage;
        this.returnPanel = returnPanel;
    }

    public ConfigPanel(String titleKey, String defaultTitle, IConfigPage configPage, ConfigPanel returnPanel) {
        this(titleKey, configPage, returnPanel);

        this.defaultTitle = defaultTitle;
    }

    public ConfigPanel(String id, String titleKey) {
        super(id);
        this.titleKey = titleKey;
        initTitleArea();
    }

    protected Logger log() {
        if (log == null) {
            log = Logger.getLogger(getClass());
        }
        return log;
    }

    /** If you need to, you can override this to fully realize the panel title. */
    public IModel<String> getTitleModel() {
        // Returns null only when both the key and the default title are null; otherwise a
        // LenientResourceModel is built from both.
        return getTitleKey() == null && defaultTitle == null ? null : new LenientResourceModel(getTitleKey(), defaultTitle);
    }

    /** Override to supply a help resource key; the help link is hidden when this is null. */
    protected String getHelpResourceKey() {
        return null;
    }


    /** The id of the help topic for this panel, or null. */
    protected String getHelpTopicId() {
        return null;
    }

    /** If you need to, you can override this to fully realize the panel title. */
    protected String getTitleKey() {
        return titleKey;
    }

    protected String getTipLabelKey() {
        return null;
    }

    protected IModel getTipLabelModel() {
        String key = getTipLabelKey();
        if (key != null) {
            return new LenientResourceModel(key);
        }
        return null;
    }

    protected boolean isEscapeHtmlInTipLabel() {
        return true;
    }

    protected void initTitleArea() {
        Link backLink = new Link("back-link") {
            public void onClick() {
                configPage.setConfigPanel(returnPanel);
            }

            // Evaluated at render time, so a returnPanel set after construction still makes the
            // link appear.
            public boolean isVisible() {
                return returnPanel != null;
            }
        };

        backLink.add(new Label("back-link-label", "< back"));
        add(backLink);

        // The model gets the method name instead of the result of getTitleModel; calling it here
        // would run overrides before subclass fields are set.
        add(new Label("main-title", new LateChainingModel(this, "getTitleModel")) {
            @Override
            public boolean isVisible() {
                return ConfigPanel.this.isTitleVisible();
            }
        });

        // The help toggle link is only shown when there is a help resource key.
        HelpBubble helpBubble = new HelpBubble("help-bubble", getHelpResourceKey(), getHelpTopicId());
        add(helpBubble);
        add(helpBubble.newToggleLink("show-help").setVisible(getHelpResourceKey() != null));

        // When disabled, a hidden label with the same id keeps the markup matched, and feedback
        // stays null.
        if (isFeedbackEnabled()) {
            feedback = new MultiLineFeedbackPanel("main-feedback");
            feedback.setOutputMarkupId(true);
            add(feedback);
        } else {
            add(new Label("main-feedback", Model.of("")).setVisible(false));
        }


        IModel tipModel = getTipLabelModel();
        // A hidden empty label keeps the main-tip id present when there is no tip key.
        if (tipModel == null) {
            add(new Label("main-tip", "").setVisible(false));
        } else {
            add(new Label("main-tip", tipModel).setEscapeModelStrings(isEscapeHtmlInTipLabel()));
        }
    }

    protected boolean isTitleVisible() {
        return true;
    }

    /**
     * Hook subclasses out of the regular panel header kinda stuff.  Disables the multi-line feedback panel.
     *
     * @return true by default
     */
    protected boolean isFeedbackEnabled() {
        return true;
    }

    /** @deprecated Use getMenuLocation()
     */
    public String[] getMenuPath() {
        throw new RuntimeException("deprecated getMenuPath");
    }

    public Pair<String, String> getMenuLocation() {
        return ImmutablePair.of("", "");
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);
        // For the default location this yields __menu_selection set to an object whose category
        // and item are both empty strings.
        JSONObject locationObject = new JSONObject();
        try {
            locationObject.put("category", getMenuLocation().getLeft());
            locationObject.put("item", getMenuLocation().getRight());
        } catch(JSONException e) { /* Ignored; the menu selection is then left incomplete */ }
        String script = String.format("__menu_selection=%s", locationObject);
        // The fixed id pageLocation lets Wicket render this script once per page even if several
        // panels contribute it.
        response.render(JavaScriptHeaderItem.forScript(script, "pageLocation"));
    }

}
