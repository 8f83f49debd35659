package COM.zenvenix.imp.dbms;

import COM.zenvenix.imp.ObjectAccess;
import COM.zenvenix.imp.ObjectReference;

/**
 * The 20-byte reference format of the network server.
 * A slot holds five ints: the database id, segment id, location, type code and element
 * count of the object. A database id of 0 is null (so a zeroed slot is null); -1 marks
 * an immediate wrapper, its primitive type code in bytes 4 to 7 and its bits in bytes
 * 8 to 15, so that every wrapper fits.
 */
public class ObjectAccess20ByteObjRefFormat extends ObjectAccess {

    public int getObjRefSize() {
	return 20;
    }

    public boolean isNull(byte[] image, int offset) {
	// Only the database id word is tested, so a slot with id 0 is null whatever follows.
	return decodeInt(image, offset) == 0;
    }

    public boolean isImmediateObject(byte[] image, int offset) {
	return decodeInt(image, offset) == -1;
    }

    public void encodeNull(byte[] image, int offset) {
	// All 20 bytes are cleared, so a null slot is all zeros.
	for (int i = 0; i < 20; i++)
	    image[offset + i] = 0;
    }

    public void encodeObjRef(byte[] image, int offset, ObjectReference objRef) {
	encodeBits(image, offset, 4, objRef.databaseId);
	encodeBits(image, offset + 4, 4, objRef.segmentId);
	encodeBits(image, offset + 8, 4, objRef.location);
	encodeBits(image, offset + 12, 4, objRef.AFTypeCode);
	// Bytes 0-3 database, 4-7 segment, 8-11 location, 12-15 type code, 16-19 element count.
	encodeBits(image, offset + 16, 4, objRef.getArrayElementCount());
    }

    public ObjectReference decodeObjRef(byte[] image, int offset) {
	return ObjectReference.create(decodeInt(image, offset), decodeInt(image, offset + 4),
				      decodeInt(image, offset + 8), decodeInt(image, offset + 12),
				      decodeInt(image, offset + 16));
    }

    public boolean isImmRefEncodable(int typeCode) {
	// Every type fits, since the 8 bytes hold any wrapper's bits.
	return true;
    }

    public void encodeImmediate(byte[] image, int offset, int typeCode, long bits) {
	// -1 in the id word sets an immediate apart from both a reference and null.
	encodeBits(image, offset, 4, -1);
	encodeBits(image, offset + 4, 4, typeCode);
	encodeBits(image, offset + 8, 8, bits);
	// The last word is zeroed so the whole slot is written.
	encodeBits(image, offset + 16, 4, 0);
    }

    public int getImmediateTypeCode(byte[] image, int offset) {
	return decodeInt(image, offset + 4);
    }

    public long getImmediateBits(byte[] image, int offset) {
	return decodeBits(image, offset + 8, 8);
    }
}
