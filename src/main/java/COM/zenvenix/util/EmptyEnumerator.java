package COM.zenvenix.util;

import COM.zenvenix.FatalInternalException;

/**
 * An iterator over nothing.
 */
public class EmptyEnumerator implements IndexIterator {

    public static final EmptyEnumerator theEmptyEnumerator = new EmptyEnumerator();

    public boolean hasMoreElements() {
	throw new FatalInternalException("not written yet");
    }

    public Object nextElement() {
	throw new FatalInternalException("not written yet");
    }

    public boolean hasNext() {
	throw new FatalInternalException("not written yet");
    }

    public void advance() {
	throw new FatalInternalException("not written yet");
    }

    public Object currentKey() {
	throw new FatalInternalException("not written yet");
    }

    public Object currentValue() {
	throw new FatalInternalException("not written yet");
    }
}
