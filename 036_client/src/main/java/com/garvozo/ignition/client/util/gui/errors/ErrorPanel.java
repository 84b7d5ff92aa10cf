/*
 * Shows a queue of DisplayableError objects one at a time inside a popup window, with buttons to
 * page between them. addError appends to the list and opens the window if it is not showing.
 * setCurrentError pushes the chosen error into the TabbedErrorDisplay, sets the window title and
 * refreshes the position label and the first/previous/next/last actions. The navigation row stays
 * hidden until a second error arrives, and closing empties the list and resets the index to -1. A
 * pair of toggle buttons reads and writes the shared bring-to-front flag in ErrorUtil, which
 * addError checks to raise the window.
 */
package com.garvozo.ignition.client.util.gui.errors;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.swing.JideButton;

import de.javasoft.syntheticaaddons.ButtonBar;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that displays one or more errors, with controls to page between them.
 */
public class ErrorPanel extends JPanel implements PopupWindowContents {
	static final boolean DEBUG = false;

	/**
	 * Window title used when the current error's getTitle() returns null.
	 */
	static final String DEFAULT_TITLE = "Error";
	/**
	 * Bundle key for the position label; the resolved pattern is formatted with two arguments, the
	 * 1-based position and the total error count.
	 */
	static final String DISPLAY_LABEL_TEXT = "ErrorPanel.DisplayLabel.Text";

	/**
	 * Popup that hosts this panel; it receives the window title and default button, and is opened
	 * by addError and closed by doClose.
	 */
	protected transient PopupWindowParent parentWindow;

	// ============ Members ============
	TabbedErrorDisplay errorDisplay;

	protected JPanel controlPanel;

	protected JLabel posDisplayLabel;

	protected BaseAction firstAction;
	protected BaseAction lastAction;

	protected BaseAction prevAction;
	protected BaseAction nextAction;

	protected JButton firstButton;
	protected JButton lastButton;
	protected JButton prevButton;
	protected JButton nextButton;

	private JButton closeButton;

	protected transient Icon expand;
	protected transient Icon collapse;

	protected transient Icon next;
	protected transient Icon prev;
	protected transient Icon messageType;

	String bundleKey;

	// list of errors--just in case we <b>do</b> want to go backward.
	protected transient List<DisplayableError> errors;
	/**
	 * Index into errors of the error on screen, or -1 when nothing is shown (at start and after
	 * notifyClosed).
	 */
	protected int currentError = -1;

	transient ErrorUtil.ErrorReportingService reportingService;

	/**
	 * Only read and written through isFirst and setFirst in this class.
	 */
	private boolean first = true;

	static {
		// Registers the expand and collapse images in UIManager once, when the class loads, so the
		// constructor can read them back by key; the PNGs are resolved relative to this class's
		// package.
		UIManager.put("ErrorPanel.expand", new ImageIcon(ErrorPanel.class.getResource("expand.png")));
		UIManager.put("ErrorPanel.collapse", new ImageIcon(ErrorPanel.class.getResource("collapse.png")));
	}


	/**
	 * Constructor.
	 * @param parentWindow The window that holds this error popup.
	 * @param messageType An icon for display
	 * @param reportingService An interface with dynamic switches for user-configurable
	 * 						   error reporting features
	 */
	public ErrorPanel(PopupWindowParent parentWindow, Icon messageType, String bundleKey,
					  ErrorUtil.ErrorReportingService reportingService) {
		super(null);

		this.parentWindow = parentWindow;

		expand = UIManager.getIcon("ErrorPanel.expand");
		collapse = UIManager.getIcon("ErrorPanel.collapse");

		this.messageType = messageType;
		this.bundleKey = bundleKey;

		errors = new LinkedList<>();

		// Hook us up with our parent window
		parentWindow.setContents(this);

		this.reportingService = reportingService;
		
		initComponents();
	}

	protected void initComponents() {
		errorDisplay = new TabbedErrorDisplay(messageType, reportingService);
		// Tab index 1 is treated as the stack trace tab: its compact/full/copy links are shown
		// only while that tab is selected.
		errorDisplay.addChangeListener(e -> {
			if (errorDisplay.getSelectedIndex() == 1) {
				errorDisplay.showStackTraceControls();
			}
			else {
				errorDisplay.hideStackTraceControls();
			}
		});
		
		ButtonBar buttonBar =new ButtonBar();
    	ButtonGroup buttonGroup =new ButtonGroup();
		// The two toggles share a ButtonGroup, so exactly one stays selected; each writes the
		// global ErrorUtil bring-to-front flag that addError consults for every new error.
		JToggleButton toBack = new JToggleButton(
				new BaseAction("ErrorPanel.BringToBackgroundButton",  VectorIcons.get("bring-to-background")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				ErrorUtil.setBringToFront(false);
			}
		});
		JToggleButton toFront = new JToggleButton(
				new BaseAction("ErrorPanel.BringToForegroundButton",  VectorIcons.get("bring-to-foreground")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				ErrorUtil.setBringToFront(true);
			}
		});

		toBack.setText("");
		toFront.setText("");
		

		buttonGroup.add(toFront);
    	buttonGroup.add(toBack);
    	
    	buttonBar.add(toFront);
    	buttonBar.add(toBack);
    	
    	// Preselects the toggle matching the current flag; setSelected fires no action event, so
    	// this does not write the flag back.
    	if(ErrorUtil.isBringToFront()) {
    		toFront.setSelected(true);
    	} else {
    		toBack.setSelected(true);
    	}

		// The buttons are driven by these actions, so maybeEnableControls only needs to toggle the
		// actions' enabled state.
		firstAction = new BaseAction("ErrorPanel.FirstButton", VectorIcons.get("controls-back_2")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				showFirstError();
			}
		};

		lastAction = new BaseAction("ErrorPanel.LastButton", VectorIcons.get("controls-front_2")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				showLastError();
			}
		};

		nextAction = new BaseAction("ErrorPanel.NextButton", VectorIcons.get("carat-right_1")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				doNext();
			}
		};

		prevAction = new BaseAction("ErrorPanel.PreviousButton", VectorIcons.get("carat-left")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				doPrevious();
			}
		};

		// Used only for the close button's margin.
		Insets buttonInsets = new Insets(0, 16, 0, 16);

		firstButton = createControlButton(firstAction, "controls-back_2");
		lastButton = createControlButton(lastAction, "controls-front_2");
		prevButton = createControlButton(prevAction, "carat-left");
		nextButton = createControlButton(nextAction, "carat-right_1");

		// Placeholder text, replaced by the formatted position as soon as an error is selected.
		posDisplayLabel = new JLabel("x/xx");
		posDisplayLabel.setHorizontalAlignment(SwingConstants.CENTER);

		closeButton = new JButton(BundleUtil.i18n("ErrorPanel.CloseButton.Text"));
		closeButton.setMargin(buttonInsets);
		closeButton.setMnemonic('C');
		closeButton.addActionListener((e) -> {
			this.doClose();
		});

		// The stack trace links belong to the display's StacktracePanel but are laid out here, in
		// a row between the tabbed display and the navigation row.
		JPanel stackTraceControlPanel = errorDisplay.stacktracePanel.controlPanel;
		
		// The push gaps on either side centre the five navigation items between the toggle bar on
		// the left and the close button on the right.
		controlPanel = new JPanel(new MigLayout("fillx, ins 16 0 0 0", "[]8:push[]8[]8[]8[]8[]8:push[]"));
		controlPanel.add(buttonBar);
		controlPanel.add(firstButton);
		controlPanel.add(prevButton);
		controlPanel.add(posDisplayLabel);
		controlPanel.add(nextButton);
		controlPanel.add(lastButton);
		controlPanel.add(closeButton);

		parentWindow.setDefaultButton(closeButton);
		setMultiVisible(false);

		// hidemode 3 makes invisible components take no space, so the hidden navigation buttons
		// and stack trace links collapse instead of leaving gaps.
		setLayout(new MigLayout("fill, ins 16, hidemode 3", "[fill]", "[fill][grow 0]"));
		add(errorDisplay, "wrap, grow");
		add(stackTraceControlPanel, "wrap, grow");
		add(controlPanel, "");
	}

	/**
	 * The button shows only the action's icon; when the action is disabled it swaps to the same
	 * vector icon recoloured with the look-and-feel's disabled colour.
	 */
	private static JButton createControlButton(AbstractAction action, String disabledIconName) {
		JideButton button = new JideButton(action);
		button.setDisabledIcon(VectorIcons.get(disabledIconName, IgnitionLookAndFeel.Colors.DisabledForeground));
		button.setText("");
		button.setBorderPainted(false);
		return button;
	}

	/**
	 * Update text strings for dynamically-registered clients
	 */
	public void updateText() {
		// Without a localization manager this does nothing and the labels keep their current text.
		ClientLocalizationManager lm = ClientLocalizationManager.get();
		if (lm != null) {
			closeButton.setText(lm.getString(BundleUtil.i18n("ErrorPanel.CloseButton.Text")));
			errorDisplay.updateText();
		}
	}

	private void setMultiVisible(boolean b) {
		firstButton.setVisible(b);
		prevButton.setVisible(b);
		posDisplayLabel.setVisible(b);
		nextButton.setVisible(b);
		lastButton.setVisible(b);
	}

	/**
	 * Add an error of some kind to be displayed.
	 *
	 * @param error Exception whose message to be displayed.
	 */
	public void addError(DisplayableError error) {
		// Only the first error added to an empty list changes the selection (to index 0); later
		// errors keep the current position and only raise the count.
		errors.add(error);

		if (currentError == -1) {
			setCurrentError(0);
		}

		// For example, while showing 1 of 1, adding a second error enables next and last.
		maybeEnableControls();

		// Refresh the position label, localized if a localization manager is available
		ClientLocalizationManager lm = ClientLocalizationManager.get();
		if (lm != null) {
			String formatString = ClientLocalizationManager.get().getStringForBundleKey(DISPLAY_LABEL_TEXT);
			posDisplayLabel.setText(String.format(formatString, currentError + 1, errors.size()));
		}
		else {
			String formatString = BundleUtil.i18n(DISPLAY_LABEL_TEXT);
			posDisplayLabel.setText(String.format(formatString, currentError + 1, errors.size()));
		}

		// The close button is set as default again after opening, in addition to the call in
		// initComponents.
		if (!parentWindow.isShowing()) {
			parentWindow.open();
			parentWindow.setDefaultButton(closeButton);
		}
		
		// The visibility check makes this happen once, when the second error arrives; the row
		// stays visible until notifyClosed hides it.
		if (errors.size() > 1 && !posDisplayLabel.isVisible()) {
			setMultiVisible(true);
			pack();
		}
		
		if(ErrorUtil.isBringToFront()) {
			SwingUtilities.getWindowAncestor(this).toFront();
		}
	}

	protected void maybeEnableControls() {
		// With three errors and currentError 0, first and previous are disabled while next and
		// last are enabled; at index 2 it is the reverse.
		firstAction.setEnabled(currentError > 0);
		lastAction.setEnabled(currentError < errors.size() - 1);
		nextAction.setEnabled(currentError < errors.size() - 1);
		prevAction.setEnabled(currentError > 0);
	}

	public void showFirstError() {
		if (!errors.isEmpty()) {
			setCurrentError(0);
		}
	}

	public void showLastError() {
		if (!errors.isEmpty()) {
			setCurrentError(errors.size() - 1);
		}
	}

	public TabbedErrorDisplay getDisplay() {
		return errorDisplay;
	}

	/**
	 * currentError must be -1 or a valid index, or errors.get throws; the enabled states set by
	 * maybeEnableControls keep doNext and doPrevious within range.
	 */
	public void setCurrentError(int currentError) {
		this.currentError = currentError;

		if (currentError != -1) {
			DisplayableError error = errors.get(currentError);

			errorDisplay.setError(error);

			String title = error.getTitle();
			parentWindow.setTitle(title != null ? title : DEFAULT_TITLE);

			ClientLocalizationManager lm = ClientLocalizationManager.get();
			if (lm != null) {
				String formatString = ClientLocalizationManager.get().getStringForBundleKey(DISPLAY_LABEL_TEXT);
				posDisplayLabel.setText(String.format(formatString, currentError + 1, errors.size()));
			}
			else {
				String formatString = BundleUtil.i18n(DISPLAY_LABEL_TEXT);
				posDisplayLabel.setText(String.format(formatString, currentError + 1, errors.size()));
			}

			maybeEnableControls();

			revalidate();
			pack();
		}
		else {
			// The -1 branch leaves the displayed error and title as they were and disables only
			// next and previous.
			nextAction.setEnabled(false);
			prevAction.setEnabled(false);
		}
	}


	private void doNext() {
		setCurrentError(currentError + 1);
	}

	private void doPrevious() {
		setCurrentError(currentError - 1);
	}

	/**
	 * The list is cleared before the window closes, so reopening through addError starts again at
	 * index 0.
	 */
	private void doClose() {
		notifyClosed();
		parentWindow.close();
	}

	@Override
	public void notifyClosed() {
		// The list is cleared before the index is set to -1, which takes the branch that does not
		// read from the list.
		errors.clear();
		setCurrentError(-1);
		setMultiVisible(false);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * Because this body is empty, the pack calls in addError and setCurrentError do not resize
	 * anything.
	 */
	public void pack() { /*intentionally blank*/ }

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}
}
