/*
 * Keeps the last N non-blank entered lines in a bounded list and walks a cursor over them for
 * up/down recall; append puts the cursor one past the newest entry.
 */
package com.garvozo.ignition.designer.gui.tools;

import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

/**
 * A class to remember previous commands/expressions and iterate over them.
 */
public class ConsoleHistory {

    private EvictingList<String> history;
    private String last = "";
    private int index;

    public ConsoleHistory(int items) {
        history = new EvictingList<>(items);
    }

    public void append(String line) {
        if (StringUtils.isBlank(line)) {
            return;
        }

        // Only a repeat of the immediately previous line is skipped, so "a, a" stores one entry
        // but "a, b, a" stores three.
        if (!StringUtils.equals(line, last)) {
            last = line;
            history.add(line);
        }

        index = history.size();
    }

    public String historyUp() {
        if (history.size() > 0) {
            // The cursor stops at 0: with [a, b] after an append, up gives b, then a, then a
            // again.
            return history.get(index = Math.max(0, index-1));
        }
        return null;
    }

    public String historyDown() {
        if (history.size() > 0) {
            if (index < history.size()) {
                index++;
            }

            if (index <= history.size()-1) {
                return history.get(index);
            }

            // Stepping past the newest entry yields an empty string so the caller can clear its
            // input; null only means the history is empty.
            return "";
        }
        return null;
    }


    /**
     * A LinkedList extension which caps out at a maximum size, providing a rolling window of values.
     * @see java.util.LinkedList
     */
    private static class EvictingList<T> extends LinkedList<T> {

        private final int size;

        public EvictingList(int size) {
            this.size = size;
        }

        @Override
        public boolean add(T o) {
            if (size() == size) {
                removeFirst();
            }
            return super.add(o);
        }
    }

}
