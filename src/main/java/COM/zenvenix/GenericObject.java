package COM.zenvenix;

import COM.zenvenix.imp.ObjectAccess;

/**
 * The stored image of one object, read and written field by field.
 * A persistence-capable class moves its fields with these accessors in
 * initializeContents and flushContents, naming each field by its number in the ClassInfo
 * of the class that declares it (see ClassInfo for the layout).
 */
public abstract class GenericObject {

    /** The image. */
    public abstract byte[] getData();

    /** The size of a reference slot in this image. */
    protected abstract int referenceSize();

    /** The object the reference slot at offset names: null, a value, or a persistent object. */
    protected abstract Object getReference(int offset);

    /** Encodes a reference to value in the slot at offset, making value persistent if needed. */
    protected abstract void setReference(int offset, Object value);

    private int offset(int fieldIndex, ClassInfo classInfo) {
	// Offsets depend on the session's reference size, so the same field may sit at different
	// offsets in images with different reference sizes.
	return classInfo.fieldOffset(fieldIndex, referenceSize());
    }

    public int getIntField(int fieldIndex, ClassInfo classInfo) {
	// Reads the 4 bytes at the offset of the field, as numbered within its declaring class.
	return ObjectAccess.decodeInt(getData(), offset(fieldIndex, classInfo));
    }

    public void setIntField(int fieldIndex, int value, ClassInfo classInfo) {
	// Writes the 4 bytes of value at the offset of the field.
	ObjectAccess.encodeBits(getData(), offset(fieldIndex, classInfo), 4, value);
    }

    public String getStringField(int fieldIndex, ClassInfo classInfo) {
	// The cast throws ClassCastException if the slot names anything other than a String or null.
	return (String) getReference(offset(fieldIndex, classInfo));
    }

    public void setStringField(int fieldIndex, String value, ClassInfo classInfo) {
	// A non-null String is made persistent by setReference if needed.
	setReference(offset(fieldIndex, classInfo), value);
    }

    /** A reference field holding a persistent object, a String or a wrapper. */
    public Object getClassField(int fieldIndex, ClassInfo classInfo) {
	return getReference(offset(fieldIndex, classInfo));
    }

    public void setClassField(int fieldIndex, Object value, ClassInfo classInfo) {
	// Reference slots are encoded the same way whatever they hold, so these accessors differ only
	// in the declared type.
	setReference(offset(fieldIndex, classInfo), value);
    }

    /** A reference field holding an array. */
    public Object getArrayField(int fieldIndex, ClassInfo classInfo) {
	return getReference(offset(fieldIndex, classInfo));
    }

    public void setArrayField(int fieldIndex, Object value, ClassInfo classInfo) {
	setReference(offset(fieldIndex, classInfo), value);
    }
}
