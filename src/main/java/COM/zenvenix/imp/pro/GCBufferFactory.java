package COM.zenvenix.imp.pro;

import COM.zenvenix.imp.Pool;

/**
 * Makes the GCBuffers of the garbage collector pool.
 */
public class GCBufferFactory implements Pool.Factory {

    public Object make(Object context, int size) {
	return new GCBuffer(size);
    }

    public int sizeOf(Object pooled) {
	// The length given to make.
	return ((GCBuffer) pooled).getData().length;
    }
}
