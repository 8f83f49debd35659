package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.Session;
import COM.zenvenix.imp.DatabaseIdAndMode;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

/**
 * The local server: one database at a time on files, through a pro.ObjectTable.
 */
public class Server extends COM.zenvenix.imp.Server {

    protected ObjectTable makeObjectTable() {
	throw new FatalInternalException("not written yet");
    }

    public void initialize(ObjectManager om, String host) {
	throw new FatalInternalException("not written yet");
    }

    public void serverShutdown(Session session) {
	throw new FatalInternalException("not written yet");
    }

    public COM.zenvenix.imp.Database makeDatabase(int id, String name, int openMode, ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

    public COM.zenvenix.imp.Transaction makeTransaction(int id) {
	throw new FatalInternalException("not written yet");
    }

    public COM.zenvenix.imp.GenericObject makeGenericObject() {
	throw new FatalInternalException("not written yet");
    }

    public int serverCreateDatabase(String pathname, int p2, int dbType) {
	throw new FatalInternalException("not written yet");
    }

    public void serverOpenDatabase(String pathname, int openMode, DatabaseIdAndMode result) {
	throw new FatalInternalException("not written yet");
    }

    public int serverGetSegmentId(ObjectReference ref) {
	throw new FatalInternalException("not written yet");
    }

    public void serverSetAutoOpenMode(int openMode) {
	throw new FatalInternalException("not written yet");
    }

    public int serverGetAutoOpenMode() {
	throw new FatalInternalException("not written yet");
    }

    public void elaborateObjectReference(ObjectReference ref) {
	throw new FatalInternalException("not written yet");
    }

    public byte[] serverGetExtRef(int databaseId, int segmentId, int location) {
	throw new FatalInternalException("not written yet");
    }

    public void serverWriteLock(ObjectReference ref) {
	throw new FatalInternalException("not written yet");
    }

    public void serverAcquireLock(ObjectReference ref, int lockType, int timeoutMillis) {
	throw new FatalInternalException("not written yet");
    }

    public boolean allowCrossTransactionObjectCaching() {
	throw new FatalInternalException("not written yet");
    }

    public boolean objectValid(ObjectReference ref) {
	throw new FatalInternalException("not written yet");
    }

    public ObjectReference serverCreateEmptyObject(int databaseId, int segmentId, int AVTypeCode, int AFTypeCode, int arrayElementCount, boolean export, int flags) {
	throw new FatalInternalException("not written yet");
    }
}
