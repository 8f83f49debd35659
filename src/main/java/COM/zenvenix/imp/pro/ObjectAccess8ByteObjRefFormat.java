package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectAccess;

/**
 * The 8-byte reference format of the local server.
 */
public class ObjectAccess8ByteObjRefFormat extends ObjectAccess {

    public int arrayElementSize(int pType) {
	throw new FatalInternalException("not written yet");
    }
}
