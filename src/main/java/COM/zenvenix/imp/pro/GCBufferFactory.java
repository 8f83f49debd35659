package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.Pool;

/**
 * Makes the GCBuffers of the garbage collector pool.
 */
public class GCBufferFactory implements Pool.Factory {

    public Object make(Object context, int size) {
	throw new FatalInternalException("not written yet");
    }

    public int sizeOf(Object pooled) {
	throw new FatalInternalException("not written yet");
    }
}
