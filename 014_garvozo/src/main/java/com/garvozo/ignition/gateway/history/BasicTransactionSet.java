/*
 * Holds forward transactions and caches their summed data count; add and addAll mark the cache
 * stale, and getDataCount rebuilds it on its next call.
 */
package com.garvozo.ignition.gateway.history;

import java.util.ArrayList;
import java.util.Collection;

public class BasicTransactionSet extends ArrayList<ForwardTransaction> implements TransactionSet {
	
	private int cnt = -1;
	
	public BasicTransactionSet() {
		
	}

	public int getDataCount() {
		synchronized(this) {
			// Negative means stale; two transactions holding 3 and 5 items give 8.
			if (cnt < 0) {
				cnt = 0;
				for (ForwardTransaction t : this) {
					cnt += t.getData().getDataCount();
				}
			}
		}
		
		return cnt;
	}
	
	@Override
	public boolean add(ForwardTransaction o) {
		this.cnt = -1;
		return super.add(o);
	}
	
	@Override
	public boolean addAll(Collection<? extends ForwardTransaction> c) {
		this.cnt = -1;
		return super.addAll(c);
	}
}
