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

    public static ObjectReference create(int databaseId, int segmentId, int location, int AFTypeCode, int arrayElementCount) {
	throw new FatalInternalException("not written yet");
    }

    public static ObjectReference create(ObjectAccess objectAccess, byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public void setObjectAttributes(int databaseId, int segmentId, int location, int AFTypeCode) {
	throw new FatalInternalException("not written yet");
    }

    public void setArrayElementCount(int arrayElementCount) {
	throw new FatalInternalException("not written yet");
    }

    public int getArrayElementCount() {
	throw new FatalInternalException("not written yet");
    }

    public int getArrayDimensions() {
	throw new FatalInternalException("not written yet");
    }

    public void setNewlyExported(boolean newlyExported) {
	throw new FatalInternalException("not written yet");
    }

    public int getLocation() {
	throw new FatalInternalException("not written yet");
    }

    public int getRawSegmentId() {
	throw new FatalInternalException("not written yet");
    }

    public int getDatabaseId() {
	throw new FatalInternalException("not written yet");
    }
}
