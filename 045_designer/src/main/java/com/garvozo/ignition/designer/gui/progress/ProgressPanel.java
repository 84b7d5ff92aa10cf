/*
 * Displays one task's progress as a bar, a note label and a cancel button. The cancel button asks
 * ClientProgressManager to cancel the task by its id. ProgressContainer creates one per task id
 * and pushes each new state through updateProgress.
 */
package com.garvozo.ignition.designer.gui.progress;

import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class ProgressPanel extends JPanel {

	private String taskUid;
	private JLabel taskTitle;
	private JProgressBar progressBar;
	private JLabel details;
	private JButton cancelButton;
	
	
	public ProgressPanel() {
		setLayout(new MigLayout("", "[grow,fill][]", "[][][]"));
		
		taskTitle = new JLabel("Title");
		add(taskTitle, "cell 0 0");
		
		progressBar = new JProgressBar();
		add(progressBar, "cell 0 1");
		
		cancelButton = new JButton("Cancel");
		cancelButton.setFont(new Font("Dialog", Font.PLAIN, 9));
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelTask();
			}
		});
		add(cancelButton, "cell 1 1");
		
		details = new JLabel("Details");
		add(details, "cell 0 2");
	}
	
	/**
	 * Builds the layout first, then records the id that cancelTask sends; the no-argument form
	 * leaves the id null.
	 */
	public ProgressPanel(String taskUid) {
		this();
		this.taskUid = taskUid;
	}
	
	
	protected void cancelTask() {
		ClientProgressManager.getInstance().cancelTask(taskUid);
	}


	public void updateProgress(TaskProgressState state) {
		
		progressBar.setIndeterminate(state.isIndeterminant());
		// Maximum is set before value because the bar clamps value to its range: with an old
		// maximum of 100, setting 300 before raising the maximum to 500 would leave 100.
		if(!state.isIndeterminant()) {
			progressBar.setMaximum(state.getProgressMax());
			progressBar.setValue(state.getProgress());
		}
		details.setText(state.getNote());
	}


	
	
}
