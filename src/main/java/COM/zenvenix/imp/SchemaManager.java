package COM.zenvenix.imp;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.ClassNotRegisteredException;
import COM.zenvenix.IPersistent;
import COM.zenvenix.ObjectNotPersistenceCapableException;
import COM.zenvenix.Persistent;
import COM.zenvenix.Session;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The schema of a session: type codes of classes and the layout of their images.
 * A String has the type code 0xC1000F, a wrapper 103 to 115, an array 0xC00000 with its
 * dimension count in bits 16 to 21 and its element code in the low 16 bits (a String
 * element counts one more dimension), an instance of a persistence-capable class a class
 * code from 200 on, given in the order the classes are met. The two type codes of an
 * object (AF in references, AV for the stored layout) are the same here.
 */
public class SchemaManager implements TypeCodeConstants {

    /** The class names by class code - 200. */
    protected Vector classNames = new Vector();

    /** The class codes (Integer) by class name. */
    protected Hashtable classCodes = new Hashtable();

    /** The size of a reference slot: that of the current session's ObjectAccess. */
    private int getReferenceSize() {
	// The slot size follows the current session, so layouts are worked out per session.
	return Session.assureCurrent().objectAccess.getObjRefSize();
    }

    /** The offsets of the reference slots of the object's image, or null when it has none. */
    public ObjectReferencesEnumeration getObjectReferencesEnumeration(ObjectReference objRef) {
	return getObjectReferencesEnumeration(objRef.AVTypeCode, objRef.getArrayElementCount());
    }

    /**
     * The offsets of the reference slots of an image of type typeCode (with
     * arrayElementCount elements for an array), or null when it has none.
     */
    public ObjectReferencesEnumeration getObjectReferencesEnumeration(int typeCode, int arrayElementCount) {
	if (Utilities.isArrayTypeCode(typeCode)) {
	    // A one-dimensional array of a primitive type, or a String's bytes, holds no references.
	    if (primitiveElementSize(typeCode) != 0)
		return null;
	    // Every element of any other array is a slot: 3 elements of 8-byte slots sit at 0, 8 and
	    // 16.
	    return new OffsetsEnumeration(null, arrayElementCount, getReferenceSize());
	}
	// Strings and wrappers have no reference slots.
	if (typeCode < FIRST_CLASS_TYPE)
	    return null;
	int[] offsets = getClassInfo(typeCode).getReferenceOffsets(getReferenceSize());
	return offsets.length == 0 ? null : new OffsetsEnumeration(offsets, offsets.length, 0);
    }

    /** The size of an element of a one-dimensional array of a primitive type or a String's byte, else 0. */
    private static int primitiveElementSize(int typeCode) {
	// Only one dimension is allowed: an int[][] holds references to its int[] rows.
	if (((typeCode >>> 16) & 0x3f) != 1)
	    return 0;
	// A String's own code is a one-dimensional array of STRING_TYPE, so its image holds 1-byte
	// UTF-8 units. A String[] has two dimensions and holds references.
	if ((typeCode & 0xffff) == STRING_TYPE)
	    return 1;
	JavaPrimInfo info = JavaPrimInfo.findByTypeCode(typeCode & 0xffff);
	// A wrapper code finds the same entry, so this check keeps Integer[] (107) as an array of
	// references.
	return info == null || info.typeCode != (typeCode & 0xffff) ? 0 : info.size;
    }

    /** The bytes of count elements of an array type, or of count instances of another type. */
    public int linearRepSize(int typeCode, int count) {
	if (Utilities.isArrayTypeCode(typeCode)) {
	    int size = primitiveElementSize(typeCode);
	    // An int[] of 5 elements takes 20 bytes; a String of UTF-8 length 7 takes 7 bytes.
	    return count * (size != 0 ? size : getReferenceSize());
	}
	if (typeCode >= FIRST_CLASS_TYPE)
	    return count * getClassInfo(typeCode).getImageSize(getReferenceSize());
	return count * JavaPrimInfo.findByTypeCode(typeCode).size;
    }

    /** The type code of a String, wrapper, array or persistence-capable object. */
    public int getAFTypeCode(Object object) {
	if (object instanceof String)
	    return STRING_AF_TYPE;
	Class c = object.getClass();
	if (c.isArray()) {
	    int dimensions = 0;
	    while (c.isArray()) {
		dimensions++;
		c = c.getComponentType();
	    }
	    int elementCode;
	    // A primitive element uses the primitive code and a wrapper element the wrapper code:
	    // int[] uses 6, Integer[] uses 107.
	    JavaPrimInfo info = c.isPrimitive() ? JavaPrimInfo.findByPrimitiveClass(c) : JavaPrimInfo.findByWrapperClass(c);
	    if (info != null)
		elementCode = c.isPrimitive() ? info.typeCode : info.wrapperTypeCode;
	    else if (c == String.class) {
		elementCode = STRING_TYPE;
		// The extra dimension matches a String's own code, so String[] becomes 0xC2000F.
		dimensions++;
	    } else if (c == Object.class)
		elementCode = OBJECT_TYPE;
	    else if (c == Persistent.class)
		elementCode = PERSISTENT_TYPE;
	    else if (IPersistent.class.isAssignableFrom(c))
		elementCode = getClassAFTypeCode(c.getName());
	    else
		throw new ObjectNotPersistenceCapableException(object);
	    // For int[][]: 0xC00000 | 2 << 16 | 6 = 0xC20006.
	    return ARRAY_TYPE_FLAGS | dimensions << 16 | elementCode;
	}
	JavaPrimInfo info = JavaPrimInfo.findByWrapperClass(c);
	if (info != null)
	    return info.wrapperTypeCode;
	if (object instanceof IPersistent)
	    return getClassAFTypeCode(c.getName());
	throw new ObjectNotPersistenceCapableException(object);
    }

    public int getAVTypeCode(Object object) {
	return getDefaultAVTypeCode(getAFTypeCode(object));
    }

    /** The registered info of a class code; ClassNotRegisteredException when there is none. */
    public ClassInfo getClassInfo(int typeCode) {
	int i = typeCode - FIRST_CLASS_TYPE;
	// Codes below 200 give a negative index and are refused as well.
	if (i < 0 || i >= classNames.size())
	    throw new ClassNotRegisteredException("of type code " + typeCode);
	return ClassInfo.get((String) classNames.elementAt(i));
    }

    /** The class code of a class, given it the first time. */
    public int getClassAFTypeCode(String className) {
	Integer code = (Integer) classCodes.get(className);
	if (code != null)
	    return code.intValue();
	return addClass(className);
    }

    /** Gives a class the next class code. */
    protected int addClass(String className) {
	// The code is always 200 plus the index in classNames, which getClassInfo relies on.
	int code = FIRST_CLASS_TYPE + classNames.size();
	classNames.addElement(className);
	classCodes.put(className, Integer.valueOf(code));
	return code;
    }

    public int getDefaultAVTypeCode(int AFTypeCode) {
	return AFTypeCode;
    }

    /**
     * Records at commit the classes given codes in the transaction; a server's schema
     * manager does it in its database. Here there is nothing to record.
     */
    public void commitTransaction() {
    }

    /**
     * Appends the schema form of a field type: the JVM descriptor of types 1 to 9
     * (byte to String), the type number otherwise.
     */
    public static void encodePrimitiveType(byte type, StringBuffer buf) {
	// 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8 boolean; type 4 appends 'I'.
	if (type > 0 && type < 9)
	    buf.append("BCSIJFDZ".charAt(type - 1));
	else if (type == 9)
	    buf.append("Ljava/lang/String;");
	else
	    buf.append(type);
    }
}
