/*
 * Runs a piece of work, either a gateway message or any Executable, on a background thread while
 * the calling Swing thread waits, and turns the outcome into a return value or a thrown
 * GatewayException. run resolves the owner window and checks canRun before building a modal
 * dialog, then drives runTask on the event thread. runTask waits up to 3 seconds on lock. If the
 * work has not finished by then, it shows the dialog, and the TimeoutThread counts one tick per
 * second toward task.taskTimeout. The TaskThread, the TimeoutThread and the Cancel button all
 * change state only while holding lock, and the first of them to move it out of a running stage
 * hides the dialog, which lets runTask return.
 */
package com.garvozo.ignition.designer.gateway;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.gui.FancyHeaderPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class manages all privileged operations that require a gateway connection. It will pop up a dialog
 * with a timeout while the task executes, allowing the task to either finish it's work in the background or
 * allow the user to cancel. This also protects the system from waiting indefinitely for messages.
 * 
 * @See GatewayMessageTask
 * @See ArbitraryExecutableTask
 */
public class PriviledgedDesignerTask extends JDialog implements ActionListener {
	
	/**
	 * Carries the inputs and collects the outcome: TaskThread or TimeoutThread writes
	 * messageReturn or messageException, and run reads them after runTask returns.
	 */
	Task task;

	// ui components
	JProgressBar progressBar;
	JButton cancelButton;
	
	// the task thread itself 
	Thread taskThread;

	// the tasks timeout thread - waits in stage 2 
	Thread timeoutThread;
	
	/**
	 * New and Stage1 pass without any dialog, Stage2 means the modal dialog is on screen, and the
	 * three end states decide which result run reports.
	 */
	private enum TaskState { 
		New, 
		Stage1, // running on a thread in the background 
		Stage2, // display the ui, but waiting on a thread 
		Finished,
		Timeout,
		Cancelled; 
		
		public boolean isRunning() { return this == Stage1 || this == Stage2; }
		public boolean isFinished() { return this == Finished || this == Timeout || this == Cancelled;}
	}
	
	// guards state and the task's results
	Object lock = new Object();
	/**
	 * Read and written under lock by the event thread, the task thread and the timeout thread; a
	 * transition to an end state is paired with notifyAll so the waiter in runTask or
	 * TimeoutThread wakes early.
	 */
	TaskState state = TaskState.New;
	
	Logger log = Logger.getLogger(getClass());

	/**
	 * Manual test harness with a 10 second timeout for each button. Test4 (100 ms) finishes within
	 * the 3 second grace period and shows no dialog. Test1 and Test2 show the dialog and close it
	 * when the sleep ends. Test3 (60000 ms) outlasts 3 + 10 seconds and prints the timeout
	 * GatewayException.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		Logger.getLogger(PriviledgedDesignerTask.class).setLevel(Level.TRACE);
		JFrame f = new JFrame("test");
		JPanel c = new JPanel(new GridLayout(0,1));
		c.add(btn("Test1", testTask(f, "Test1", 3250, 10)));
		c.add(btn("Test2", testTask(f, "Test2", 5000, 10)));
		c.add(btn("Test3", testTask(f, "Test3", 60000, 10)));
		c.add(btn("Test4", testTask(f, "Test4", 100, 10))); 
		f.setContentPane(c);
		f.setSize(500, 500);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
	
	private static ActionListener testTask(final Frame frame, final String name, final int delay, final int timeout) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Executable task = new Executable() {
					public Object execute() throws Exception {
						Logger.getLogger(PriviledgedDesignerTask.class).trace("> Task starting");
						Thread.sleep(delay);
						Logger.getLogger(PriviledgedDesignerTask.class).trace("> Task finished");
						return Boolean.TRUE;
					} 
				}; 
				
				try {
					Object ret = PriviledgedDesignerTask.runTask(frame, task, "Title", "Desc", timeout);
					System.out.println("Returned: " + ret); 
				} catch (GatewayException ex) {
					ex.printStackTrace();
				}
			}
		};
	}
	
	private static JButton btn(String text, ActionListener l) {
		JButton btn = new JButton(text);
		btn.addActionListener(l);
		return btn;
	}

	// send a message to the gateway.
	public static Object runTask(Component owner, GatewayInterface.MessagePrinter message, String title, String desc ,int timeout) throws GatewayException {
		GatewayMessageTask t = new GatewayMessageTask();
		t.msgPrinter = message;
		t.gatewayCommTimeout = timeout * 1000; // task timeout == gateway timeout
		return run(owner, t, title, desc, timeout);
	}
	
	// send a message to the gateway
	public static Object runTask(Component owner, String message, String title, String desc ,int timeout) throws GatewayException {
		GatewayMessageTask t = new GatewayMessageTask();
		t.message = message; 
		t.gatewayCommTimeout = timeout * 1000; // task timeout == gateway timeout
		return run(owner, t, title, desc, timeout);
	}

	// run an arbitrary executable task (an anonymous class that implements execute)
	public static Object runTask(Component owner, Executable executable, String title, String desc, int timeout) throws GatewayException {
		ArbitraryExecutableTask t = new ArbitraryExecutableTask(executable);
		return run(owner, t, title, desc, timeout);
	}
	
	/**
	 * canRun may throw before any dialog is created. If the caller is off the event thread,
	 * invokeAndWait blocks it until runTask, and with it the modal dialog, has finished. A cancel
	 * records no result, so unless the task thread has already stored one, run returns null.
	 */
	private static Object run(Component owner, Task task, String title, String desc, int timeout) throws GatewayException {		
		initializeTask(owner, task, title, desc, timeout);
		task.canRun();
		final PriviledgedDesignerTask taskRunner;
		if (task.frame != null) { 
			taskRunner = new PriviledgedDesignerTask(task, task.frame);
		} else {
			taskRunner = new PriviledgedDesignerTask(task, task.dialog);
		}
		if (EventQueue.isDispatchThread()) {
			taskRunner.runTask(); 
		} else {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						taskRunner.runTask();
					}
				});
			} catch (Exception e) {
				throw new GatewayException(500, "Error running priviledged task.", e);
			}
		}
		if (task.messageException != null) {
			throw task.messageException;
		} else {
			return task.messageReturn;
		}
	}

	/**
	 * Any owner that is not itself a Frame or Dialog is replaced by its window ancestor, and a
	 * null owner or one with no ancestor falls back to the designer's main frame. For example, a
	 * JButton inside a JFrame yields that JFrame as t.frame.
	 */
	private static void initializeTask(Component owner, Task t, String title, String desc, int timeout) {
		if (!(owner instanceof Frame) && !(owner instanceof Dialog)) {
			if (owner!=null)
				owner = SwingUtilities.getWindowAncestor(owner);
			if (owner==null)
				owner = IgnitionDesigner.getFrame();
		}
		if (owner instanceof Frame) {
			t.frame = (Frame)owner;
		}		
		if (owner instanceof Dialog) {
			t.dialog = (Dialog)owner;
		}
		
		t.title = title;
		t.description = desc;
		t.taskTimeout = timeout;
	}
	
	/**
	 * Modal, so setVisible(true) in runTask blocks until one of the threads or the Cancel button
	 * hides the dialog.
	 */
	protected PriviledgedDesignerTask(Task task, Dialog parent) {
		super(parent, task.title, true);
		init(task);
	}
	
	protected PriviledgedDesignerTask(Task task, Frame parent) {
		super(parent, task.title, true);
		init(task);
	}

	protected void init(Task task) {
		// Disables the title-bar close, so the dialog can only be dismissed through the Cancel
		// button or by the worker threads.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.task = task;
		setResizable(false);
		initComponents();
		initThreads();
	}
	
	protected void initComponents() {
		JPanel content = new JPanel(new BorderLayout());
		// Progress runs from 0 to taskTimeout, one unit per elapsed second in the TimeoutThread.
		progressBar = new JProgressBar(0, 0, task.taskTimeout);
		JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER));
		center.add(progressBar);
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
		cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('C');
		getRootPane().setDefaultButton(cancelButton);
		cancelButton.addActionListener(this);
		bottom.add(cancelButton);
		content.add(new FancyHeaderPanel(task.description, IconUtil.getIcon("server_client", IconUtil.S_24)), BorderLayout.NORTH);
		content.add(center, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);
		setContentPane(content);
	}

	protected void initThreads() {
		timeoutThread = new Thread(new TimeoutThread(), "PDT-Task-timeout");
		taskThread = new Thread(new TaskThread(), "PDT-Task-runner");
	}
	
	/**
	 * Must run on the event thread. Setting Stage1 before start() means the task thread always
	 * sees a running state. If the task ends within 3 seconds, notifyAll cuts the wait short and
	 * the method returns at once; otherwise it enters Stage2 and blocks inside the modal
	 * setVisible. The finally disposes the dialog on every path, including the early return.
	 */
	public void runTask() {
		
	    log.trace("Packing");
	    pack();  
	    CommonUI.centerComponent(this);
	    
	    try {
		    log.trace("Running task...");
		    state = TaskState.Stage1;
		    taskThread.start();
		    
			boolean startStage2= false;
			
		    synchronized (lock) {
		    	try {
					lock.wait(3000);
				} catch (InterruptedException e) {
					state = TaskState.Finished;
				}

				if (state.isFinished()) {
					log.trace("Task finished, returning.");
					return;
				}
			    
				log.trace("3 seconds is up - showing timeout window");
				startStage2 = true;
				state = TaskState.Stage2;
		    }

		    if (startStage2) {
			    timeoutThread.start();
				PriviledgedDesignerTask.super.setVisible(true);
		    }
	    } finally {
	    	log.trace("Disposing");
	    	super.dispose();
	    }
	}

	/**
	 * Only a running task can be cancelled; if the task thread or the timeout has already reached
	 * an end state, the click just hides the dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancelButton) {
			// notify the user task if needed, (but should'nt need to), 
			synchronized (lock) { 
				if(state.isRunning()) {
					state = TaskState.Cancelled;
					lock.notifyAll();
				}
			}
			super.setVisible(false);
		}		
	}

	private class TaskThread implements Runnable { 
		public TaskThread() {
		}
		
		/**
		 * A successful result is stored only while the state is still running, so a value that
		 * arrives after a timeout or cancel is discarded. An exception is recorded and the state
		 * set to Finished whatever the current state is.
		 */
		public void run() {
			try {
				Object retVal = task.execute();
				synchronized (lock) {
					if (state.isRunning()) {
						task.messageReturn = retVal;
						state = TaskState.Finished;
						lock.notifyAll();
					}
				}
				PriviledgedDesignerTask.super.setVisible(false);
			} catch (Exception e) {
				synchronized(lock) {
					// A GatewayException is kept as is. Any other exception is wrapped in a
					// GatewayException so the caller still receives the error.
					if (e instanceof GatewayException) { 
						task.messageException = (GatewayException)e;
					} else {
						task.messageException = new GatewayException(500, "Error running priviledged task.", e);
					}
					state = TaskState.Finished;
					lock.notifyAll();
				} 
				PriviledgedDesignerTask.super.setVisible(false);
			}
		}
	}
	
	/**
	 * Loops only while in Stage2, waking each second or earlier on notifyAll. Each pass adds one
	 * to current and pushes it to the progress bar on the event thread. With taskTimeout 10, the
	 * loop ends after 10 passes, about 13 seconds after the task started. If the state is still
	 * Stage2 then, the timeout exception becomes the result.
	 */
	private class TimeoutThread implements Runnable {
		private int timeout;
		private int current = 0;
		
		Runnable progressBarUpdater = new Runnable() {
			public void run() {
				progressBar.setValue(current);
			}
		};
		
		public TimeoutThread() {
			timeout = task.taskTimeout;
		}
		
		public void run() {		
			try {
				synchronized(lock) {		
					while (state == TaskState.Stage2 && 
							current < timeout) {
						lock.wait(1000);
						current++;
						EventQueue.invokeLater(progressBarUpdater);
					}
					if (state == TaskState.Stage2) {
						log.trace("Task timed out.");
						task.messageException = new GatewayException(603, "Task timed out.");
						state = TaskState.Timeout;
						lock.notifyAll();
					} 
				}
				// always turn off the dialog - even if we can't interrupt it's thread
				PriviledgedDesignerTask.super.setVisible(false);
			} catch (InterruptedException e) {
				//timeout thread done
			}
		}
	}
	
	private static abstract class Task implements Executable {
		Frame frame;
		Dialog dialog;
		String title;
		String description;
		Object messageReturn;
		GatewayException messageException;
		/**
		 * Default overwritten by initializeTask for every task created through run.
		 */
		int taskTimeout = 5;
		
		public abstract Object execute() throws Exception;
		
		// throw GatewayException if we cant run
		public void canRun() throws GatewayException {}
	}
	
	private static class GatewayMessageTask extends Task {
		int gatewayCommTimeout = 60000;
		String message;
		GatewayInterface.MessagePrinter msgPrinter;
	
		public Object execute() throws Exception {
			return GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(message, msgPrinter, gatewayCommTimeout);
		}
		
		/**
		 * Refuses to start, before any dialog or thread exists, when the gateway connection is
		 * down or the session is not valid.
		 */
		public void canRun() throws GatewayException {
			if (!GatewayConnectionManager.getInstance().isConnectionUp() ||
				!GatewayConnectionManager.getInstance().isSessionValid()) {
				throw new GatewayException(600, BundleUtil.get().getStringLenient("errors.GatewayConnectionNotAvailable"));
			}
		}
	}
	
	private static class ArbitraryExecutableTask extends Task {
		Executable func;

		public ArbitraryExecutableTask(Executable func) { 
			this.func = func;
		}

		public Object execute() throws Exception {
			return func.execute();
		}		
	}
	
	public static interface Executable {
		public Object execute() throws Exception;
	}
	
}
