package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;

/**
 * A scratch buffer of the garbage collector.
 */
public class GCBuffer {

    public byte[] getData() {
	throw new FatalInternalException("not written yet");
    }
}
