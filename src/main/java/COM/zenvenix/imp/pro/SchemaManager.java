package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectReferencesEnumeration;

/**
 * The schema of the local server: sizes and reference slots of stored types.
 */
public class SchemaManager extends COM.zenvenix.imp.SchemaManager {

    public int linearRepSize(int pType, int count) {
	throw new FatalInternalException("not written yet");
    }

    public ObjectReferencesEnumeration getObjectReferencesEnumeration(int pType, int arrayElementCount) {
	throw new FatalInternalException("not written yet");
    }
}
