package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * A modal window with some standard Gateway sizes specified. Content panel is
 * abstract, and must be provided in implementations.
 */
public abstract class GatewayModalWindow extends ModalWindow {
	private static final int DEFAULT_WIDTH = 1000;
	private static final int DEFAULT_HEIGHT = 550;

	public GatewayModalWindow(String id, String title) {
		// Default size is 1000 by 550.
		this(id, title, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public GatewayModalWindow(String id, String title, int initialWidth, int initialHeight) {
		super(id);
		setInitialWidth(initialWidth);
		setInitialHeight(initialHeight);
		setTitle(title);
		// getContentPanel is called from the constructor, before subclass fields are initialized,
		// so implementations must not rely on their own instance fields.
		setContent(getContentPanel());
	}

	public abstract Panel getContentPanel();
}
