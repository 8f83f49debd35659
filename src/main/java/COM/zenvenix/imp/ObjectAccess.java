package COM.zenvenix.imp;

import java.lang.reflect.Array;

/**
 * Encodes and decodes references and values in object images.
 * This class does what is the same in every format: big-endian values, strings as UTF-8,
 * array contents. A subclass gives the reference format: the size and layout of a
 * reference slot, null, and wrappers held in the slot itself (immediate objects).
 */
public abstract class ObjectAccess {

    /** The size of a reference slot. */
    public abstract int getObjRefSize();

    public abstract boolean isNull(byte[] image, int offset);

    /** Whether the slot holds a wrapper value rather than a reference. */
    public abstract boolean isImmediateObject(byte[] image, int offset);

    public abstract void encodeNull(byte[] image, int offset);

    public abstract void encodeObjRef(byte[] image, int offset, ObjectReference objRef);

    /** The reference the slot holds; see ObjectReference.create. */
    public abstract ObjectReference decodeObjRef(byte[] image, int offset);

    /** Whether a wrapper of that primitive type code can be held in a slot. */
    public abstract boolean isImmRefEncodable(int typeCode);

    /** Puts a wrapper value, given by its primitive type code and bits, in a slot. */
    public abstract void encodeImmediate(byte[] image, int offset, int typeCode, long bits);

    /** The primitive type code of the wrapper value in a slot. */
    public abstract int getImmediateTypeCode(byte[] image, int offset);

    /** The bits of the wrapper value in a slot. */
    public abstract long getImmediateBits(byte[] image, int offset);

    /**
     * Writes the elements of an array: primitives at their size, everything else as
     * references, made persistent in the array's database and segment when needed.
     */
    public void encodeArrayContents(GenericObject objbits, Object array) {
	int n = Array.getLength(array);
	// Only a primitive component class has an entry; wrapper, String and object arrays are written
	// as references.
	JavaPrimInfo info = JavaPrimInfo.findByPrimitiveClass(array.getClass().getComponentType());
	if (info != null) {
	    // Element i sits at i * size: an int[3] fills bytes 0 to 11.
	    for (int i = 0; i < n; i++)
		encodeBits(objbits.rep, i * info.size, info.size, info.toBits(Array.get(array, i)));
	    return;
	}
	int size = getObjRefSize();
	// Every non-primitive array is an Object[], including String[] and int[][], so this cast
	// holds.
	Object[] objects = (Object[]) array;
	for (int i = 0; i < n; i++)
	    objbits.setReference(i * size, objects[i]);
    }

    /** Reads the elements of an array written by encodeArrayContents. */
    public void decodeArrayContents(GenericObject objbits, Object array) {
	int n = Array.getLength(array);
	JavaPrimInfo info = JavaPrimInfo.findByPrimitiveClass(array.getClass().getComponentType());
	if (info != null) {
	    for (int i = 0; i < n; i++)
		Array.set(array, i, info.fromBits(decodeBits(objbits.rep, i * info.size, info.size)));
	    return;
	}
	int size = getObjRefSize();
	Object[] objects = (Object[]) array;
	for (int i = 0; i < n; i++)
	    objects[i] = objbits.getReference(i * size);
    }

    /** Writes a string as UTF-8: UTF8Length(string) bytes. */
    public static void encodeString(byte[] image, int offset, String string) {
	int n = string.length();
	for (int i = 0; i < n; i++) {
	    char c = string.charAt(i);
	    // Chars are encoded one at a time, so a surrogate pair takes 6 bytes rather than 4.
	    if (c < 0x80) {
		image[offset++] = (byte) c;
	    } else if (c < 0x800) {
		// For 'é' (0xe9) this writes 0xc3, then 0xa9.
		image[offset++] = (byte) (0xc0 | c >> 6);
		image[offset++] = (byte) (0x80 | c & 0x3f);
	    } else {
		image[offset++] = (byte) (0xe0 | c >> 12);
		image[offset++] = (byte) (0x80 | c >> 6 & 0x3f);
		image[offset++] = (byte) (0x80 | c & 0x3f);
	    }
	}
    }

    /** Reads a string of encodedLength bytes written by encodeString. */
    public static String decodeString(byte[] image, int offset, int encodedLength) {
	// encodedLength counts bytes and each char takes at least one, so the buffer never has to
	// grow.
	StringBuffer buf = new StringBuffer(encodedLength);
	int end = offset + encodedLength;
	while (offset < end) {
	    // The lead byte alone sets the width: below 0x80 one byte, below 0xe0 two, otherwise
	    // three.
	    int b = image[offset++] & 0xff;
	    if (b < 0x80) {
		buf.append((char) b);
	    } else if (b < 0xe0) {
		buf.append((char) ((b & 0x1f) << 6 | image[offset++] & 0x3f));
	    } else {
		int c = (b & 0x0f) << 12 | (image[offset++] & 0x3f) << 6;
		buf.append((char) (c | image[offset++] & 0x3f));
	    }
	}
	return buf.toString();
    }

    /** The number of bytes encodeString writes. */
    public static int UTF8Length(String string) {
	int length = 0;
	int n = string.length();
	for (int i = 0; i < n; i++) {
	    char c = string.charAt(i);
	    // Must follow the same three branches as encodeString, or the offsets of what follows a
	    // string shift.
	    length += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
	}
	return length;
    }

    /** Reads a big-endian int. */
    public static int decodeInt(byte[] image, int offset) {
	// The first byte is left unmasked because its sign-extended bits shift out past bit 31.
	return (image[offset] << 24) | ((image[offset + 1] & 0xff) << 16)
	    | ((image[offset + 2] & 0xff) << 8) | (image[offset + 3] & 0xff);
    }

    /** Reads a big-endian value of size bytes, sign-extended. */
    public static long decodeBits(byte[] image, int offset, int size) {
	// The first byte stays signed, so the result is sign-extended: size 2 with bytes ff fe gives
	// -2.
	long bits = image[offset];
	for (int i = 1; i < size; i++)
	    bits = bits << 8 | image[offset + i] & 0xff;
	return bits;
    }

    /** Writes the low size bytes of bits, big-endian. */
    public static void encodeBits(byte[] image, int offset, int size, long bits) {
	// Fills from the last byte back; bits past size bytes are dropped, so 0x1234 at size 1 writes
	// 0x34.
	for (int i = size - 1; i >= 0; i--) {
	    image[offset + i] = (byte) bits;
	    bits >>= 8;
	}
    }
}
