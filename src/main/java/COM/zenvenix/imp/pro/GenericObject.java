package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;

/**
 * An object image of the local server.
 */
public class GenericObject extends COM.zenvenix.imp.GenericObject {

    public void fetch() {
	throw new FatalInternalException("not written yet");
    }

    public void store(Object object) {
	throw new FatalInternalException("not written yet");
    }

    public void createFullObject(Object object) {
	throw new FatalInternalException("not written yet");
    }
}
