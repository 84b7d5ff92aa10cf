/*
 * Flattens a queue of SearchObjectCursors into one Iterator of SearchObjects, walking nested
 * cursors depth first. hasNext() peeks at a one-element buffer without moving, while next()
 * returns the buffered value and then refills it through advance(). advance() drains the current
 * cursor, drops to the next queued cursor when one returns null, and suspends the current cursor
 * when it yields a nested one. onFinished() runs once, the first time hasNext() reports false,
 * whether the cursors ran dry or the progress listener was cancelled.
 */
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Aggregates one or more SearchObjectCursors.
 * 
 */
// TODO progress monitoring.
public class SearchObjectAggregator extends SearchObjectCursor implements Iterator<SearchObject>  {
	
	/**
	 * Queue of cursors still to be read; advance() both takes from and pushes back to its head.
	 */
	private LinkedList<SearchObjectCursor> cursors = new LinkedList<>();
	private SearchObjectCursor current = null;
	private SearchObject next = null;
	/**
	 * Stays true until the first peek or next, so cursors added through add() before iteration
	 * starts are still seen.
	 */
	private boolean first = true;
	private TaskProgressListener progress;
	private boolean isFinished = false;

	public SearchObjectAggregator() {
		this(null);
	}
	
	public SearchObjectAggregator(
			TaskProgressListener progress) {
		this.progress = progress;
	}
	
	public SearchObjectAggregator(
			TaskProgressListener progress,
			SearchObjectCursor... cursors) {
		this(progress);
		if (cursors != null) {
			this.cursors.addAll(Arrays.asList(cursors));
		}
	}
	
	private boolean isCancelled() {
		return progress != null && progress.isCanceled();
	}
	
	public void add(SearchObject object) {
		cursors.add(SearchObjectCursor.of(object));
	}
	
	public void add(SearchObjectCursor cursor) {
		cursors.add(cursor);
	}
	
	protected void onFinished() {
		// nothing done.
	}
	
	@Override
	public boolean hasNext() {
		SearchObject next = next(false);
		// Cancellation hides the remaining objects from hasNext() only; a direct next() call still
		// returns the buffered object.
		boolean hasNext = !isCancelled() && next != null;
		// isFinished keeps onFinished() from running more than once, even though hasNext() may be
		// called repeatedly after the end.
		if(!hasNext && !isFinished) {
			isFinished = true;
			onFinished();
		}
		return hasNext;
	}
	
	@Override
	public SearchObject next() {
		SearchObject next = next(true);
		if (next == null) {
			throw new NoSuchElementException();
		}
		else {
			return next;
		}
	}
	
	/**
	 * Primes the buffer on the first call, then returns the buffered object and refills the buffer
	 * only when advance is true.
	 */
	private SearchObject next(boolean advance) {
		if (first) {
			first = false;
			advance();
		}
		
		SearchObject returnValue = this.next;
		if (advance) {
			advance();
		}
		return returnValue;
	}
	
	private void advance() {
		SearchObject next = null;
		
		if (current == null) {
			if (!cursors.isEmpty()) {
				current = cursors.removeFirst();
			}
		}
		
		while (next == null && current != null) {
			Object o = current.next();
			// A null result means the current cursor is exhausted, so the next queued cursor takes
			// its place, or iteration ends when none is left.
			if (o == null) { 
				if (!cursors.isEmpty()) {
					current = cursors.removeFirst();
				}
				else {
					current = null;
				}
			}
			else if (o instanceof SearchObject) {
				next = (SearchObject) o;
			}
			else if (o instanceof SearchObjectCursor) {
				// The outer cursor goes back to the head of the queue so it resumes once the
				// nested one is drained. If cursor A yields x, then cursor B, then y, and B yields
				// z, the order is x, z, y.
				cursors.addFirst(current);
				current = (SearchObjectCursor) o;
			}
			else {
				throw new RuntimeException("Illegal type in SearchObjectCursor: "+o.getClass());
			}
		}
		
		this.next = next;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
}
