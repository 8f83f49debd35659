package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * A pool of reusable objects made by a factory.
 */
public class Pool {

    public Pool(Factory factory) {
	throw new FatalInternalException("not written yet");
    }

    public Pool(Factory factory, int maxTotalSize, boolean doNotSoftAllocate) {
	throw new FatalInternalException("not written yet");
    }

    public Object get(Object context, int size, boolean soft) {
	throw new FatalInternalException("not written yet");
    }

    public void ret(Object pooled) {
	throw new FatalInternalException("not written yet");
    }

    public void clear() {
	throw new FatalInternalException("not written yet");
    }

    /**
     * Makes the objects a pool hands out.
     */
    public interface Factory {
	/** A new object of at least size bytes; context is what get was given. */
	Object make(Object context, int size);

	/** The size in bytes of an object this factory made. */
	int sizeOf(Object pooled);
    }
}
