package COM.zenvenix.util;

import COM.zenvenix.FatalApplicationException;
import COM.zenvenix.util.query.Methods;
import COM.zenvenix.util.query.MethodsGenerator;
import COM.zenvenix.util.query.QPT;
import COM.zenvenix.util.query.QueryException;

import java.util.Vector;

/**
 * An ordered index of the elements of a set by the value of a path of their fields.
 */
class OSIndexMap implements IndexMap {

    /** Reads the path of an element through its slot 0 */
    private Methods methods;

    /** The keys and their elements, in key order; equal keys in the order added */
    private Vector keys = new Vector();
    private Vector elements = new Vector();

    /** Create an empty index on path for elements of elementType */
    OSIndexMap(Class elementType, String path) {
	MethodsGenerator mg = new MethodsGenerator();
	try {
	    // Mode 2 parses path as a bare path of fields. Its root becomes slot 0, which add reads.
	    mg.addGetField(new QPT(elementType, path, null, 2).getRoot());
	} catch (QueryException e) {
	    // The constructor declares no QueryException, so a path that does not parse is fatal here.
	    throw new FatalApplicationException(e.getMessage());
	}
	methods = mg.getMethods();
    }

    /** Enter element under the value of its path */
    void add(Object element) {
	// The key must be null or Comparable with the keys already present, or compare fails with a
	// ClassCastException.
	Object key = methods.getField(0, element);
	// Searching past equal keys puts the element after them. Example: with keys [1,2,2,3], adding
	// 2 inserts at position 3.
	int i = find(key, true);
	keys.insertElementAt(key, i);
	elements.insertElementAt(element, i);
    }

    /** Take element out */
    void remove(Object element) {
	// The element is matched by equals and not by its key, and the first equal one is removed. The
	// element must be present in the index.
	int i = elements.indexOf(element);
	keys.removeElementAt(i);
	elements.removeElementAt(i);
    }

    public int size() {
	return keys.size();
    }

    public boolean containsKey(Object key) {
	int i = find(key, false);
	// find gives the first key not below key, so this is a match only when that key is equal.
	// Example: with keys [1,3], key 2 gives position 1, where 3 is not equal.
	return i < keys.size() && compare(keys.elementAt(i), key) == 0;
    }

    /** Return a cursor before the first entry */
    public IndexIterator iterator() {
	return new Cursor(-1);
    }

    /** Return a cursor before the first entry whose key is not below startKey */
    public IndexIterator iterator(Object startKey) {
	// The cursor starts one before its first entry, because advance comes before any read.
	// Example: with keys [1,3,5], startKey 3 finds position 1, so the cursor starts at 0.
	return new Cursor(find(startKey, false) - 1);
    }

    /** Return the position of the first key above key, or (afterEqual false) not below it */
    private int find(Object key, boolean afterEqual) {
	int lo = 0;
	int hi = keys.size();
	while (lo < hi) {
	    int mid = (lo + hi) / 2;
	    int c = compare(keys.elementAt(mid), key);
	    // With afterEqual the search moves past equal keys; without it the search stops at the
	    // first equal key.
	    if (c < 0 || (afterEqual && c == 0)) {
		lo = mid + 1;
	    } else {
		hi = mid;
	    }
	}
	return lo;
    }

    /** Order keys as the query nodes do: null below every string, the rest in their natural order */
    static int compare(Object key1, Object key2) {
	if (key1 == null || key2 == null) {
	    // null equals null and sorts below every non-null key.
	    return key1 == key2 ? 0 : key1 == null ? -1 : 1;
	}
	return ((Comparable)key1).compareTo(key2);
    }

    /** A cursor over the entries in key order */
    class Cursor implements IndexIterator {
	/** Position of the current entry */
	private int position;

	Cursor(int position) {
	    this.position = position;
	}

	public boolean hasNext() {
	    // The vectors are read live, so an add or remove during iteration shifts the entries under
	    // the cursor.
	    return position + 1 < keys.size();
	}

	public void advance() {
	    position++;
	}

	public Object currentKey() {
	    // This is valid only after advance; at position -1, elementAt throws.
	    return keys.elementAt(position);
	}

	public Object currentValue() {
	    return elements.elementAt(position);
	}

	public boolean hasMoreElements() {
	    return hasNext();
	}

	public Object nextElement() {
	    advance();
	    return currentValue();
	}
    }
}
