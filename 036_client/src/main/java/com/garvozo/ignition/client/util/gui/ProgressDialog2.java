/*
 * Keeps one shared, non-modal progress window in step with progress states pushed from anywhere.
 * It opens only if a task is still running after 1200 ms, and closes 500 ms after the state
 * becomes null or finished. displayWithState records the newest state under stateLock and hands
 * off to displayUpdatedState on the event thread, which either updates the open window or
 * schedules a delayed open or close check. waitingToOpenClose keeps at most one such check
 * pending, and later states overwrite currentState for it to read. The Cancel button asks
 * ClientProgressManager to cancel the current task, and further updates from that task are
 * ignored.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProgressDialog2 extends JDialog {
	//Delays (ms) before opening the dialog for a new task and before closing it once tasks are done.
	private static final int OPEN_BUFFER_TIME = 1200;
	private static final int CLOSE_BUFFER_TIME = 500;

	/**
	 * Set while the window is shown, and cleared by closeIfPossible.
	 */
	private static ProgressDialog2 instance = null;
	private static TaskProgressState currentState = null;
	/**
	 * The task whose Cancel was pressed; updates carrying its UID are skipped.
	 */
	private static TaskProgressState currentCancelingState = null;
	/**
	 * True while a delayed open or close check is pending.
	 */
	private static boolean waitingToOpenClose = false;
	
	private JProgressBar bar = null;
	private JLabel noteLabel = null;
	private JButton cancelButton = null;
	private static Object stateLock = new Object();
	
	private ProgressDialog2(Frame owner) {
		// Non-modal, so setVisible in displayDialog returns at once.
		super(owner, BundleUtil.get().getStringLenient("ProgressDialog.Title"), false);
		init();
	}
	
	protected static Logger getLogger() {
		return LogManager.getLogger(ProgressDialog2.class);
	}
	
	protected void init() {
		JPanel panel = new JPanel(new MigLayout("insets dialog"));
		Icon _icon = new ImageIcon(ProgressDialog2.class.getResource("clock.png"));
		JLabel icon = new JLabel(_icon);
		// The range starts at 0..0, and the first state sets the real maximum.
		bar = new JProgressBar(JProgressBar.HORIZONTAL,0,0);
		noteLabel = new JLabel();
		cancelButton = new JButton(new ButtonAction());
		
		// The icon spans two rows on the left, the note sits above the bar, and Cancel is centred
		// below both.
		panel.add(icon,"spany 2");
		panel.add(noteLabel,"wrap");
		panel.add(bar,"wrap");
		panel.add(cancelButton,"spanx 2, alignx 50%, wrap");
		
		getContentPane().add(panel);
		
		pack();
	}
	
	public static void displayWithState(final Component parent,final TaskProgressState state) {
		synchronized(stateLock) {
			currentState = state;

			// While a check is pending, only the state is stored, and the check reads it when it
			// fires. If an unfinished state arrives within the 500 ms close wait, closeIfPossible
			// keeps the window open.
			if(waitingToOpenClose) {
				getLogger().trace(String.format("Received display update while waiting to open: %s",state));
				return;
			}
		}

		if (!EventQueue.isDispatchThread()) {
			try {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						displayUpdatedState(parent);
					}
				});
			} catch (Exception e) {
				getLogger().error("Error invoking on EDT.",e);
			}
		} else {
			displayUpdatedState(parent);
		}
	}

	protected static void displayUpdatedState(final Component parent) {
		synchronized(stateLock) {
			if (instance != null) {
				instance.updateStateInternal(currentState);

				// A null or finished state schedules a close check after CLOSE_BUFFER_TIME.
				if((currentState == null || currentState.isFinished()) && !waitingToOpenClose) {
					getLogger().debug("State is null, will check in 1 second to close.");

					waitingToOpenClose = true;
					EDTUtil.invokeLater(new Runnable() {
						public void run() {
							closeIfPossible();
						}
					},CLOSE_BUFFER_TIME);
				}
			} else {
				// With no window, only an unfinished state schedules an open check after
				// OPEN_BUFFER_TIME.
				if (currentState != null && !currentState.isFinished() && !waitingToOpenClose) {
					waitingToOpenClose = true;

					getLogger().debug("New state arrived, will wait 1 second to see if window should " +
							"open.");

					EDTUtil.invokeLater(new Runnable() {
						public void run() {
							synchronized(stateLock) {
								waitingToOpenClose = false;

								if (currentState != null && !currentState.isFinished()) {
									getLogger().debug("Displaying progress dialog due to state: " + currentState.toString());
									displayDialog(parent,currentState);
								} else {
									getLogger().debug("Window will not be displayed- the task must have finished" +
										" already.");
								}
							}
						}
					},OPEN_BUFFER_TIME);
				}
			}
		}
	}
	
	protected static void closeIfPossible() {
		synchronized(stateLock) {
			waitingToOpenClose = false;
	
			// Keeps the window if an unfinished state arrived meanwhile or none is shown. Closing
			// also clears currentState, so the next state takes the open path again.
			if ((currentState != null && !currentState.isFinished()) || instance == null) {
				getLogger().debug("Window will not be closed- a new task must have come in.");
			} else {
				getLogger().debug("Window will now close, no new task has arrived.");
				instance.setVisible(false);
				instance = null;
				currentState = null;
			}
		}
	}
	
	/**
	 * Expects parent to sit inside a Frame; it walks up the parents to find the owner and centres
	 * the window on it.
	 */
	protected static void displayDialog(Component parent, TaskProgressState state) {
		Frame owner = null;
        Component current = parent;
        while (!(current instanceof Frame)) {
            current = current.getParent();
        }
        
        owner = (Frame)current;
		
		instance = new ProgressDialog2(owner);
		instance.setLocationRelativeTo(owner);
		instance.setVisible(true);
		instance.updateStateInternal(state);
	}
	
	/**
	 * A null state shows a full "Finishing task..." bar and disables Cancel.
	 */
	protected void updateStateInternal(TaskProgressState state) {
		synchronized(stateLock) {
			if (state == null) {
				setNote("Finishing task...");
				setProgressMax(1);
				setProgress(1);
				setIndeterminant(false);
				setCancelEnabled(false);
			} else {
				// Updates for the task that is being canceled are ignored.
				if (currentCancelingState != null && 
						TypeUtilities.equalsIgnoreCase(currentCancelingState.getTaskUID(),state.getTaskUID())) {
					return;
				} else {
					setNote(state.getNote() == null ? "Executing" : state.getNote());
					setProgressMax(state.getProgressMax());
					setProgress(state.getProgress());
					setIndeterminant(state.isIndeterminant());
					setCancelEnabled(true);
				}
			}
		}
	}
	
	void setProgressMax(int max) {
		// deal with issues around max < current value
		// don't deal with min != 0.
		if (bar.getValue() > max)
			bar.setValue(max);
		bar.setMaximum(max);
	}
	
	void setProgress(int p) {
		if (p > bar.getMaximum() || p < bar.getMinimum())
			return;
		bar.setValue(p);
	}
	
	void setIndeterminant(boolean b) {
		bar.setIndeterminate(b);
	}
	
	void setNote(String note) {
		if(note != null) {
			noteLabel.setText(note);
			noteLabel.setVisible(true);
		} else {
			noteLabel.setVisible(false);
		}
	}
	
	void setCancelEnabled(boolean value) {
		cancelButton.setEnabled(value);
	}

	/**
	 * Snapshots currentState under the lock and marks it as canceling. With a task current, it
	 * disables Cancel, shows an indeterminate canceling note and requests cancellation by UID, and
	 * the window stays until a null or finished state arrives. With none, it tries to close.
	 */
	void cancelTaskIfPossible() {
		TaskProgressState state = null;
		synchronized(stateLock) {
			state = currentState;
			currentCancelingState = currentState;
		}
		
		if (state != null) {
			setCancelEnabled(false);
			setNote(BundleUtil.get().getStringLenient("ProgressDialog.Messages.CancelingTask"));
			setIndeterminant(true);
			ClientProgressManager.getInstance().cancelTask(state.getTaskUID());
		} else {
			closeIfPossible();
		}
	}
	
	/**
	 * Cancel button action that calls cancelTaskIfPossible on the enclosing dialog.
	 */
	protected class ButtonAction extends AbstractAction {
		public ButtonAction() {
			super("Cancel");
		}
		
		public void actionPerformed(ActionEvent evt) {
			cancelTaskIfPossible();
		}
	}
}
