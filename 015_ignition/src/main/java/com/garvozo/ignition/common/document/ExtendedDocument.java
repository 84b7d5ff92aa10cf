package com.garvozo.ignition.common.document;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides a view of {@link Document} implementation that stores local changed and removed members internally,
 * only cloning the parent Document when a {@link DocumentElement} needs to be modified.
 *
 * @this {@link ExtendedDocument} is only to be used as transient, in-memory proxy for shallow copy / local delta
 * storage of the delegate {@link Document}
 * <br><br>
 **/
public class ExtendedDocument extends Document {
    private static final long serialVersionUID = 747679319308857666L;

    /**
     * Never written to; every change goes into the inherited local members or removedMembers, so
     * reads fall through to it only for keys that are not held locally and not removed.
     */
    private final Document delegate; // immutable, use ExtendedDocument from here on out if you need mutability
    /**
     * Created lazily on the first remove; null means nothing has been hidden from the delegate.
     * Each lookup checks it before the delegate.
     */
    private @Nullable Set<String> removedMembers;
    /**
     * Cached logical size: delegate entries minus removed ones plus keys added locally. size() and
     * the iterators rely on add and remove keeping it exact.
     */
    private int entrySize;

    /**
     * Wraps the passed {@link Document} in an instance of {@link ExtendedDocument}
     * <br><br>
     * NOTE: Passing in another instance of {@link ExtendedDocument} will wrap it's internal delegate instead of
     * double-wrapping, and any locally stored {@link DocumentElement}s will be deep-copied into the new extension
     *
     * @param document {@link Document} the document to be wrapped in the extension
     *
     * @return a new instance of {@link ExtendedDocument}
     */
    public static Document extend(Document document) {
        return new ExtendedDocument(document);
    }

    private ExtendedDocument(Document delegate) {
        // Taken from the wrapped document's size(), which for an extension is already its own
        // logical count, so the delta being copied below is counted once.
        this.entrySize = delegate.size();
        if (delegate instanceof ExtendedDocument) {
            ExtendedDocument ed = (ExtendedDocument) delegate;
            // Wraps the innermost delegate, so chains never grow deeper than one level.
            this.delegate = ed.delegate;
            if (ed.removedMembers != null) {
                // Copied rather than shared, so removals in either extension stay invisible to the
                // other.
                this.removedMembers = new HashSet<>(ed.removedMembers);
            }
            // push cloned local members down - keep in mind they may also be extensions
            ed.members.forEach((key, element) -> super.add(key, element.deepCopy()));
        } else {
            this.delegate = delegate;
        }
    }

    /**
     * Builds an independent plain document by applying, in order, the removals and then the local
     * members over a deep copy of the delegate; local values overwrite delegate ones with the same
     * key.
     */
    private Document collapse() {
        Document copy = delegate.deepCopy();
        if (removedMembers != null) {
            removedMembers.forEach(copy::remove);
        }
        members.forEach((key, element) -> copy.add(key, element.deepCopy()));
        return copy;
    }

    @Override
    public Document deepCopy() {
        return collapse();
    }

    @Override
    protected Set<Map.Entry<String, DocumentElement>> unsafeEntrySet() {
        // The unsafe view hands out the delegate's entries as they are, with no extension wrapping
        // and no local caching.
        return new ExtendedDocumentEntrySet(false);
    }

    @Override
    public void add(String property, DocumentElement value) {
        // Counted before the put, because a key already visible either locally or in the delegate
        // must not grow the size.
        if (!has(property)) {
            entrySize++;
        }
        super.add(property, value);
        if (removedMembers != null) {
            // Re-adding a removed key clears the mark so reads no longer treat it as missing.
            removedMembers.remove(property);
        }
    }

    @Override
    public DocumentElement remove(String property) {
        // A second remove of the same key returns null and leaves the size unchanged.
        if (removed(property)) {
            return null;
        } else {
            if (removedMembers == null) {
                removedMembers = new HashSet<>();
            }
            // The key is marked removed first, so it stays hidden even when it lives only in the
            // delegate.
            removedMembers.add(property);
        }

        // key may or may not be present locally, either way we'll return (and dismantle if necessary) the first found;
        // local first
        DocumentElement element = super.remove(property);
        if (element != null) {
            // Returns here without consulting the delegate; a key both held locally and in the
            // delegate is decremented once.
            entrySize--;
            return element;
        }
        DocumentElement delegateElement = delegate.get(property);
        if (delegateElement != null) {
            entrySize--;
        }
        // if its a Document or DocumentArray, return it as an extension
        if (delegateElement instanceof Document) {
            // Handed back wrapped, so the caller can change the returned container without
            // touching the shared delegate.
            return extend((Document) delegateElement);
        } else if (delegateElement instanceof DocumentArray) {
            return ExtendedDocumentArray.extend((DocumentArray) delegateElement);
        }
        return delegateElement; // can return null for removes that have no match
    }

    @Override
    public Set<Map.Entry<String, DocumentElement>> entrySet() {
        // Iterating this view copies delegate containers into local storage as a side effect, see
        // ExtendedDocumentMapIterator.
        return new ExtendedDocumentEntrySet(true);
    }

    @Override
    public Set<String> keySet() {
        return new ExtendedDocumentKeySet();
    }

    @Override
    public int size() {
        return entrySize;
    }

    @Override
    public boolean has(String memberName) {
        if (super.has(memberName)) {
            return true;
        }
        // A local hit wins over the removed mark; add clears the mark anyway, so both are never
        // set together.
        if (removedMembers != null && removedMembers.contains(memberName)) {
            return false;
        }
        return delegate.has(memberName);
    }

    @Override
    public DocumentElement get(String memberName) {
        if (removed(memberName)) {
            return null;
        }
        if (super.has(memberName)) {
            return super.get(memberName);
        }
        // The first read of a delegate container stores an extension locally, so later reads and
        // edits hit that same object.
        return cloneAndSetLocal(memberName, delegate.get(memberName));
    }

    // Knows which DocumentElement implementation is being handed in, returns a typed instance of that that is
    // an extension of it
    private <T extends DocumentElement> @Nullable T cloneAndSetLocal(String memberName, T element) {
        if (element == null) {
            return null;
        }

        // containers are wrapped as extensions and stored locally; primitives are returned as-is
        if (element instanceof Document) {
            Document extended = extend((Document) element);
            add(memberName, extended);
            return (T) extended;
        } else if (element instanceof DocumentArray) {
            DocumentArray docArray = ExtendedDocumentArray.extend((DocumentArray) element);
            add(memberName, docArray);
            return (T) docArray;
        }
        return element;
    }

    @Override
    public DocumentPrimitive getAsDocumentPrimitive(String memberName) {
        // Removed or local keys are answered by the local map alone, so a removed key never falls
        // through to the delegate.
        if (removed(memberName) || super.has(memberName)) {
            return super.getAsDocumentPrimitive(memberName);
        } else {
            return cloneAndSetLocal(memberName, delegate.getAsDocumentPrimitive(memberName));
        }
    }

    @Override
    public DocumentArray getAsDocumentArray(String memberName) {
        if (removed(memberName) || super.has(memberName)) {
            return super.getAsDocumentArray(memberName);
        } else {
            return cloneAndSetLocal(memberName, delegate.getAsDocumentArray(memberName));
        }
    }

    @Override
    public Document getAsDocument(String memberName) {
        if (removed(memberName) || super.has(memberName)) {
            return super.getAsDocument(memberName);
        } else {
            return cloneAndSetLocal(memberName, delegate.getAsDocument(memberName));
        }
    }

    private boolean removed(String memberName) {
        if (removedMembers == null) {
            return false;
        }
        return removedMembers.contains(memberName);
    }

    //**** inner classes for supporting set and iterators
    private class ExtendedDocumentEntrySet extends AbstractSet<Map.Entry<String, DocumentElement>> {

        private final boolean safeCopies;

        private ExtendedDocumentEntrySet(boolean safeCopies) {
            this.safeCopies = safeCopies;
        }

        @Override
        public @NonNull Iterator<Map.Entry<String, DocumentElement>> iterator() {
            // The delegate's entries come first and skip keys that are shadowed locally or
            // removed; the local entries follow.
            return new ExtendedDocumentMapIterator(
                safeCopies,
                delegate.entrySet().iterator(),
                () -> members.entrySet().iterator(),
                // local copies take precedence, also don't pass found copies that are flagged removed
                entry -> !members.containsKey(entry.getKey()) && !removed(entry.getKey()));
        }

        @Override
        public int size() {
            // The cached count is reported rather than counting through the iterator.
            return ExtendedDocument.this.entrySize;
        }
    }

    private class ExtendedDocumentKeySet extends AbstractSet<String> {

        @Override
        public int size() {
            return ExtendedDocument.this.entrySize;
        }

        @Override
        public @NonNull Iterator<String> iterator() {
            return new ExtendedDocumentIterator<>(
                delegate.keySet().iterator(),
                () -> members.keySet().iterator(),
                key -> has(key) && !members.containsKey(key));
        }
    }

    private class ExtendedDocumentMapIterator extends ExtendedDocumentIterator<Map.Entry<String, DocumentElement>> {

        private final boolean safeCopies;

        private ExtendedDocumentMapIterator(boolean safeCopies,
                                            Iterator<Map.Entry<String, DocumentElement>> firstIter,
                                            Supplier<Iterator<Map.Entry<String, DocumentElement>>> secondIterSupplier,
                                            Function<Map.Entry<String, DocumentElement>, Boolean> filter) {
            super(firstIter, secondIterSupplier, filter);
            this.safeCopies = safeCopies;
        }

        @Override
        public Map.Entry<String, DocumentElement> next() {
            Map.Entry<String, DocumentElement> entry = super.next();
            // Only entries from the delegate are wrapped and stored locally; local entries are
            // already owned by this document.
            if (safeCopies && onFirstIterator()) {
                DocumentElement clone = cloneAndSetLocal(entry.getKey(), entry.getValue());
                return new DocumentEntry(entry.getKey(), clone);
            }

            return entry;
        }

        private class DocumentEntry implements Map.Entry<String, DocumentElement> {

            private final String key;
            private DocumentElement element;

            private DocumentEntry(String key, DocumentElement element) {
                this.key = key;
                this.element = element;
            }

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public DocumentElement getValue() {
                return element;
            }

            @Override
            public DocumentElement setValue(DocumentElement value) {
                // Writes through to the outer document, so that an entry's new value lands in
                // local storage.
                ExtendedDocument.this.add(key, value);
                element = value;
                return value;
            }
        }
    }

    /**
     * Walks the first iterator through the filter, then the second without filtering. The second
     * iterator is created only once the first is exhausted, because entries cached while walking
     * the first land in that same local map.
     */
    private class ExtendedDocumentIterator<T> implements Iterator<T> {

        private final Iterator<T> firstIter;
        private Iterator<T> secondIter;
        private final Supplier<Iterator<T>> secondIterSupplier;
        private final Function<T, Boolean> filter;

        private int counter;
        private boolean valueReady = false;
        private boolean firstIterator = false;
        private T nextItem;

        private ExtendedDocumentIterator(
            Iterator<T> firstIter,
            Supplier<Iterator<T>> secondIterSupplier,
            Function<T, Boolean> filter
        ) {
            this.firstIter = firstIter;
            this.secondIterSupplier = secondIterSupplier;
            this.filter = filter;
        }

        @Override
        public boolean hasNext() {
            if (valueReady) {
                return true;
            }

            while(firstIter.hasNext()) {
                T next = firstIter.next();
                if (Boolean.TRUE.equals(filter.apply(next))) {
                    nextItem = next;
                    firstIterator = true;
                    valueReady = true;
                    counter++;
                    return true;
                }
            }

            if (secondIter == null) {
                secondIter = secondIterSupplier.get();
            }

            // Limits output to entrySize items in total, which keeps delegate containers that were
            // cached locally while walking the first iterator from being returned a second time.
            if (secondIter.hasNext() && counter < entrySize) {
                nextItem = secondIter.next();
                firstIterator = false;
                valueReady = true;
                counter++;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public T next() {
            // hasNext() prepares the next item if one isn't ready yet
            if (hasNext() && valueReady) {
                valueReady = false;
                return nextItem;
            }
            throw new NoSuchElementException();
        }

        public boolean onFirstIterator() {
            return firstIterator;
        }
    }
}
