package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * The identity of one persistent object in a session.
 */
public class ObjectReference {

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
	ref.arrayElementCount = arrayElementCount;
	return ref;
    }

    public static ObjectReference create(ObjectAccess objectAccess, byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public void setObjectAttributes(int databaseId, int segmentId, int location, int AFTypeCode) {
	this.databaseId = databaseId;
	this.segmentId = segmentId;
	this.location = location;
	this.AFTypeCode = AFTypeCode;
	this.AVTypeCode = AFTypeCode;
    }

    public void setArrayElementCount(int arrayElementCount) {
	this.arrayElementCount = arrayElementCount;
    }

    public int getArrayElementCount() {
	return arrayElementCount;
    }

    public int getArrayDimensions() {
	throw new FatalInternalException("not written yet");
    }

    public void setNewlyExported(boolean newlyExported) {
	throw new FatalInternalException("not written yet");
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
