package COM.zenvenix.imp;

import java.util.Hashtable;

/**
 * The type codes of the primitive wrapper classes.
 * Each entry gives a primitive type's code (as an array element: 2 byte, 4 short, 6 int,
 * 8 long, 11 boolean, 12 char, 13 float, 14 double), its wrapper's type code (103 to 115),
 * its size in an image, and the conversion of a wrapper to and from its bits.
 */
public class JavaPrimInfo {

    /** The primitive type code. */
    public int typeCode;

    /** The type code of a wrapper object. */
    public int wrapperTypeCode;

    /** The bytes of a value in an image. */
    public int size;

    /**
     * Holds both the wrapper and the primitive Class of each type, so the find methods use
     * isPrimitive to tell them apart.
     */
    private static Hashtable byClass = new Hashtable();

    /**
     * Holds both codes of each type, so a wrapper code finds the same entry as its primitive code.
     */
    private static Hashtable byTypeCode = new Hashtable();

    static {
	// Every code in both columns must differ from all others, or a later put replaces an earlier
	// entry.
	add(Byte.class, Byte.TYPE, 2, 103, 1);
	add(Short.class, Short.TYPE, 4, 105, 2);
	add(Integer.class, Integer.TYPE, 6, 107, 4);
	add(Long.class, Long.TYPE, 8, 109, 8);
	add(Boolean.class, Boolean.TYPE, 11, 112, 1);
	add(Character.class, Character.TYPE, 12, 113, 2);
	add(Float.class, Float.TYPE, 13, 114, 4);
	add(Double.class, Double.TYPE, 14, 115, 8);
    }

    private static void add(Class wrapperClass, Class primitiveClass, int typeCode, int wrapperTypeCode, int size) {
	JavaPrimInfo info = new JavaPrimInfo();
	info.typeCode = typeCode;
	info.wrapperTypeCode = wrapperTypeCode;
	info.size = size;
	byClass.put(wrapperClass, info);
	byClass.put(primitiveClass, info);
	byTypeCode.put(Integer.valueOf(typeCode), info);
	byTypeCode.put(Integer.valueOf(wrapperTypeCode), info);
    }

    /** The entry of a wrapper class, or null. */
    public static JavaPrimInfo findByWrapperClass(Class wrapperClass) {
	// Integer.TYPE is also a key of byClass, so without this check it would pass as a wrapper
	// class.
	return wrapperClass.isPrimitive() ? null : (JavaPrimInfo) byClass.get(wrapperClass);
    }

    /** The entry of a primitive class, or null. */
    static JavaPrimInfo findByPrimitiveClass(Class primitiveClass) {
	return primitiveClass.isPrimitive() ? (JavaPrimInfo) byClass.get(primitiveClass) : null;
    }

    /** The entry of a primitive or wrapper type code, or null. */
    static JavaPrimInfo findByTypeCode(int typeCode) {
	return (JavaPrimInfo) byTypeCode.get(Integer.valueOf(typeCode));
    }

    /** The bits of a wrapper of this type. */
    long toBits(Object wrapper) {
	switch (typeCode) {
	case 11:
	    // fromBits reads any nonzero value as true.
	    return ((Boolean) wrapper).booleanValue() ? 1 : 0;
	case 12:
	    return ((Character) wrapper).charValue();
	case 13:
	    // Goes by the IEEE bits, so -0.0 keeps its sign; floatToIntBits gives every NaN one bit
	    // pattern.
	    return Float.floatToIntBits(((Float) wrapper).floatValue());
	case 14:
	    return Double.doubleToLongBits(((Double) wrapper).doubleValue());
	default:
	    // Byte, Short, Integer and Long are sign-extended: a byte -1 gives -1L, and encodeBits
	    // keeps only the low size bytes.
	    return ((Number) wrapper).longValue();
	}
    }

    /** The wrapper of this type with those bits. */
    Object fromBits(long bits) {
	switch (typeCode) {
	case 2:
	    return Byte.valueOf((byte) bits);
	case 4:
	    return Short.valueOf((short) bits);
	case 6:
	    return Integer.valueOf((int) bits);
	case 8:
	    return Long.valueOf(bits);
	case 11:
	    return Boolean.valueOf(bits != 0);
	case 12:
	    return Character.valueOf((char) bits);
	case 13:
	    return Float.valueOf(Float.intBitsToFloat((int) bits));
	// Code 14 lands here, and so does any code not listed above.
	default:
	    return Double.valueOf(Double.longBitsToDouble(bits));
	}
    }
}
