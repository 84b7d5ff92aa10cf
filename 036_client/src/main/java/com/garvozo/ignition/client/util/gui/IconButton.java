/*
 * Shows an icon in a label that acts as a button: a mouse press runs an optional handler and then
 * the overridable onPress hook, and the foreground switches between the normal, hover and disabled
 * colours. Every constructor ends in init, which stores the handler, sets the starting colour and
 * adds one mouse listener. The Action constructor also follows the action's enabled state through
 * a property listener. The trappedEnabled flag is the shared state: setEnabled writes it, and the
 * mouse listener and colour setters read it.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * An icon button; you provide an Icon, and it changes color when hovered and when disabled.
 */
@SuppressWarnings("serial")
public class IconButton extends JLabel {

	private Color color = IgnitionLookAndFeel.Colors.IconDefault;
	private Color hoverColor = IgnitionLookAndFeel.Colors.Hover;
	private Color disabledColor = IgnitionLookAndFeel.Colors.Base700;

	/**
	 * Holds the enabled state used for presses and hover; setEnabled here changes only this flag
	 * and the colour, never the label's own enabled property.
	 */
	private boolean trappedEnabled = true;

	/**
	 * Runs on each press while enabled; null runs nothing.
	 */
	private Consumer<MouseEvent> pressHandler;

	public IconButton(Icon icon, String tooltip) {
		this(icon, tooltip, (Consumer<MouseEvent>) null);
	}

	public IconButton(Icon icon, String tooltip, Runnable onPress) {
		this(icon, tooltip, e -> onPress.run());
	}

	public IconButton(Icon icon, String tooltip, Consumer<MouseEvent> onPress) {
		super(icon);
		if (tooltip != null) {
			// The tooltip is treated as a key and passed through BundleUtil.i18n with no
			// arguments; a null tooltip leaves the label without one.
			setToolTipText(BundleUtil.i18n(tooltip, new Object[0]));
		}
		init(onPress);
	}

	public IconButton(Action action) {
		super((Icon) action.getValue(Action.SMALL_ICON));
		// Prefers the action's short description for the tooltip and falls back to its name;
		// neither is passed through BundleUtil here.
		String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
		if (tooltip != null) {
			setToolTipText(tooltip);
		} else {
			setToolTipText((String) action.getValue(Action.NAME));
		}
		// A press becomes an ActionEvent whose source is this button and whose command is an empty
		// string.
		init(e -> action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "")));
		setEnabled(action.isEnabled());
		// Keeps the button in step with later enable or disable calls on the action.
		action.addPropertyChangeListener(evt -> {
			if ("enabled".equals(evt.getPropertyName())) {
				setEnabled((Boolean) evt.getNewValue());
			}
		});
	}

	private void init(Consumer<MouseEvent> onPress) {
		pressHandler = onPress;
		Icon icon = getIcon();
		if (icon instanceof VectorIcon) {
			((VectorIcon) icon).setColor(null);
		}
		setForeground(color);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Presses fire on mouse down, not on release or click, and the stored handler runs
				// before the subclass hook.
				if (trappedEnabled) {
					if (pressHandler != null) {
						pressHandler.accept(e);
					}
					IconButton.this.onPress(e);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				if (trappedEnabled) {
					setForeground(hoverColor);
					repaint();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (trappedEnabled) {
					setForeground(color);
					repaint();
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		trappedEnabled = enabled;
		setForeground(enabled ? color : disabledColor);
		repaint();
	}
	protected void onPress(MouseEvent e) {}

	/**
	 * Replaces what a press runs; null leaves only the subclass hook.
	 */
	public void setOnPressed(Runnable onPressed) {
		pressHandler = onPressed == null ? null : e -> onPressed.run();
	}

	public void setColor(Color color) {
		this.color = color;
		setForeground(trappedEnabled ? color : disabledColor);
	}

	public void setDisabledColor(Color disabledColor) {
		this.disabledColor = disabledColor;
		setForeground(trappedEnabled ? color : disabledColor);
	}

	public void setHoverColor(Color hoverColor) {
		this.hoverColor = hoverColor;
	}
}
