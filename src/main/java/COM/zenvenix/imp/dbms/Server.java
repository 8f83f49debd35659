package COM.zenvenix.imp.dbms;

import COM.zenvenix.imp.ObjectManager;

/**
 * The base of the servers of a database management system.
 */
public abstract class Server extends COM.zenvenix.imp.Server {

    public abstract int serverGetAVTypeCode(int clsId);

    public abstract String serverGetGTSClassName(int gtsId);

    public abstract int serverAddClass(String clsName);

    /** The session this server works for. */
    protected ObjectManager om;

    /** The cache size asked of the server; 0 leaves it to the server. */
    protected int cacheSize;

    /**
     * Remember the session, which works on a DBMS: product 3.
     */
    protected void initialize(ObjectManager om) {
	this.om = om;
	om.product = 3;
    }

    /**
     * The user name sent with a password.
     */
    protected String getUser() {
	// Empty when user.name is unset.
	return om.getProperty("user.name", "");
    }

    /**
     * Refuse an open mode other than 7 (update), 6 (read only) and 3.
     */
    protected static void checkOpenMode(int openMode) {
	if (openMode != 7 && openMode != 6 && openMode != 3)
	    throw new IllegalArgumentException("Invalid open mode: " + openMode);
    }

    /**
     * The server has moved objects of a segment: the current session
     * forgets what it retained there.
     */
    protected static void objectsMoved(int segmentId, int databaseId) {
	// The arguments go database first, the reverse of this method's order.
	ObjectManager.assureCurrent().forgetRetainedObjectsInSegment(databaseId, segmentId);
    }

    /**
     * The server has removed the tombstones of destroyed objects of a
     * segment: the current session forgets what it retained there.
     */
    protected static void tombstonesRemoved(int segmentId, int databaseId) {
	// Same as objectsMoved: the current session, not om, forgets the segment's retained objects.
	ObjectManager.assureCurrent().forgetRetainedObjectsInSegment(databaseId, segmentId);
    }
}
