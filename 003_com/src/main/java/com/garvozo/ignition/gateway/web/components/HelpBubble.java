/*
 * Renders a collapsible help box whose text comes from a resource bundle key. Its visibility
 * follows helpVisible, which the hide link inside the box and the external link from newToggleLink
 * both change through Ajax.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.LoadableDetachableModel;

public class HelpBubble extends WebMarkupContainer {

	boolean helpVisible = false;

	public HelpBubble(String id, final String contentsKey, final String topicId) {
		super(id);
		setOutputMarkupId(true);
		// The placeholder tag keeps an element in the page while the box is hidden, so an Ajax
		// repaint can show it again.
		setOutputMarkupPlaceholderTag(true);

		AjaxFallbackLink hideHelpLink = new AjaxFallbackLink("hide-help") {
			public void onClick(AjaxRequestTarget target) {
				setHelpVisible(false, target);
			}
		};
		hideHelpLink.add(new AttributeModifier("title", new LenientResourceModel("phrase.HideHelp")));
		add(hideHelpLink);

		add(new MultiLineLabel("contents", new LoadableDetachableModel<String>() {
			@Override
			protected String load() {
				String content = BundleUtil.get().getStringLenient(getLocale(), contentsKey);
				// With topic id "tags", the ${HELP} marker becomes
				// main/system/help/index.html?tags.htm; without a topic id the text is left as is.
				// Escaping is off, so the bundle text is written as markup.
				if (topicId != null) {
					String url = "main/system/help/index.html?" + topicId + ".htm";
					content = content.replace("${HELP}", url);
				}
				return content;
			}
		}).setEscapeModelStrings(false));
	}

	public Link newToggleLink(String id) {
		AjaxFallbackLink showHelpLink = new AjaxFallbackLink("show-help") {
			public void onClick(AjaxRequestTarget target) {
				setHelpVisible(!helpVisible, target);
			}
		};
		showHelpLink.add(new AttributeModifier("title", new LenientResourceModel("phrase.ShowHelp")));

		return showHelpLink;
	}

	public boolean isHelpVisible() {
		return helpVisible;
	}

	public void setHelpVisible(boolean helpVisible, AjaxRequestTarget target) {
		this.helpVisible = helpVisible;
		// target is null on the non-Ajax fallback path, where the full page render picks up the
		// new state.
		if (target != null) {
			target.add(this);
		}
	}

	public boolean isVisible() {
		return isHelpVisible();
	}
}
