package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * The session side of a database.
 */
public abstract class Database extends COM.zenvenix.Database {

    public int getDatabaseId() {
	throw new FatalInternalException("not written yet");
    }

    public String getPath() {
	throw new FatalInternalException("not written yet");
    }

    public COM.zenvenix.Segment getDefaultSegment() {
	throw new FatalInternalException("not written yet");
    }

    public void checkCurrent() {
	throw new FatalInternalException("not written yet");
    }

    public ObjectReference serverExportObject(ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public void serverDestroyObject(ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public boolean isOpen() {
	throw new FatalInternalException("not written yet");
    }

    public void open(int openMode) {
	throw new FatalInternalException("not written yet");
    }

    public COM.zenvenix.Segment getSegmentInternal(int segmentId) {
	throw new FatalInternalException("not written yet");
    }

    public int getOpenMode() {
	throw new FatalInternalException("not written yet");
    }
}
