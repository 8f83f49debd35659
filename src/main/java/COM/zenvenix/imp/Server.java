package COM.zenvenix.imp;

import COM.zenvenix.Session;
import java.util.Hashtable;

/**
 * The storage server of one session: the local server on files or the network server.
 */
public abstract class Server {

    /* The databases of the session by id, open or closed. */
    private Hashtable databases = new Hashtable();

    /**
     * The server of a new session: the local server when host is null and the property
     * COM.zenvenix.host is unset, the network server otherwise.
     */
    public static Server create(ObjectManager om, String host) {
	Server server;
	// The property is read only when host is null; a non-null host always selects the network
	// server.
	if (host == null && om.getProperty("COM.zenvenix.host", null) == null)
	    server = new COM.zenvenix.imp.pro.Server();
	else
	    server = new COM.zenvenix.imp.dbms.net.Server();
	// host is passed on as given, so it is null when only the property chose the network server.
	server.initialize(om, host);
	return server;
    }

    /** The database with this id, open or closed, or null. */
    public Database getDatabase(int databaseId) {
	// Handles are keyed by Integer id and this class never removes one, so closed databases stay
	// here.
	return (Database) databases.get(new Integer(databaseId));
    }

    /** Creates a database and returns it open in openMode. */
    public Database createDatabase(String name, int openMode, ObjectManager om) {
	// Every database made here gets 0 as p2 and 1 as dbType.
	int id = serverCreateDatabase(name, 0, 1);
	Database database = makeDatabase(id, name, openMode, om);
	// Registering the handle lets a later openDatabase of the same id reuse it.
	databases.put(new Integer(id), database);
	return database;
    }

    /** Opens a database; a database this session has seen before keeps its handle. */
    public Database openDatabase(String name, int openMode, ObjectManager om) {
	DatabaseIdAndMode result = new DatabaseIdAndMode();
	// The mode used below is the one the server puts in result, which need not be openMode.
	serverOpenDatabase(name, openMode, result);
	Database database = getDatabase(result.databaseId);
	if (database == null) {
	    database = makeDatabase(result.databaseId, name, result.openMode, om);
	    databases.put(new Integer(result.databaseId), database);
	} else {
	    // A known id keeps its handle and is told the granted mode, so there is one Database per
	    // id.
	    database.opened(result.openMode);
	}
	return database;
    }

    public void shutdown(Session session) {
	serverShutdown(session);
    }

    public abstract void initialize(ObjectManager om, String host);

    public abstract void serverShutdown(Session session);

    public abstract Database makeDatabase(int id, String name, int openMode, ObjectManager om);

    /** A new transaction of the given type. */
    public abstract Transaction makeTransaction(int type);

    public abstract GenericObject makeGenericObject();

    /** Creates a database, leaves it open and returns its id. */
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
