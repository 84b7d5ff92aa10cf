package com.garvozo.ignition.gateway.clientcomm;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * ClientReqSession provides access to the client's session information on the gateway. The session
 * of the current request is held per thread.
 */
public abstract class ClientReqSession implements HttpSession {

	/**
	 * Holds the session of the request currently being handled. Each thread sees only the value
	 * that it set itself.
	 */
	private static final ThreadLocal<ClientReqSession> current = new ThreadLocal<ClientReqSession>();

	public abstract void addNotification(String key, String msgId, Serializable param);

	public abstract int getScope();

	public abstract String getPublicId();

	public static boolean exists() {
		return current.get() != null;
	}

	public abstract Locale getLocale();

	public abstract void setMessageFilter(String moduleId, MessageFilter filter);

	public static ClientReqSession get() {
		return ClientReqSession.current.get();
	}

	/**
	 * Rejects null. Use unset to clear the value.
	 */
	protected static void set(ClientReqSession session) {
		if (session == null) {
            throw new IllegalArgumentException("Argument session can not be null");
		}
		current.set(session);
	}

	/**
	 * Stores null, so exists() returns false and get() returns null on this thread afterwards.
	 */
	protected static void unset() {
		current.set(null);
	}

	
}
