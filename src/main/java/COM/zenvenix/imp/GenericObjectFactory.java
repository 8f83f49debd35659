package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * Makes the GenericObjects of a session pool.
 */
public class GenericObjectFactory implements Pool.Factory {

    public Object make(Object context, int size) {
	throw new FatalInternalException("not written yet");
    }

    public int sizeOf(Object pooled) {
	throw new FatalInternalException("not written yet");
    }
}
