package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A FilteredPushNotificationListener can be attached to the gateway connection and
 * will receive PushNotifications filtered by moduleId and messageType.
 * 
 */
public abstract class FilteredPushNotificationListener implements PushNotificationListener<PushNotification> {
	
	protected String moduleId;
	
	protected Set<String> messageTypes;
	
	/**
	 * Instantiates a new PushNotificationListener for a specific moduleId and messageType(s).
	 * @param moduleId the ID of the module for which to receive messages
	 * @param messageTypes the message types to receive messages from
	 */
	public FilteredPushNotificationListener(String moduleId, String ... messageTypes){
		// A null module ID causes a NullPointerException on the first notification, because
		// receiveNotification calls equalsIgnoreCase on it.
		this.moduleId = moduleId;
		this.messageTypes = new HashSet<>();
		// A null varargs array leaves the set empty, so the listener matches no notifications.
		if (messageTypes != null) 
			this.messageTypes.addAll(Arrays.asList(messageTypes));
	}
	
	/**
	 * This method gets called when notifications are received.  This is called once per notification. 
	 * If you need to make a gateway request in a notification, make sure you add a new Thread to escape the dispatch thread.
	 * 
	 * @param message A push notification instance.
	 */
	protected abstract void receive(PushNotification message);
	
	@Override
	public final void receiveNotification(PushNotification message){
		// The module ID is matched ignoring case, but the message type is matched exactly.
		if (moduleId.equalsIgnoreCase(message.getModuleId())) {
			if (messageTypes.contains(message.getMessageType())) {
				// A notification is only passed on if both the module ID and the message type
				// match; all others are dropped without any signal.
				if (dispatchOnEDT()) {
					final PushNotification notification = message; 
					// The message is queued on the AWT event thread, so receive runs after this
					// method has already returned.
					EventQueue.invokeLater(new Runnable(){
						@Override
						public void run() {
							FilteredPushNotificationListener.this.receive(notification);
						}
					});
				} else {
					// When dispatchOnEDT returns false, receive runs on whatever thread delivered
					// the notification.
					receive(message);
				}
			}
		}
	}
	
	/**
	 * Allows inheritors to decide whether or not received messages should be dispatched on the EDT.
	 * @return true if the notifications should be dispatched on the EDT
	 */
	protected boolean dispatchOnEDT() {
		return true;
	}
}
