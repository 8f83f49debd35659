package COM.zenvenix.util;

import COM.zenvenix.imp.ObjectManager;

import java.util.NoSuchElementException;

/**
 * Iterates over the keys or values of an OSHashtable.
 * With kind OSHashtable.ENTRIES it hands out the entries themselves
 * as Map.Entry objects.
 */
public class OSHashtableIterator implements IndexIterator, Iterator {

    /**
     * The iterator holds the bucket array it found at construction. An array that later replaces
     * it on the table is not seen.
     */
    private OSHashtableEntry [] table;
    private int kind;
    private int index;			// next bucket to look at
    private OSHashtableEntry nextEntry;	// where the next advance lands
    private OSHashtableEntry current;	// where the last advance landed

    OSHashtableIterator(OSHashtable hashtable, int kind) {
	if (hashtable.ODIgetState() < 0)
	    ObjectManager.fetch(hashtable);
	this.kind = kind;
	table = hashtable.table;
	// A null first slot may mean that the array is not loaded yet, so it is fetched. An empty
	// first bucket also leads to this fetch.
	if ((table != null) && (table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);
	// This places nextEntry on the first entry, so hasNext is correct before any advance.
	findNext();
    }

    // Move nextEntry to the head of the next nonempty bucket
    // when the current chain is done.
    private void findNext() {
	// index only grows, so each bucket is visited once. A null or empty table yields nothing.
	while ((nextEntry == null) && (table != null) && (index < table.length))
	    nextEntry = table[index++];
    }

    public boolean hasMoreElements() {
	return nextEntry != null;
    }

    public Object nextElement() {
	advance();
	// KEYS and VALUES return the field itself; any other kind returns the entry as a Map.Entry.
	if (kind == OSHashtable.KEYS)
	    return current.key;
	if (kind == OSHashtable.VALUES)
	    return current.element;
	return current;
    }

    public boolean hasNext() {
	return nextEntry != null;
    }

    public Object next() {
	return nextElement();
    }

    public void remove() {
	throw new UnsupportedOperationException();
    }

    public void advance() {
	// Advancing past the last entry throws instead of leaving current unchanged.
	if (nextEntry == null)
	    throw new NoSuchElementException("OSHashtableIterator");
	current = nextEntry;
	// getNext fetches the entry, so its key and element can be read
	nextEntry = current.getNext();
	findNext();
    }

    public Object currentKey() {
	// This precondition holds only after an advance; before one, current is null.
	return current.key;
    }

    public Object currentValue() {
	return current.element;
    }
}
