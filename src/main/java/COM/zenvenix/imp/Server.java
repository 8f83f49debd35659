package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.Session;

/**
 * The storage server of one session: the local server on files or the network server.
 */
public abstract class Server {

    public static Server create(ObjectManager om, String host) {
	throw new FatalInternalException("not written yet");
    }

    public Database getDatabase(int databaseId) {
	throw new FatalInternalException("not written yet");
    }

    public void shutdown(Session session) {
	throw new FatalInternalException("not written yet");
    }

    public abstract void initialize(ObjectManager om, String host);

    public abstract void serverShutdown(Session session);

    public abstract Database makeDatabase(int id, String name, int openMode, ObjectManager om);

    public abstract Transaction makeTransaction(int id);

    public abstract GenericObject makeGenericObject();

    public abstract int serverCreateDatabase(String pathname, int p2, int dbType);

    public abstract void serverOpenDatabase(String pathname, int openMode, DatabaseIdAndMode result);

    public abstract int serverGetSegmentId(ObjectReference ref);

    public abstract void serverSetAutoOpenMode(int openMode);

    public abstract int serverGetAutoOpenMode();

    public abstract void elaborateObjectReference(ObjectReference ref);

    public abstract byte[] serverGetExtRef(int databaseId, int segmentId, int location);

    public abstract void serverWriteLock(ObjectReference ref);

    public abstract void serverAcquireLock(ObjectReference ref, int lockType, int timeoutMillis);

    public abstract boolean allowCrossTransactionObjectCaching();

    public abstract boolean objectValid(ObjectReference ref);

    public abstract ObjectReference serverCreateEmptyObject(int databaseId, int segmentId, int AVTypeCode, int AFTypeCode, int arrayElementCount, boolean export, int flags);
}
