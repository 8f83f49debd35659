package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;
import java.util.Properties;

/**
 * Static helpers.
 */
public class Utilities {

    public static void throwNullArgumentException(String className, String methodName, String argumentName) {
	throw new FatalInternalException("not written yet");
    }

    public static void encodeWrapperObject(GenericObject objbits, Object wrapper) {
	throw new FatalInternalException("not written yet");
    }

    public static void encodeWrapperObject(ObjectAccess objectAccess, byte[] image, int offset, Object wrapper) {
	throw new FatalInternalException("not written yet");
    }

    public static Object decodeWrapperObject(ObjectAccess objectAccess, byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public static Object decodeWrapperObject(GenericObject objbits, int AFTypeCode) {
	throw new FatalInternalException("not written yet");
    }

    public static void clearArray(Object array) {
	throw new FatalInternalException("not written yet");
    }

    public static int getArrayElementCount(Object array) {
	throw new FatalInternalException("not written yet");
    }

    public static void putIntegerProperty(Properties properties, StringBuffer prefix, String name, int value) {
	throw new FatalInternalException("not written yet");
    }

    /** Array type codes carry the flag bits 0xc00000 and a dimension count. */
    public static boolean isArrayTypeCode(int typeCode) {
	return (typeCode & 0xc00000) == 0xc00000;
    }
}
