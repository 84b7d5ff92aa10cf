package com.garvozo.ignition.gateway.util;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of List that consists of the same value repeated for every index
 * up to its size. <BR>
 * Modifications of the list are supported and remembered, but only for the index that is changed.
 * The same object is used for all rows, and changes to particular rows are kept in a HashMap
 * instead of a List full of the same value.
 *
 * @param <E> the element type
 */
public class RepeatValueList<E> extends AbstractList<E> {
	private E value = null;
	int size = 0;
	Map<Integer,E> valueOverrideMap = null;
	
	public RepeatValueList(E value, int size){
		this.value = value;	
		this.size = size;
	}
	
	public E get(int index) {
		if(valueOverrideMap != null && valueOverrideMap.containsKey(index))
			return valueOverrideMap.get(index);
		return value;
	}
	
	public int size(){
		return size;
	}
	
	public E set(int index, E element){
		E ret = get(index);
		// get runs before the bounds check, so an out-of-range index reads the shared value and
		// the exception is thrown before anything is stored.
		if(index < 0 || index >= this.size){
			throw new IndexOutOfBoundsException();
		}
		// The override map is created lazily, so a list that is never changed keeps only the one
		// shared value.
		if(valueOverrideMap == null)
			valueOverrideMap = new HashMap<Integer,E>();
		valueOverrideMap.put(index,element);
		return ret;
		
	}
	
	public void add(int index, E element){
		//super limited adding that only adds to the good end of the list
		if(index < this.size()){
			throw new UnsupportedOperationException("This list only supports adding elements at the end.");
		}
		// lame but simple
		this.size++;
		this.set(index, element);
	}
	
	
}
