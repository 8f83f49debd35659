package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * Strings written in a transaction, so that equal strings share one object.
 */
public class PersistentStringPool {

    public PersistentStringPool(int size) {
	throw new FatalInternalException("not written yet");
    }

    public ObjectReference find(String string, int databaseId, int segmentId) {
	throw new FatalInternalException("not written yet");
    }

    public void put(String string, ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public void remove(String string, ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public void reset() {
	throw new FatalInternalException("not written yet");
    }
}
