/*
 * Carries one client message: type, cookie, scope, version and locale codes, plus two argument
 * stores, a map of single string values and a lazily created map of named value lists. Typed
 * getters parse single values on demand, and getIndexedArg reads across both stores.
 */
package com.garvozo.ignition.gateway.clientcomm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Message {

	/**
	 * Stays -1 until setType is called.
	 */
	private int type = -1;
	private String cookie;
	private int scope;
	private long version;
	private String[] localeCodes;
	
	private Locale locale;
	
	private HashMap<String , String> args = new HashMap<String, String>(8);
	private HashMap<String , List<String>> listArgs;
	
	public Message() {
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public long getVersion() {
		return version;
	}
	
	public void setVersion(long v) {
		this.version = v;
	}
	
	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}
	
	public void addArg(String name, String value) {
		args.put(name, value);
	}
	
	/**
	 * Creates the list map and each name's list on first use; values append in call order and
	 * duplicates are kept.
	 */
	public void addIndexedArg(String name, String value) {
		if (listArgs == null)
			listArgs = new HashMap<String, List<String>>(8);
		
		if (!listArgs.containsKey(name))
			listArgs.put(name, new ArrayList<String>(16));
		
		listArgs.get(name).add(value);
	}
	
	public int getArgLength() {
		return args.size();
	}
	
	public String getArg(String name) {
		return args.get(name);
	}
	
	public String getWrappedArg(String name) {
		String val = getArg(name);
		if (val == null)
			return "";
		else
			return val;
	}
	
	/**
	 * Returns null both for a missing name and for text that Long.parseLong rejects, such as
	 * "12a"; getIntArg does the same with Integer.parseInt.
	 */
	public Long getLongArg(String name) {
		try {
			String val = getArg(name);
			if (val == null) return null;
			return Long.parseLong(val);
		} catch (NumberFormatException ex) {
			return null;
		}
	}
	
	public Integer getIntArg(String name) {
		try {
			String val = getArg(name);
			if (val == null) return null;
			return Integer.parseInt(val);
		} catch (NumberFormatException ex) {
			return null;
		}
	}
	
	
	/**
	 * A name held only as a single value comes back as a new one-element list; if the name is also
	 * in the list store, that list wins; with neither, the result is null.
	 */
	public List<String> getIndexedArg(String name) {
		
		// If the argument exists as a single simple but not as a list, we make a new
		// list containing this value, and return that.
		
		if (args.containsKey(name) && (listArgs == null || !listArgs.containsKey(name))) {
			List<String> list = new ArrayList<String>(1);
			list.add(args.get(name));
			return list;
		}
		
		if (listArgs != null)
			return listArgs.get(name);
		return null;
	}
	
	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * With no locale codes the platform default is used, otherwise indexes 0 to 2 are taken as
	 * language, country and variant; the result is cached on the first call.
	 */
	public Locale getLocale() {
		if (locale == null) {
			locale = (localeCodes == null) ? Locale.getDefault() : new Locale(localeCodes[0], localeCodes[1], localeCodes[2]);			
		}
		return locale;
	}

	public void setLocaleCodes(String[] localeCode) {
		this.localeCodes = localeCode;
	}
}
