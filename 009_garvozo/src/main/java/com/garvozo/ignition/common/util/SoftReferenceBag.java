/*
 * Pools objects through soft references and hands back the most recently put live object first;
 * put ignores null and any object already held, compared by identity.
 */
package com.garvozo.ignition.common.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SoftReferenceBag<T> {
    // List used as stack
    private ArrayList<SoftReference<T>> list;
    private Logger log;

    public SoftReferenceBag() {
        list = new ArrayList<>();
        log = Logger.getLogger("Common.SoftReferenceBag");
    }

    public T take() {
        while (!list.isEmpty()) {
            // Cleared references are popped and dropped on the way down, so the stack shrinks even
            // when take returns null.
            SoftReference<T> ref = list.remove(list.size() - 1);
            T obj = ref.get();
            if (obj != null)
                return obj;
        }
        return null;
    }

    public void put(T obj) {
        if (obj == null)
            return;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (list.get(i).get() == obj) {
                log.warn("Object already in bag.", new Exception());
                return;
            }
        }
        list.add(new SoftReference<T>(obj));
    }
}
