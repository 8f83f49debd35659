package COM.zenvenix.imp.pro;

import COM.zenvenix.Session;
import COM.zenvenix.imp.ObjectAccess;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;
import COM.zenvenix.imp.Utilities;

/**
 * The 8-byte reference format of the local server.
 * Bytes 0 to 2 of a slot hold the OID, 0xffffff for none; a reference then holds in byte 3
 * 1 when the object is exported (its location is the complement of its OID) and in bytes
 * 4 to 7 its type code. With no OID, byte 3 is 0 for null, or the primitive type code of
 * an immediate wrapper whose bits (4 bytes at most) are in bytes 4 to 7. A reference names
 * an object of the database the session has open.
 */
public class ObjectAccess8ByteObjRefFormat extends ObjectAccess {

    /** The bytes of a reference slot. */
    static final int REFERENCE_SIZE = 8;

    /** Bytes per element of an array type code. */
    public int arrayElementSize(int pType) {
	return ((Server) Session.assureCurrent().sv).schemaManager.linearRepSize(pType, 1);
    }

    public int getObjRefSize() {
	return REFERENCE_SIZE;
    }

    private static boolean noOID(byte[] image, int offset) {
	// The AND is 0xff only when all three bytes are 0xff.
	return (image[offset] & image[offset + 1] & image[offset + 2]) == (byte) 0xff;
    }

    public boolean isNull(byte[] image, int offset) {
	return noOID(image, offset) && image[offset + 3] == 0;
    }

    public boolean isImmediateObject(byte[] image, int offset) {
	return noOID(image, offset) && image[offset + 3] != 0;
    }

    public void encodeNull(byte[] image, int offset) {
	// The no-OID pattern with byte 3 zero, as isNull tests.
	encodeBits(image, offset, 4, 0xffffff00);
	encodeBits(image, offset + 4, 4, 0);
    }

    public void encodeObjRef(byte[] image, int offset, ObjectReference objRef) {
	int location = objRef.location;
	// Only 3 bytes hold the OID, and 0xffffff means none, so OIDs must be below that.
	encodeBits(image, offset, 3, Server.oid(location));
	// A negative location marks an exported object.
	image[offset + 3] = (byte) (location < 0 ? 1 : 0);
	encodeBits(image, offset + 4, 4, objRef.AFTypeCode);
    }

    /** The reference in a slot; an array's element count is read from the database. */
    public ObjectReference decodeObjRef(byte[] image, int offset) {
	// The mask drops any sign extension of the three bytes.
	int oid = (int) decodeBits(image, offset, 3) & 0xffffff;
	int AFTypeCode = decodeInt(image, offset + 4);
	ObjectManager om = Session.assureCurrent();
	ObjectReference objRef = ObjectReference.create(((Server) om.sv).objectTable.databaseID, 0,
							(image[offset + 3] & 1) != 0 ? ~oid : oid, AFTypeCode, 0);
	// Element count starts at 0. For arrays it is filled from the database.
	if (Utilities.isArrayTypeCode(AFTypeCode))
	    om.sv.elaborateObjectReference(objRef);
	return objRef;
    }

    /** Wrappers of long and double do not fit. */
    public boolean isImmRefEncodable(int typeCode) {
	return typeCode != 8 && typeCode != 14;
    }

    public void encodeImmediate(byte[] image, int offset, int typeCode, long bits) {
	encodeBits(image, offset, 3, 0xffffff);
	image[offset + 3] = (byte) typeCode;
	// Only 4 bytes are kept, so bits must fit in them.
	encodeBits(image, offset + 4, 4, bits);
    }

    public int getImmediateTypeCode(byte[] image, int offset) {
	return image[offset + 3];
    }

    public long getImmediateBits(byte[] image, int offset) {
	return decodeBits(image, offset + 4, 4);
    }
}
