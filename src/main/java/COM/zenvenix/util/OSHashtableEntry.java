package COM.zenvenix.util;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.Persistent;

/**
 * A persistent node of an OSHashtable chain.
 */
public class OSHashtableEntry extends Persistent {

    int hash;

    Object key;

    Object element;

    OSHashtableEntry next;

    OSHashtableEntry(Object key, Object element, int hash) {
	throw new FatalInternalException("not written yet");
    }

    OSHashtableEntry getNext() {
	throw new FatalInternalException("not written yet");
    }

    void setNext(OSHashtableEntry next) {
	throw new FatalInternalException("not written yet");
    }

    void destroyChain() {
	throw new FatalInternalException("not written yet");
    }

    public Object clone() {
	throw new FatalInternalException("not written yet");
    }
}
