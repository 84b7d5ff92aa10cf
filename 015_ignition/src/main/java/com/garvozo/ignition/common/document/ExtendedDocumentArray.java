package com.garvozo.ignition.common.document;

import java.util.Iterator;

/**
 * Provides a view of {@link DocumentArray} implementation that stores local changes internally in a
 * {@link DocumentElementDiffTree}, only cloning the parent DocumentArray if a {@link DocumentElement} needs to be
 * modified
 * <br><br>
 *
 * @see {@link ExtendedDocument}
 *
 * @this {@link ExtendedDocumentArray} is only to be used as transient, in-memory proxy for shallow copy / local delta
 * storage of a delegate {@link DocumentArray}
 * <br><br>
 */
public class ExtendedDocumentArray extends DocumentArray {
    private static final long serialVersionUID = 2281183789473140036L;

    private final DocumentElementDiffTree diffTree;

    /**
     * Wraps the passed {@link DocumentArray} in an instance of {@link ExtendedDocumentArray}
     * <br><br>
     * NOTE: Passing in another instance of {@link ExtendedDocumentArray} will clone its internal diff tree instead of
     * double-wrapping
     *
     * @param array {@link DocumentArray} the array to be wrapped in the extension
     *
     * @return a new instance of {@link ExtendedDocumentArray}
     */
    public static DocumentArray extend(DocumentArray array) {
        return new ExtendedDocumentArray(array);
    }

    private ExtendedDocumentArray(DocumentArray array) {
        // Initial capacity only; the base storage is not used and all content lives in the diff
        // tree.
        super(0);
        if (array instanceof ExtendedDocumentArray) {
            // Copying the diff tree keeps the two extensions independent, with no double wrapping.
            this.diffTree = DocumentElementDiffTree.Companion.clone(((ExtendedDocumentArray) array).diffTree);
        } else {
            this.diffTree = DocumentElementDiffTree.Companion.create(array);
        }
    }

    // eagerly build collapsed array copy
    private DocumentArray collapse() {
        // Sized from the logical length, so adding all elements does not trigger a resize.
        DocumentArray clone = new DocumentArray(size());
        // Each element is deep-copied, so the result shares nothing with the diff tree or its
        // source.
        diffTree.forEach(e -> clone.add(e.deepCopy()));
        return clone;
    }

    @Override
    public DocumentArray deepCopy() {
        return collapse();
    }

    @Override
    public void add(DocumentElement element) {
        diffTree.add(element);
    }

    @Override
    public void addAll(DocumentArray array) {
        // Appends one element at a time through the tree, in the order the source array iterates.
        array.forEach(diffTree::add);
    }

    @Override
    public DocumentElement set(int index, DocumentElement element) {
        return diffTree.set(index, element);
    }

    @Override
    public boolean remove(DocumentElement element) {
        return diffTree.remove(element);
    }

    @Override
    public DocumentElement remove(int index) {
        return diffTree.remove(index);
    }

    @Override
    public boolean contains(DocumentElement element) {
        return diffTree.contains(element);
    }

    @Override
    public int size() {
        return diffTree.getSize();
    }

    @Override
    public Iterator<DocumentElement> iterator() {
        return diffTree.iterator();
    }

    @Override
    protected Iterator<DocumentElement> unsafeIterator() {
        return diffTree.unsafeIterator();
    }

    @Override
    public DocumentElement get(int i) {
        // A container element is wrapped as an extension and written back into the tree at the
        // same index, so edits made through the returned object persist and later gets return that
        // same wrapper.
        DocumentElement element = diffTree.get(i);
        if (element != null) {
            if (element instanceof DocumentArray) {
                DocumentArray clone = ExtendedDocumentArray.extend((DocumentArray) element);
                diffTree.set(i, clone);
                return clone;
            } else if (element instanceof Document) {
                Document clone = ExtendedDocument.extend((Document) element);
                diffTree.set(i, clone);
                return clone;
            }
        }

        return element;
    }
}
