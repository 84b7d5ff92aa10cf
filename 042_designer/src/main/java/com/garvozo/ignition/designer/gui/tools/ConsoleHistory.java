package com.garvozo.ignition.designer.gui.tools;

import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

/**
 * A fixed-size FIFO list of command history objects, with the ability to traverse the history as a user would want.
 */
public class ConsoleHistory {
  private String                    last = "";
  private EvictingList<String> history;
  private int               index;

  public ConsoleHistory(int items) {
    history = new EvictingList<>(items);
  }

  /**
   * Add a new item to the command history. Reset the traversal index beyond the bottom of the list.
   *
   * @param line the added line
   */
  public void append(String line) {
    if (StringUtils.isBlank(line)) {
      return;
    }
    // Consecutive duplicates are stored once, but the index still resets, so Up starts again from
    // the newest entry.
    if (!StringUtils.equals(line, last)) {
      last = line;
      history.add(line);
    }
    // Puts the index one past the last entry, so the first historyUp returns the newest line.
    index = history.size();
  }

  /**
   * Retrieve the previous item in the history list.
   *
   * @return the previous line of the history, or null if empty
   */
  public String historyUp() {
    if (!history.isEmpty()) {
      // Stops at the oldest entry: once at 0, more Up presses keep returning the first item.
      return history.get(index = Math.max(0, index - 1));
    }

    return null;
  }

  /**
   * Retrieve the next item in the history list.
   *
   * @return the next line in history. If non-empty but at the end, then an empty string. If history is empty, null.
   */
  public String historyDown() {
    if (!history.isEmpty()) {
      // Stops at size, one past the end; at that point an empty string is returned so the caller
      // can clear the input line.
      if (index < history.size()) {
        index++;
      }

      if (index <= history.size() - 1) {
        return history.get(index);
      }

      return "";
    }

    return null;
  }

  private static class EvictingList<T> extends LinkedList<T> {
    private final int size;

    public EvictingList(int size) {
      this.size = size;
    }

    @Override
    public boolean add(T o) {
      // Keeps the list at a fixed capacity by dropping the oldest entry. With a capacity of 0,
      // removeFirst on the empty list throws NoSuchElementException.
      if (size() == size) {
        removeFirst();
      }
      return super.add(o);
    }
  }
}
