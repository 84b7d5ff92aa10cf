/*
 * Shows one ProgressPanel per unfinished task that ClientProgressManager reports, in a scrollable
 * dockable frame. Each model change passes the manager's full state list to updateDisplay. That
 * method re-posts itself to the event thread if needed, then adds, updates or removes panels keyed
 * by task id.
 */
package com.garvozo.ignition.designer.gui.progress;

import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;
import com.jidesoft.docking.DockableFrame;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProgressContainer extends DockableFrame implements ClientProgressManager.ModelListener {

	private JPanel contentPanel;

	private Map<String,ProgressPanel> panels;
	
	public ProgressContainer() {
		super("client-task-frame");
		
		panels = new HashMap<String,ProgressPanel>();
		contentPanel = new JPanel();
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		add(scrollPane);
		scrollPane.setPreferredSize(new Dimension(300,200));
		
	}

	@Override
	public void progressModelChanged() {
		updateDisplay(ClientProgressManager.getInstance().getStates());
	}

	protected void updateDisplay(final List<TaskProgressState> states) {
		
		// Swing components should be changed only on the event dispatch thread, so a call from any
		// other thread re-posts itself with the same list and returns.
		if(!EventQueue.isDispatchThread()) {
			try {
				EventQueue.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						updateDisplay(states);
					}
				});
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		
		System.out.println("Updating display with: "+ (states == null ? "null" : states.toString()));
		
		// Starts from every tracked id; ids seen in states are removed, so any left over belong to
		// tasks no longer reported and are dropped after the loop.
		Set<String> current = new HashSet<String>(panels.keySet());
		for(TaskProgressState state: states) {
			
			current.remove(state.getTaskUID());
			// A finished task's panel is taken out of the map here and out of the content panel
			// below.
			ProgressPanel p = state.isFinished() ? panels.remove(state.getTaskUID()) : panels.get(state.getTaskUID());
			if(!state.isFinished() && p == null) {
				p = new ProgressPanel(state.getTaskUID());
				contentPanel.add(p);
				panels.put(state.getTaskUID(), p);
			}
			if(state.isFinished() && p != null) {
				contentPanel.remove(p);
			}
			if(p != null) {
				p.updateProgress(state);
			}
		}
		for(String uid : current) {
			ProgressPanel p = panels.remove(uid);
			if(p != null) {
				contentPanel.remove(p);
			}
		}
		// Adding or removing children does not relayout by itself, so revalidate and repaint make
		// the change visible.
		contentPanel.revalidate();
		contentPanel.repaint();
	}

}
