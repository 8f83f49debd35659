package COM.zenvenix.imp;

/**
 * The identity of one persistent object in a session.
 */
public class ObjectReference {

    /**
     * ObjectTable uses 0x01 as the read barrier and 0x02 as the write barrier of a
     * non-IPersistent, 0x04 for stale and 0x08 for destroyed.
     */
    public short flags;

    public int databaseId;

    public int segmentId;

    public int location;

    public int AFTypeCode;

    public int AVTypeCode;

    /** The number of elements of an array, or the UTF-8 length of a string. */
    int arrayElementCount;

    public static ObjectReference create(int databaseId, int segmentId, int location, int AFTypeCode, int arrayElementCount) {
	ObjectReference ref = new ObjectReference();
	ref.setObjectAttributes(databaseId, segmentId, location, AFTypeCode);
	// setObjectAttributes leaves the count alone, so it is set separately here.
	ref.arrayElementCount = arrayElementCount;
	return ref;
    }

    /** The reference encoded in the slot at offset of an image. */
    public static ObjectReference create(ObjectAccess objectAccess, byte[] image, int offset) {
	return objectAccess.decodeObjRef(image, offset);
    }

    public void setObjectAttributes(int databaseId, int segmentId, int location, int AFTypeCode) {
	this.databaseId = databaseId;
	this.segmentId = segmentId;
	this.location = location;
	this.AFTypeCode = AFTypeCode;
	// The AV code starts equal to the AF code.
	this.AVTypeCode = AFTypeCode;
    }

    public void setArrayElementCount(int arrayElementCount) {
	this.arrayElementCount = arrayElementCount;
    }

    public int getArrayElementCount() {
	return arrayElementCount;
    }

    /** The dimension count of an array type code (bits 16 to 21), 0 for other types. */
    public int getArrayDimensions() {
	// For int[][], code 0xC20006 gives (0xC2 & 0x3f) = 2.
	return Utilities.isArrayTypeCode(AFTypeCode) ? (AFTypeCode >>> 16) & 0x3f : 0;
    }

    /** Sets or clears flag 0x20. */
    public void setNewlyExported(boolean newlyExported) {
	if (newlyExported)
	    flags |= 0x20;
	else
	    flags &= ~0x20;
    }

    public int getLocation() {
	return location;
    }

    public int getRawSegmentId() {
	return segmentId;
    }

    public int getDatabaseId() {
	return databaseId;
    }
}
