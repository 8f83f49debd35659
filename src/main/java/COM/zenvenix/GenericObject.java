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
	return classInfo.fieldOffset(fieldIndex, referenceSize());
    }

    private long get(int fieldIndex, ClassInfo classInfo, int size) {
	return ObjectAccess.decodeBits(getData(), offset(fieldIndex, classInfo), size);
    }

    private void set(int fieldIndex, ClassInfo classInfo, int size, long bits) {
	ObjectAccess.encodeBits(getData(), offset(fieldIndex, classInfo), size, bits);
    }

    public int getIntField(int fieldIndex, ClassInfo classInfo) {
	return (int) get(fieldIndex, classInfo, 4);
    }

    public void setIntField(int fieldIndex, int value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 4, value);
    }

    public byte getByteField(int fieldIndex, ClassInfo classInfo) {
	return (byte) get(fieldIndex, classInfo, 1);
    }

    public void setByteField(int fieldIndex, byte value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 1, value);
    }

    public short getShortField(int fieldIndex, ClassInfo classInfo) {
	return (short) get(fieldIndex, classInfo, 2);
    }

    public void setShortField(int fieldIndex, short value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 2, value);
    }

    public char getCharField(int fieldIndex, ClassInfo classInfo) {
	return (char) get(fieldIndex, classInfo, 2);
    }

    public void setCharField(int fieldIndex, char value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 2, value);
    }

    public long getLongField(int fieldIndex, ClassInfo classInfo) {
	return get(fieldIndex, classInfo, 8);
    }

    public void setLongField(int fieldIndex, long value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 8, value);
    }

    public float getFloatField(int fieldIndex, ClassInfo classInfo) {
	return Float.intBitsToFloat((int) get(fieldIndex, classInfo, 4));
    }

    public void setFloatField(int fieldIndex, float value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 4, Float.floatToIntBits(value));
    }

    public double getDoubleField(int fieldIndex, ClassInfo classInfo) {
	return Double.longBitsToDouble(get(fieldIndex, classInfo, 8));
    }

    public void setDoubleField(int fieldIndex, double value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 8, Double.doubleToLongBits(value));
    }

    public boolean getBooleanField(int fieldIndex, ClassInfo classInfo) {
	return get(fieldIndex, classInfo, 1) != 0;
    }

    public void setBooleanField(int fieldIndex, boolean value, ClassInfo classInfo) {
	set(fieldIndex, classInfo, 1, value ? 1 : 0);
    }

    public String getStringField(int fieldIndex, ClassInfo classInfo) {
	return (String) getReference(offset(fieldIndex, classInfo));
    }

    public void setStringField(int fieldIndex, String value, ClassInfo classInfo) {
	setReference(offset(fieldIndex, classInfo), value);
    }

    /** A reference field holding a persistent object, a String or a wrapper. */
    public Object getClassField(int fieldIndex, ClassInfo classInfo) {
	return getReference(offset(fieldIndex, classInfo));
    }

    public void setClassField(int fieldIndex, Object value, ClassInfo classInfo) {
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
