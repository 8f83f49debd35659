package COM.zenvenix.util;

import COM.zenvenix.FatalInternalException;

/**
 * A live set of the keys or entries of an OSHashtable.
 */
public class OSHashtableSetView implements Set {

    OSHashtableSetView(OSHashtable table, int kind) {
	throw new FatalInternalException("not written yet");
    }

    public Iterator iterator() {
	throw new FatalInternalException("not written yet");
    }
}
