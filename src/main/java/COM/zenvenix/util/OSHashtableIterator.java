package COM.zenvenix.util;

import COM.zenvenix.FatalInternalException;

/**
 * Iterates over the keys or values of an OSHashtable.
 */
public class OSHashtableIterator implements IndexIterator {

    OSHashtableIterator(OSHashtable table, int kind) {
	throw new FatalInternalException("not written yet");
    }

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
