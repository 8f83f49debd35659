package COM.zenvenix.util;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.FatalInternalException;

/**
 * The class info of OSHashtable.
 */
public class OSHashtableInfo extends ClassInfo {

    public OSHashtableInfo() {
	throw new FatalInternalException("not written yet");
    }
}
