package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectManager;

/**
 * An object image of the network server.
 */
public class GenericObject extends COM.zenvenix.imp.GenericObject {

    public GenericObject(ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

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
