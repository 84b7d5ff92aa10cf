/*
 * Files values under predicates and returns every value whose predicate accepts a given object.
 * Predicates are HashMap keys, so equal predicates share one list. Every map access made by the
 * public methods holds modLock.
 */
package com.garvozo.ignition.common.util;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimplePredicateMap<T, V> implements PredicateMap<T, V> {
	Object modLock = new Object();
	Map<Predicate<T>, List<V>> map = new HashMap<>();

	/**
	 * With create false this returns null for an unknown predicate, and callers hold modLock.
	 */
	protected <P extends Predicate<T>> List<V> getList(final P predicate, boolean create) {
		List<V> ret = map.get(predicate);
		if (ret == null && create) {
			ret = new ArrayList<>();
			map.put(predicate, ret);
		}
		return ret;
	}

	@Override
	public <P extends Predicate<T>> void add(final P predicate, final V value) {
		synchronized (modLock) {
			List<V> l = getList(predicate, true);
			l.add(value);
		}
	}

	@Override
	public <P extends Predicate<T>> void add(final P predicate, final List<V> value) {
		synchronized (modLock) {
			List<V> l = getList(predicate, true);
			l.addAll(value);
		}
	}

	/**
	 * Removes the values from every list and drops any predicate left with no values.
	 */
	@Override
	public void remove(final List<V> values) {
		synchronized (modLock) {
			Iterator<Map.Entry<Predicate<T>, List<V>>> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<Predicate<T>, List<V>> e = itr.next();
				e.getValue().removeAll(values);
				if (e.getValue().isEmpty()) {
					itr.remove();
				}
			}
		}
	}

	@Override
	public void remove(final V value) {
		remove(Arrays.asList(value));
	}

	/**
	 * A value filed under two matching predicates appears twice, and the result is a fresh list.
	 */
	@Override
	public Collection<V> get(final T object) {
		List<V> ret = new ArrayList<>();
		synchronized (modLock) {
			for (Map.Entry<Predicate<T>, List<V>> e : map.entrySet()) {
				if (e.getKey().apply(object)) {
					ret.addAll(e.getValue());
				}
			}
		}
		return ret;
	}

}
