package COM.zenvenix.imp;

import java.lang.reflect.Array;
import java.util.Properties;

/**
 * Static helpers.
 */
public class Utilities {

    /** Always throws NullPointerException naming the argument and the method. */
    public static void throwNullArgumentException(String className, String methodName, String argumentName) {
	throw new NullPointerException("The " + argumentName + " argument to " + className + "." + methodName + " is null.");
    }

    /** Writes a wrapper object's value as its image. */
    public static void encodeWrapperObject(GenericObject objbits, Object wrapper) {
	// info is used unchecked, so wrapper must be of a class JavaPrimInfo knows.
	JavaPrimInfo info = JavaPrimInfo.findByWrapperClass(wrapper.getClass());
	ObjectAccess.encodeBits(objbits.rep, 0, info.size, info.toBits(wrapper));
    }

    /** Puts a wrapper in a reference slot, as an immediate object. */
    public static void encodeWrapperObject(ObjectAccess objectAccess, byte[] image, int offset, Object wrapper) {
	JavaPrimInfo info = JavaPrimInfo.findByWrapperClass(wrapper.getClass());
	objectAccess.encodeImmediate(image, offset, info.typeCode, info.toBits(wrapper));
    }

    /** The immediate object in a reference slot. */
    public static Object decodeWrapperObject(ObjectAccess objectAccess, byte[] image, int offset) {
	// The slot must already hold an immediate object; nothing here checks it.
	JavaPrimInfo info = JavaPrimInfo.findByTypeCode(objectAccess.getImmediateTypeCode(image, offset));
	return info.fromBits(objectAccess.getImmediateBits(image, offset));
    }

    /** The wrapper object whose image objbits holds. */
    public static Object decodeWrapperObject(GenericObject objbits, int AFTypeCode) {
	JavaPrimInfo info = JavaPrimInfo.findByTypeCode(AFTypeCode);
	return info.fromBits(ObjectAccess.decodeBits(objbits.rep, 0, info.size));
    }

    /** Sets every element of an array to null, zero or false. */
    public static void clearArray(Object array) {
	int n = Array.getLength(array);
	JavaPrimInfo info = JavaPrimInfo.findByPrimitiveClass(array.getClass().getComponentType());
	// A null info means a reference component type, whose elements become null.
	Object zero = info == null ? null : info.fromBits(0);
	// Array.set unwraps zero for primitive arrays; a null there would throw
	// IllegalArgumentException.
	for (int i = 0; i < n; i++)
	    Array.set(array, i, zero);
    }

    public static int getArrayElementCount(Object array) {
	return Array.getLength(array);
    }

    /** Puts prefix + name with the value as a string. */
    public static void putIntegerProperty(Properties properties, StringBuffer prefix, String name, int value) {
	// prefix is left as it is; e.g. prefix "db." and name "size" with 42 put "db.size" = "42".
	properties.put(prefix.toString() + name, Integer.toString(value));
    }

    /** Array type codes carry the flag bits 0xc00000 and a dimension count. */
    public static boolean isArrayTypeCode(int typeCode) {
	// Both flag bits must be set; e.g. STRING_AF_TYPE 0xc1000f passes, 0x400000 alone does not.
	return (typeCode & 0xc00000) == 0xc00000;
    }
}
