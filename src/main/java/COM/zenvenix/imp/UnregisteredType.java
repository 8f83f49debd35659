package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * Stands for a stored object whose class is not registered.
 */
public class UnregisteredType {

    public UnregisteredType(ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }
}
