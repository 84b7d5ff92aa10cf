/*
 * Fans one value out to several subscription items so that a single read can feed every item that
 * shares it. Items are kept in a linked list ordered by ascending sampling rate, so the front item
 * supplies the node id, address and sampling rate this aggregate reports, and setValue hands the
 * same DataValue to each member. List access goes through itemsLock, while the address object has
 * its own lock, so getting or setting it never waits on the list.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.LinkedList;
import java.util.ListIterator;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * Some drivers will sort tags into read groups, we ensure the data from those reads gets pushed to the subscription items
 * by making an item that will push to all of the relevant items.
 */
public class AggregateSubscriptionItem implements SubscriptionItem {

    /**
     * Kept in ascending sampling-rate order by addItem; the constructor's item starts the list, so
     * it stays non-empty until removeItem empties it.
     */
    private LinkedList<SubscriptionItem> items = new LinkedList<SubscriptionItem>();
    private final Object itemsLock = new Object();

    private Object addressObject;
    private final Object addressObjectLock = new Object();

    /**
     * Seeds the list with one item, so the getters report that item's values until others are
     * added.
     */
    public AggregateSubscriptionItem(SubscriptionItem item){
        synchronized(itemsLock){
            items.add(item);
        }
    }

    @Override
    public NodeId getNodeId() {
        NodeId id;
        synchronized(itemsLock){
            // Index 0 holds the lowest sampling rate, so the identity reported is that of the
            // fastest item; an empty aggregate yields null.
            id = (items.isEmpty()) ? null : items.get(0).getNodeId();
        }
        return id;
    }

    @Override
    public String getAddress() {
        String s;
        synchronized(itemsLock){
            s = !items.isEmpty() ? items.get(0).getAddress() : null;
        }
        return s;
    }

    @Override
    public void setValue(DataValue value) {
        synchronized(itemsLock) {
            // Pushes the same DataValue to each member while holding the lock, so an add or remove
            // cannot change the list mid-loop.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setValue(value);
            }
        }
    }

    /**
     * Inserts so the rates stay ascending: a rate at or below the first goes to the front, one at
     * or above the last goes to the end, and one strictly between goes before the first member
     * with a higher rate. With rates 100, 500, 1000 and a new 500, the iterator passes 100 and 500
     * and inserts before 1000.
     */
    public void addItem(SubscriptionItem item){
        synchronized(itemsLock){
            if(items.isEmpty()){
                items.add(item);
            }
            else if(item.getSamplingRate() <= items.getFirst().getSamplingRate()){
                items.addFirst(item);
            }
            else if(item.getSamplingRate() < items.getLast().getSamplingRate()){
				// Only reached when the new rate is below the last member's rate, so the loop
				// always finds a larger rate and done ends true.
				final ListIterator<SubscriptionItem> iter = items.listIterator();
                boolean done = false;
                while(iter.hasNext()){
                    SubscriptionItem next = iter.next();
                    if(item.getSamplingRate() < next.getSamplingRate()){
                        // Steps back over the larger item so that add places the new item in front
                        // of it.
                        iter.previous();
                        iter.add(item);
                        done = true;
                        break;
                    }
                }
                assert done;
            }
            else{
                items.addLast(item);
            }
        }
    }

    public boolean removeItem(SubscriptionItem item){
        boolean remove;
        synchronized(itemsLock){
            remove = items.remove(item);
        }
        return remove;
    }

    public LinkedList<SubscriptionItem> getItems() {
        LinkedList items_;
        synchronized(itemsLock) {
            items_ = items;
        }
        return items_;
    }

    @Override
    public int getSamplingRate() {
        int i;
        synchronized(itemsLock){
            // Reports -1 when empty, otherwise the front item's rate, which is the lowest.
            i = (!items.isEmpty()) ? items.get(0).getSamplingRate() : -1;
        }
        return i;
    }

    public boolean isEmpty(){
        boolean empty;
        synchronized(itemsLock){
            empty = items.isEmpty();
        }
        return empty;
    }

    @Override
    public Object getAddressObject() {
        Object addressObject;
        synchronized(addressObjectLock) {
            addressObject = this.addressObject;
        }
        return addressObject;
    }

    @Override
    public void setAddressObject(Object obj) {
        synchronized(addressObjectLock) {
            this.addressObject = obj;
        }
    }

    @Override
    public String toString(){
        synchronized (itemsLock) {
            if (items.isEmpty()) {
                return "AggregateSubscriptionItem[empty]";
            }
            return String.format("AggregateSubscriptionItem[%s item(s) @ %sms]",
                    items.size(),
                    items.get(0).getSamplingRate());
        }
    }

    /**
     * hashCode and equals keep Object identity and are final, so no subclass can make two
     * aggregates with the same members compare equal.
     */
    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }
	
	
}
