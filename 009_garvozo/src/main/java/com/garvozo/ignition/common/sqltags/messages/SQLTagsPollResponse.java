package com.garvozo.ignition.common.sqltags.messages;

import com.garvozo.ignition.common.model.values.Quality;

import java.io.Serializable;
import java.util.List;

/**
 * Container object representing a response to a poll request. It can hold
 * tag changes, value changes and finished writes.
 */
public class SQLTagsPollResponse implements Serializable {

    /**
     * No constructor fills these lists. Each stays null until its setter is called, so readers
     * must allow for null.
     */
    List<TagChange> tagChanges;
    List<PropertyChange> valueChanges;
    List<WriteOpDone> finishedWrites;

    public List<TagChange> getTagChanges() {
        return tagChanges;
    }

    public List<PropertyChange> getValueChanges() {
        return valueChanges;
    }

    public void setTagChanges(List<TagChange> tagChanges) {
        this.tagChanges = tagChanges;
    }

    public void setValueChanges(List<PropertyChange> valueChanges) {
        this.valueChanges = valueChanges;
    }

    /**
     * Represents a write operation that has finished, with its id and resulting quality.
     */
    public static class WriteOpDone implements Serializable {

        /**
         * Id of the write operation this result reports on.
         */
        long id;
        Quality result;

        public WriteOpDone(long id, Quality result) {
            this.id = id;
            this.result = result;
        }

        public long getId() {
            return id;
        }

        public Quality getResult() {
            return result;
        }

        @Override
        public String toString() {
            return String.format("WriteOpDone[id=%d, result=%s]", id, result);
        }
    }

    public List<WriteOpDone> getFinishedWrites() {
        return finishedWrites;
    }

    public void setFinishedWrites(List<WriteOpDone> finishedWrites) {
        this.finishedWrites = finishedWrites;
    }
}
