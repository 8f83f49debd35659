package COM.zenvenix.imp.dbms;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectManager;

/**
 * The base of the servers of a database management system.
 */
public abstract class Server extends COM.zenvenix.imp.Server {

    public abstract int serverGetAVTypeCode(int clsId);

    public abstract String serverGetGTSClassName(int gtsId);

    public abstract int serverAddClass(String clsName);

    protected ObjectManager om;

    protected int cacheSize;

    protected void initialize(ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

    protected String getUser() {
	throw new FatalInternalException("not written yet");
    }

    protected static void checkOpenMode(int openMode) {
	throw new FatalInternalException("not written yet");
    }

    protected static void objectsMoved(int segmentId, int databaseId) {
	throw new FatalInternalException("not written yet");
    }

    protected static void tombstonesRemoved(int segmentId, int databaseId) {
	throw new FatalInternalException("not written yet");
    }
}
