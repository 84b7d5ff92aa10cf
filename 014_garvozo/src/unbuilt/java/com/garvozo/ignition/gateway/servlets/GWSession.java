package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.clientcomm.MessageFilter;
import com.garvozo.ignition.gateway.clientcomm.MessageFilterResponse;
import com.garvozo.ignition.gateway.clientcomm.SessionLifecycleAttribute;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import org.apache.log4j.Logger;

/**
 * An implementation of the servlet session, plus additions to make it nicer.
 */
public class GWSession extends ClientReqSession implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final static int DEFAULT_MAX_INACTIVE_INTERVAL = 600; // seconds
	
	protected final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
	protected transient List<PushNotification> pushNotifications =
	    Collections.synchronizedList(new ArrayList<PushNotification>());
	
	protected String id;
	protected long creationTime;
	protected long lastAccessedTime;
	protected long thisAccessedTime;
	
	protected int maxInactiveInterval = DEFAULT_MAX_INACTIVE_INTERVAL;
	protected boolean valid = true;
	protected boolean isNew = true;
	
	private transient GatewayContext context;
	private final static Logger LOG = Logger.getLogger(GWSession.class);
	private transient Locale locale;
	
	protected final Map<String,MessageFilter> filters = Collections.synchronizedMap(new HashMap<String,MessageFilter>());
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Deserialization bypasses field initializers for transient fields, so the list is made
		// again here; queued notifications are never carried across serialization.
		pushNotifications = Collections.synchronizedList(new ArrayList<PushNotification>());
	}
	
	/**
	 * A null filter removes any filter stored under that name instead of storing null.
	 */
	public void setMessageFilter(String name, MessageFilter filter) {
		if (filter == null) {
			filters.remove(name);
		} else {
			filters.put(name, filter);
		}
	}

	
	/**
	 * Runs the message through each filter and returns the first response that carries an error.
	 */
	MessageFilterResponse filterMessageImpl(GatewayContext context, Message message) {
		// The lock on the synchronized map guards the iteration over values(); the map's own
		// methods only lock each call, not a whole walk.
		synchronized(filters) {
			if (!filters.isEmpty()) {
				for(Iterator<MessageFilter> iterator = filters.values().iterator(); iterator.hasNext(); ) {
					MessageFilter filter = iterator.next();
					MessageFilterResponse resp = filter.filter(context, message);
					// A null response or one with error number 0 lets the message pass to the next
					// filter; the first nonzero error stops the walk. Filter order follows HashMap
					// order, so it is unspecified.
					if (resp != null && resp.getErrNo() != 0) {
						return resp;
					}
				}
			}
		}
		// Null means every filter passed, including when no filters are registered.
		return null;
	}
	
	@Override
	public Locale getLocale() {
		return locale;
	}
	
	public void setLocale(Locale l) {
		this.locale = l;
	}
	
	public GWSession(String id) {
		this.id = id;
		long currTime = System.currentTimeMillis();
		thisAccessedTime = currTime;
		lastAccessedTime = currTime;
		creationTime = currTime;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getPublicId() {
		// The public id is the hex form of the id's hash, so two different ids can share one
		// public id.
		return HexUtils.toHexString(id.hashCode());
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@Override
	public void invalidate() {
		// The session is marked invalid before its attributes are shut down, so isValid is already
		// false while shutdown callbacks run.
		valid = false;
		shutdown();
	}

	/**
	 * Add the given notification into this session, where it will be fired
	 * out to the next client the gets serviced. The namespace is
	 * default
	 */
	public void addNotification(String messageType, Serializable message) {
		addNotification("", messageType, message);
	}

	/**
	 * Add the given notification into this session, where it will be fired
	 * out to the next client the gets serviced. The namespace is
	 * specified by the moduleId parameter.
	 */
	@Override
	public void addNotification(String moduleId, String messageType, Serializable message) {
		pushNotifications.add(new PushNotification(moduleId, messageType, message));
	}
	
	/**
	 * Inserts any stored push notifications in the xml that gets send back to the client.
	 * @param out the writer for the response back to the client.
	 */
	void writeNotifications(PrintWriter out) {
		// Holding the list's lock across the write and the clear means a notification added
		// concurrently waits and goes out in the next response rather than being lost between
		// write and clear.
		synchronized(pushNotifications) {
			if (!pushNotifications.isEmpty()) {
				XMLUtil.openElement(out, "notifications");
				for(PushNotification n : pushNotifications) {
					out.print("<");
					out.print("notification");
					out.print(" ");
					out.print("moduleid");
					out.print("=\"");
					out.print(XMLUtil.quoteCharacters(n.getModuleId()));
					out.print("\" ");
					out.print("msgtype");
					out.print("=\"");
					out.print(XMLUtil.quoteCharacters(n.getMessageType()));
					out.print("\">");
					if (n.getMessage() != null) {
						try {
							// A message that fails to serialize is logged and its notification
							// element is written empty; it is still cleared with the rest.
							out.print(Base64.encodeObject((Serializable)n.getMessage(), Base64.GZIP));
						} catch (IOException e) {
							LOG.error("Error serializing message for write to client session.", e);
						}
					}
					XMLUtil.closeElement(out, "notification");
				}
				XMLUtil.closeElement(out, "notifications");
				// Clearing here makes each notification go out once, to whichever client response
				// is written first.
				pushNotifications.clear();
			}
		}
	}
	
	/**
	 * True unless the session has been invalidated.
	 */
	public boolean isValid() {
		return valid;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean shouldExpire() {
		// A negative interval disables expiry entirely.
		if (maxInactiveInterval >= 0) {
			long timeNow = System.currentTimeMillis();
			// Idle seconds are truncated, so 599.9 seconds idle counts as 599 and does not yet
			// meet the default of 600.
			int timeIdle = (int) ((timeNow - thisAccessedTime) / 1000L);
			return timeIdle >= maxInactiveInterval;
		}
		return false;
	}
	
	public void beginAccess() {
		// The previous access time becomes lastAccessedTime, so getLastAccessedTime reports the
		// access before the current one.
		lastAccessedTime = thisAccessedTime;
		thisAccessedTime = System.currentTimeMillis();
		set(this);
	}
	
	public void endAccess() {
		// A session stops being new only after its first access has ended.
		isNew = false;
		unset();
	}
	
	@Override
	public Object getAttribute(String s) {
		return attributes.get(s);
	}
	
	public Enumeration<String> getAttributeNames() {
		// Locking here only covers creating the enumeration; iterating it later walks the live key
		// set without the lock.
		synchronized(attributes) {
			return Collections.enumeration(attributes.keySet());
		}
	}
	
	/**
	 * Called whenever an item is placed into this session.
	 */
	private void bindValue(String key, Object value) {
		if (value instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener)value).valueBound( new HttpSessionBindingEvent(this, key));
		}
		if (value instanceof SessionLifecycleAttribute) {
			((SessionLifecycleAttribute)value).startup(context, this);
		}
	}
	
	/**
	 * Called whenever an item is removed from this session.
	 */
	private void unbindValue(String key, Object prev) {
		if (prev instanceof SessionLifecycleAttribute) {
			((SessionLifecycleAttribute)prev).shutdown();
		}
		if (prev instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener)prev).valueUnbound(new HttpSessionBindingEvent(this, key));	
		}
	}

	@Override
	public void removeAttribute(String s) {
		Object prev = attributes.remove(s);
		unbindValue(s, prev);
	}

	@Override
	public void setAttribute(String s, Object obj) {
		// Replacing a value unbinds the old one before binding the new one; if the same object is
		// stored again it is shut down and then started up again.
		Object prev = attributes.put(s, obj);
		unbindValue(s, prev);		
		bindValue(s, obj);
	}
	

	/**
	 * Collect all of the attributes that are session lifecycle attributes or binding listeners.
	 */
	private Map<String, Object> gatherSessionLifecycleAttributes() {
		Map<String, Object> sessionLifecycleAttributes = new HashMap<String, Object>();
		synchronized(attributes) {
			for(Map.Entry<String, Object> entry : attributes.entrySet()) {
				Object value = entry.getValue();
				// Only attributes with lifecycle or binding callbacks are collected, into a copy,
				// so callbacks run without holding the attributes lock.
				if (value instanceof SessionLifecycleAttribute || value instanceof HttpSessionBindingListener) {
					sessionLifecycleAttributes.put(entry.getKey(), value);
				}
			}
		}
		return sessionLifecycleAttributes;
	}
	
	/**
	 * Stores the gateway context and binds all lifecycle attributes of this session.
	 */
	public void startup(GatewayContext context) {
		// The context must be set before binding, because bindValue passes it to each
		// SessionLifecycleAttribute.startup.
		this.context = context;
		Map<String, Object> toStartup = gatherSessionLifecycleAttributes();
		for(Map.Entry<String, Object> entry : toStartup.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			try {
				// Each attribute is bound separately so that one failing attribute is logged and
				// does not stop the rest from starting.
				bindValue(name, value);
			} catch (Exception ex) {
				LOG.warn("Error starting up session attribute: " + entry.getKey(), ex);
			}
		}
	}

	/**
	 * Unbinds all lifecycle attributes of this session.
	 */
	public void shutdown() {
		// Attributes are only unbound, not removed, so the map still holds them after shutdown.
		Map<String, Object> toShutdown = gatherSessionLifecycleAttributes();
		for(Map.Entry<String, Object> entry : toShutdown.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			try {
				unbindValue(name, value);
			} catch (Exception ex) {
				LOG.warn("Error shutting down session attribute: " + entry.getKey(), ex);
			}
		}
	}
	
	@Override
	public void setMaxInactiveInterval(int max) {
		maxInactiveInterval = max;
	}
	
	@Override
	public int getScope() {
		// The scope is worked out by Gateway from this session.
		return Gateway.getSessionScope(this);
	}

	public ServletContext getServletContext() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @deprecated HttpSessionContext is deprecated.
	 */
	@Deprecated
	public HttpSessionContext getSessionContext() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated Replaced by getAttribute
	 */
	@Deprecated
	public Object getValue(String s) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated Replaced by getAttributeNames.
	 */
	@Deprecated
	public String[] getValueNames() {
		throw new UnsupportedOperationException();
	}
	

	/**
	 * @deprecated Replaced by setAttribute
	 */
	@Deprecated
	public void putValue(String s, Object obj) {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * @deprecated Replaced by removeAttribute
	 */
	@Deprecated
	public void removeValue(String s) {
		throw new UnsupportedOperationException();
	}
}
