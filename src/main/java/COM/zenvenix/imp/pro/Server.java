package COM.zenvenix.imp.pro;

import COM.zenvenix.DatabaseException;
import COM.zenvenix.DatabaseNotOpenException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.Session;
import COM.zenvenix.imp.DatabaseIdAndMode;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.io.IOException;

/**
 * The local server: one database at a time on files, through a pro.ObjectTable.
 */
public class Server extends COM.zenvenix.imp.Server {

    /** The storage of the session's one open database. */
    ObjectTable objectTable;

    ObjectManager om;

    SchemaManager schemaManager;

    /** The mode in which a closed database is opened when one of its objects is used. */
    private int autoOpenMode = 7;

    /** Set while a transaction of this server is in progress. */
    boolean inTransaction;

    /** The only way this server makes its pro.ObjectTable. */
    protected ObjectTable makeObjectTable() {
	return new ObjectTable();
    }

    public void initialize(ObjectManager om, String host) {
	this.om = om;
	schemaManager = new SchemaManager();
	ObjectAccess8ByteObjRefFormat objectAccess = new ObjectAccess8ByteObjRefFormat();
	om.setSMandOA(schemaManager, objectAccess);
	om.product = 1;
	om.setStorageSystemInfo("Local " + ObjectManager.languageInterfaceName(), "local files",
				ObjectTable.CURRENT_MAJOR_VERSION, ObjectTable.CURRENT_MINOR_VERSION);
	objectTable = makeObjectTable();
	objectTable.init(schemaManager, objectAccess, true, true);
    }

    /** Rolls back a transaction still in progress and closes the open database. */
    public void serverShutdown(Session session) {
	try {
	    // The open transaction is rolled back before the files close, so its changes are not kept.
	    if (inTransaction)
		objectTable.abort();
	    objectTable.closeDatabase(session);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
    }

    public COM.zenvenix.imp.Database makeDatabase(int id, String name, int openMode, ObjectManager om) {
	return new Database(this, id, name, openMode, om);
    }

    public COM.zenvenix.imp.Transaction makeTransaction(int type) {
	return new Transaction(this, type, om);
    }

    public COM.zenvenix.imp.GenericObject makeGenericObject() {
	return new GenericObject();
    }

    public int serverCreateDatabase(String pathname, int p2, int dbType) {
	try {
	    objectTable.createDatabase(pathname);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
	// p2 and dbType are not used. The ID is that of the database just created.
	return objectTable.databaseID;
    }

    /** Opens the files for update in mode 7, read only otherwise. */
    public void serverOpenDatabase(String pathname, int openMode, DatabaseIdAndMode result) {
	try {
	    objectTable.openDatabase(pathname, openMode == 7, false);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
	// openMode is passed back as given.
	result.set(objectTable.databaseID, openMode);
    }

    /** A local database has one segment, 0. */
    public int serverGetSegmentId(ObjectReference ref) {
	return 0;
    }

    public void serverSetAutoOpenMode(int openMode) {
	autoOpenMode = openMode;
    }

    public int serverGetAutoOpenMode() {
	return autoOpenMode;
    }

    /**
     * Completes a reference from its database and location with the stored type and element
     * count, opening the database in the auto-open mode when it is closed.
     */
    public void elaborateObjectReference(ObjectReference ref) {
	Database database = (Database) getDatabase(ref.databaseId);
	if (!database.isOpen()) {
	    if (autoOpenMode == 99)
		throw new DatabaseNotOpenException(database);
	    database.open(autoOpenMode);
	}
	int location = ref.location;
	// An OID at or past newObjectTableLength has no object, and nothing is read.
	if (oid(location) >= objectTable.newObjectTableLength)
	    throw new ObjectNotFoundException("No object at " + location);
	try {
	    objectTable.getObjRef(oid(location), ref.databaseId, ref);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
	// Puts back the location as given, complemented for an exported object, whatever getObjRef
	// left there.
	ref.location = location;
    }

    /** The reference image of the object at location. */
    public byte[] serverGetExtRef(int databaseId, int segmentId, int location) {
	// elaborateObjectReference fills in the type code and element count before encoding.
	ObjectReference ref = ObjectReference.create(databaseId, segmentId, location, 17, 0);
	elaborateObjectReference(ref);
	byte[] image = new byte[ObjectAccess8ByteObjRefFormat.REFERENCE_SIZE];
	om.objectAccess.encodeObjRef(image, 0, ref);
	return image;
    }

    /** The transaction locked the whole database at begin; only a read-only database refuses. */
    public void serverWriteLock(ObjectReference ref) {
	((Database) getDatabase(ref.databaseId)).assureUpdate();
    }

    /** The transaction locked the whole database at begin. */
    public void serverAcquireLock(ObjectReference ref, int lockType, int timeoutMillis) {
    }

    /** Retained objects stay valid: while the session has the database open no other process can. */
    public boolean allowCrossTransactionObjectCaching() {
	return true;
    }

    public boolean objectValid(ObjectReference ref) {
	// Always valid.
	return true;
    }

    /** Stores an object of the size its type and element count take, to be written at commit. */
    public ObjectReference serverCreateEmptyObject(int databaseId, int segmentId, int AVTypeCode, int AFTypeCode, int arrayElementCount, boolean export, int flags) {
	int oid;
	try {
	    // A negative element count is sized as one element.
	    oid = objectTable.createObject(AVTypeCode, schemaManager.linearRepSize(AVTypeCode, arrayElementCount < 0 ? 1 : arrayElementCount), 0);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
	// segmentId is not used: the segment is always 0. export stores the complemented OID.
	ObjectReference ref = ObjectReference.create(databaseId, 0, export ? ~oid : oid, AFTypeCode, arrayElementCount);
	ref.AVTypeCode = AVTypeCode;
	return ref;
    }

    /** The OID of a location: an exported object's location is the complement of its OID. */
    static int oid(int location) {
	// ~(-6) is 5, the OID of exported location -6.
	return location < 0 ? ~location : location;
    }
}
