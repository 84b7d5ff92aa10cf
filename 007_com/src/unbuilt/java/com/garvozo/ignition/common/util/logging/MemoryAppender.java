/*
 * Keeps the most recent log events in a fixed-size ring array in memory. append writes at next
 * and, when the ring fills, advances first so the oldest event is dropped. The synchronized
 * readers copy the events out, either oldest to newest or, with filters, newest to oldest.
 */
package com.garvozo.ignition.common.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.List;

public class MemoryAppender extends AppenderBase<ILoggingEvent> {
	
	public static final String NAME = "MemoryAppender";
	
	int maxLength = 250;
	ILoggingEvent[] events = new ILoggingEvent[maxLength];
	
	int first = 0;
	int next = 0;
	public MemoryAppender() {
		setName(NAME);
	}
	
	protected void append(ILoggingEvent eventObject) {
		events[next] = eventObject;
		next = (next+1)%maxLength;
		// The ring is full when next catches up with first, so it holds at most maxLength minus 1
		// events; with 250, getSize stops at 249.
		if(next == first) {
			first = (first+1)%maxLength;
		}
	}
	
	public synchronized List<ILoggingEvent> getEvents() {
		int size = getSize();
		List<ILoggingEvent> list = new ArrayList<ILoggingEvent>(size);
		for(int c=0,i=first;c<size;c++,i = (i+1)%maxLength) {
			list.add(events[i]);
		}
		return list;
	}
	
	public synchronized List<ILoggingEvent> getEvents(int limit, String logNameMatch, Level minSeverity) {
		int size = getSize();
		List<ILoggingEvent> list = new ArrayList<ILoggingEvent>(size);
		
		if(logNameMatch != null)
			logNameMatch = logNameMatch.toLowerCase();
		
		// matches the most recent to oldest
		int start=next-1;
		if(start <0)
			start = maxLength-1;
		// Turns the newest index into a count that is walked upward and read as
		// events[maxLength-i]; with maxLength 250 and next 3, it reads indexes 2, 1 and 0, then
		// 249.
		start = maxLength-start;
		for(int c=0,m=0,i=start;c<size && m<limit;c++,i=i%maxLength+1) {
			ILoggingEvent event = events[maxLength-i];
			boolean match = true;
			if(logNameMatch != null && logNameMatch.length() > 0) {
				match &= event.getLoggerName().toLowerCase().contains(logNameMatch);
			}
			match &= event.getLevel().isGreaterOrEqual(minSeverity);
			if(match) {
				m++;
				list.add(event);
			}
		}
		return list;
	}

	public synchronized void resize(int newSize) {
		if (newSize>0) {
			// Re-appending the copied events keeps the newest newSize minus 1 when there are more
			// events than the new ring can hold.
			List<ILoggingEvent> eventList = getEvents();
			events = new ILoggingEvent[newSize];
			maxLength = newSize;
			next = 0;
			first = 0;
			for(ILoggingEvent ev: eventList) {
				append(ev);
			}
		}
	}
	
	public synchronized void clear() {
		events = new ILoggingEvent[maxLength];
		next = 0;
		first = 0;
	}

	public int getSize() {
		int size;
		if(next >= first) {
			size = next - first;
		} else {
			size = maxLength-first+next;
		}
		return size;
	}
	
	public void close() {
		// do nothing
	}

	public boolean requiresLayout() {
		return false;
	}
}
