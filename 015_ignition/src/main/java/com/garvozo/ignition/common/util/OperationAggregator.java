/*
 * Groups a list's elements by a caller-supplied key, lets callers work on each group and store one
 * result per element, then returns the results in the original list order. put records each
 * element with its original index, either in the per-key group map or, when the validator returns
 * a non-null result, in a separate invalid set that keeps that result. Callers iterate the groups,
 * read getValues, and answer with setResults or setErrorResult. getResults then scatters every
 * stored result back by index, and elements whose group got no result come back as null.
 */
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
   Splits an incoming list into groups by key so that operations can be run
   per group, then reassembles the results in the original order.
 */
public class OperationAggregator<T, K, R> implements Iterable<AggregationSet<T, K, R>>
{

    protected Map<K, AggregationSet<T, K, R>> breakup = new HashMap<>();

    /**
     * Holds elements rejected by the validator; it is kept out of breakup, so iteration and
     * getKeys never expose it.
     */
    private final AggregationEntry invalidEntries = new AggregationEntry(null);

    /**
     * Length of the list from the latest put, used to size the array built in getResults.
     */
    int size = 0;

    public OperationAggregator()
    {
    }

    public void put(List<T> values, KeyProvider<T, K> provider)
    {
        put(values, provider, null);
    }
    public void put(List<T> values, KeyProvider<T, K> provider, OperationAggregator.InputValidator<T, R> validator)
    {
        if (provider == null)
            throw new IllegalArgumentException("Null KeyProvider");
        if(values != null)
        {
            this.size = values.size();
            for (int i = 0; i < values.size(); i++)
            {
                T val = values.get(i);
                // The key is computed before validation, so the provider also sees elements that
                // end up rejected.
                K key = provider.getKey(val);
                R valRes;
                // A non-null validator return marks the element invalid and becomes its final
                // result; a null return sends it to a key group.
                if (validator != null && (valRes = validator.validateEntry(val)) != null)
                {
                    ValueEntry valEntry = new ValueEntry(i, val);
                    valEntry.result = valRes;
                    this.invalidEntries.getEntries().add(valEntry);
                }
                else
                {
                    // The cast holds because put stores only AggregationEntry instances in
                    // breakup.
                    AggregationEntry entry = (AggregationEntry) this.breakup.get(key);

                    if (entry == null)
                    {
                        entry = new AggregationEntry(key);
                        this.breakup.put(key, entry);
                    }

                    entry.getEntries().add(new ValueEntry(i, val));
                }


            }
        }
    }

    public List<R> getResults()
    {
        // Example: keys X, Y, X for elements 0, 1, 2 give groups X=[0,2] and Y=[1]; setResults on
        // X with [r0, r2] fills slots 0 and 2, and slot 1 stays null unless Y is answered.
        Object[] results = new Object[this.size];

        for(AggregationSet<T, K, R> set: this)
        {
            for(ValueEntry v: ((AggregationEntry)set).getEntries())
            {
                results[v.index] = v.result;
            }
        }
        //first block is for the valid entries
        //second block is for the invalid entries
        for(ValueEntry v: this.invalidEntries.getEntries())
        {
            results[v.index] = v.result;
        }
        List<R> retVal = new ArrayList<>();
        for(int i = 0; i < results.length; i++)
        {
            retVal.add((R)results[i]);
        }

        return retVal;
    }

    public Set<K> getKeys()
    {
        return breakup.keySet();
    }
    public Iterator<AggregationSet<T, K, R>> iterator()
    {
        return breakup.values().iterator();
    }

    protected class ValueEntry
    {
        public int index;
        public T value;
        public R result;

        public ValueEntry(int index, T value)
        {
            this.index=index;this.value=value;
        }
    }

    protected class AggregationEntry implements AggregationSet<T, K, R>
    {
        private final List<ValueEntry> entries;
        private final K key;

        public AggregationEntry(K key)
        {
            this.key = key;
            this.entries = new ArrayList<>();
        }
        protected List<ValueEntry> getEntries()
        {
            return entries;
        }
        public K getKey()
        {
            return key;
        }

        public List<T> getValues()
        {
            List<T> retVal = new ArrayList<>();

            for(int i = 0; i < entries.size(); i++)
            {
                retVal.add(entries.get(i).value);
            }

            return retVal;
        }


        /**
         * Results pair with entries by position, in the same order getValues returns the values.
         */
        public void setResults(List<R> values)
        {
            if(values == null || values.size() != entries.size())
                throw new IllegalArgumentException(String.format("Bounds of result set does not match that of value set. (%d in vs %d expected)", values == null ? 0 : values.size(), entries.size()));

            for(int i = 0; i < entries.size(); i++)
            {
                entries.get(i).result = values.get(i);
            }

        }

        @Override
        public void setErrorResult(R value)
        {
            // Every element of the group gets the same result value.
            for(ValueEntry entry : entries)
            {
                entry.result = value;
            }

        }
    }

    public interface KeyProvider<T, K>
    {
        K getKey(T value);
    }

    public interface InputValidator<T, R>
    {
        R validateEntry(T value);
    }

}
