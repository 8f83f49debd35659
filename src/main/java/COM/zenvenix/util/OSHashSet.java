package COM.zenvenix.util;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.Persistent;

/**
 * A persistent set.
 */
public class OSHashSet extends Persistent implements Set {

    public OSHashSet(int initialSize) {
	throw new FatalInternalException("not written yet");
    }

    public boolean add(Object element) {
	throw new FatalInternalException("not written yet");
    }

    public Iterator iterator() {
	throw new FatalInternalException("not written yet");
    }
}
