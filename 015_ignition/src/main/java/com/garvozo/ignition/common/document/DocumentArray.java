package com.garvozo.ignition.common.document;

import com.garvozo.ignition.common.gson.JsonArray;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Ordered list of elements. The scalar getters work only when the array holds exactly one element.
 */
public class DocumentArray extends DocumentElement implements Iterable<DocumentElement>, DiffTree.Producer<DocumentElement> {

    /**
     * Underlying storage.
     */
    protected final List<DocumentElement> elements;

    /**
     * Creates an empty DocumentArray.
     */
    public DocumentArray() {
        elements = new ArrayList<>();
    }

    /**
     * Creates an empty DocumentArray.
     */
    public DocumentArray(int capacity) {
        // The capacity is a sizing hint; the array starts empty.
        elements = new ArrayList<>(capacity);
    }

    public DocumentArray(JsonArray json) {
        elements = new ArrayList<>(json.size());
        // Element order follows the JSON array.
        json.forEach(e -> elements.add(fromJson(e)));
    }

    @Override
    public DocumentArray deepCopy() {
        // Presizes the copy when there is something to copy. Each element is copied recursively.
        if (!elements.isEmpty()) {
            DocumentArray result = new DocumentArray(elements.size());
            for (DocumentElement element : elements) {
                result.add(element.deepCopy());
            }
            return result;
        }
        return new DocumentArray();
    }

    @Override
    public JsonArray toJsonElement() {
        JsonArray ret = new JsonArray();
        iterator().forEachRemaining(e -> ret.add(e.toJsonElement()));
        return ret;
    }

    /**
     * Adds the specified boolean to self.
     *
     * @param bool The Boolean to add.
     */
    public void add(Boolean bool) {
        // The typed add overloads store null as DocumentNull, never as a Java null.
        add(bool == null ? DocumentNull.INSTANCE : new DocumentPrimitive(bool));
    }

    /**
     * Adds the specified character to self.
     *
     * @param character The Character to add.
     */
    public void add(Character character) {
        add(character == null ? DocumentNull.INSTANCE : new DocumentPrimitive(character));
    }

    /**
     * Adds the specified number to self.
     *
     * @param number The Number to add.
     */
    public void add(Number number) {
        add(number == null ? DocumentNull.INSTANCE : new DocumentPrimitive(number));
    }

    /**
     * Adds the specified string to self.
     *
     * @param string The String to add.
     */
    public void add(String string) {
        add(string == null ? DocumentNull.INSTANCE : new DocumentPrimitive(string));
    }

    /**
     * Adds the specified element to self.
     *
     * @param element The element to add.
     */
    public void add(DocumentElement element) {
        if (element == null) element = DocumentNull.INSTANCE;
        elements.add(element);
    }

    /**
     * Adds all the elements of the specified array to self.
     *
     * @param array The array of elements to add.
     */
    public void addAll(DocumentArray array) {
        // Adds the same element instances, not copies, so later changes to a nested element show
        // in both arrays.
        elements.addAll(array.elements);
    }

    /**
     * Replaces the element at the specified position in this {@link DocumentArray} with the
     * specified element.
     *
     * @param index   index of the element to replace.
     * @param element the element to be stored at the specified position.
     * @return the element previously at the specified position.
     * @throws IndexOutOfBoundsException if the specified index is out of range.
     */
    public DocumentElement set(int index, DocumentElement element) {
        // Unlike add, a null element is stored as null. equals and hashCode allow for that.
        return elements.set(index, element);
    }

    /**
     * Removes the specified element from self if it is present. Returns true if self contained the
     * specified element (or equivalently, if self changed as a result of the method call).
     *
     * @param element the element to remove.
     * @return true if self contained the specified element.
     */
    public boolean remove(DocumentElement element) {
        // Removes only the first element equal to the argument.
        return elements.remove(element);
    }

    /**
     * Removes the element at the specified position in self. Shifts any subsequent elements to the
     * left, and reduces self size by one. Returns the element that was removed from the self.
     *
     * @param index index the index of the element to removed and returned.
     * @return the element previously at the specified position.
     */
    public DocumentElement remove(int index) {
        return elements.remove(index);
    }

    /**
     * Checks if self contains the specified element.
     *
     * @param element the element to check for.
     * @return true if the element is present; false otherwise.
     */
    public boolean contains(DocumentElement element) {
        return elements.contains(element);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<DocumentElement> iterator() {
        // A live iterator; its remove changes this array.
        return elements.iterator();
    }

    protected Iterator<DocumentElement> unsafeIterator() {
        return elements.iterator();
    }

    @Override
    public DocumentElement get(int i) {
        return elements.get(i);
    }

    /**
     * Returns the member of this {@link DocumentArray} as a {@link Number}, if its size is one.
     *
     * @return The Number.
     */
    @Override
    public Number getAsNumber() {
        // This getter and the ones below unwrap a single-element array. An empty array or one with
        // two or more elements throws IllegalStateException with no message.
        if (size() == 1) {
            return get(0).getAsNumber();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a {@link String}, if its size is one.
     *
     * @return The String.
     */
    @Override
    public String getAsString() {
        if (size() == 1) {
            return get(0).getAsString();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a double, if its size is one.
     *
     * @return The double.
     */
    @Override
    public double getAsDouble() {
        if (size() == 1) {
            return get(0).getAsDouble();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a {@link BigDecimal}, if its size is one.
     *
     * @return The BigDecimal.
     */
    @Override
    public BigDecimal getAsBigDecimal() {
        if (size() == 1) {
            return get(0).getAsBigDecimal();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a {@link BigInteger}, if its size is one.
     *
     * @return The BigInteger.
     */
    @Override
    public BigInteger getAsBigInteger() {
        if (size() == 1) {
            return get(0).getAsBigInteger();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a float, if its size is one.
     *
     * @return The float.
     */
    @Override
    public float getAsFloat() {
        if (size() == 1) {
            return get(0).getAsFloat();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a long, if its size is one.
     *
     * @return The long.
     */
    @Override
    public long getAsLong() {
        if (size() == 1) {
            return get(0).getAsLong();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a int, if its size is one.
     *
     * @return The int.
     */
    @Override
    public int getAsInt() {
        if (size() == 1) {
            return get(0).getAsInt();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a byte, if its size is one.
     *
     * @return The byte.
     */
    @Override
    public byte getAsByte() {
        if (size() == 1) {
            return get(0).getAsByte();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a char, if its size is one.
     *
     * @return The char.
     */
    @Override
    public char getAsCharacter() {
        if (size() == 1) {
            return get(0).getAsCharacter();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a short, if its size is one.
     *
     * @return The short.
     */
    @Override
    public short getAsShort() {
        if (size() == 1) {
            return get(0).getAsShort();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the member of this {@link DocumentArray} as a boolean, if its size is one.
     *
     * @return The boolean.
     */
    @Override
    public boolean getAsBoolean() {
        if (size() == 1) {
            return get(0).getAsBoolean();
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DocumentArray)) return false;
        // Comparing sizes first means the paired iteration below never runs one iterator past its
        // end.
        if (this.size() != ((DocumentArray) o).size()) return false;
        Iterator<DocumentElement> thisIter = unsafeIterator();
        Iterator<DocumentElement> oIter = ((DocumentArray) o).unsafeIterator();
        while (thisIter.hasNext()) {
            // Objects.equals allows null entries stored through set.
            if (!Objects.equals(thisIter.next(), oIter.next())) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the List.hashCode formula: arrays that are equal element by element get the same
        // hash, and order matters. For [a, b] the hash is 31 * (31 + hash(a)) + hash(b).
        int hashCode = 1;
        for (Iterator<DocumentElement> iterator = unsafeIterator(); iterator.hasNext(); ) {
            DocumentElement next = iterator.next();
            hashCode = 31 * hashCode + (next == null ? 0 : next.hashCode());
        }
        return hashCode;
    }
}
