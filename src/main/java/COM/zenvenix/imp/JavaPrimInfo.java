package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * The type codes of the primitive wrapper classes.
 */
public class JavaPrimInfo {

    public int typeCode;

    public static JavaPrimInfo findByWrapperClass(Class wrapperClass) {
	throw new FatalInternalException("not written yet");
    }
}
