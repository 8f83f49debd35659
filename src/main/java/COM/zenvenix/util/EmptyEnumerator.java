package COM.zenvenix.util;

import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyEnumerator implements IndexIterator {

    /**
     * It has no state, so this one instance serves every caller.
     */
    public static final EmptyEnumerator theEmptyEnumerator = new EmptyEnumerator();

    public boolean hasMoreElements() {
	return false;
    }

    public Object nextElement() {
	// There is never an element. Every accessor throws NoSuchElementException.
	throw new NoSuchElementException("EmptyEnumerator");
    }

    public boolean hasNext() {
	return false;
    }

    public void advance() {
	throw new NoSuchElementException("EmptyEnumerator");
    }

    public Object currentKey() {
	throw new NoSuchElementException("EmptyEnumerator");
    }

    public Object currentValue() {
	throw new NoSuchElementException("EmptyEnumerator");
    }
}
