package COM.zenvenix.imp.pro;

import COM.zenvenix.DatabaseException;
import COM.zenvenix.UpdateReadOnlyException;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.io.IOException;

/**
 * A database of the local server.
 */
public class Database extends COM.zenvenix.imp.Database {

    /** The storage of this database. */
    ObjectTable objectTable;

    Database(Server server, int id, String name, int openMode, ObjectManager om) {
	super(server, id, name, openMode, om);
	objectTable = server.objectTable;
    }

    /** The session forgets the database's objects, then its files are closed. */
    public void close() {
	checkCurrent();
	// The session forgets this database's objects before its files are closed, so none outlives
	// its storage.
	synchronized (om) {
	    // the session's object table may hold another database by now
	    if (!isOpen())
		return;
	    forgetObjects(false);
	    try {
		objectTable.closeDatabase();
	    } catch (IOException e) {
		throw new DatabaseException(e.toString());
	    }
	}
    }

    /** The session forgets the database's objects, then its three files are deleted. */
    public void destroy() {
	checkCurrent();
	synchronized (om) {
	    // Opened for update (mode 7) when closed, so its objects can be forgotten and its files
	    // deleted.
	    if (!isOpen())
		open(7);
	    forgetObjects(true);
	    try {
		objectTable.destroyDatabase();
	    } catch (IOException e) {
		throw new DatabaseException(e.toString());
	    }
	}
    }

    /** The exported reference of an object: the same object, its location complemented. */
    public ObjectReference serverExportObject(ObjectReference objRef) {
	// The exported reference names the same object: OID 5 gives location -6, and Server.oid maps
	// it back.
	ObjectReference exported = ObjectReference.create(databaseId, 0, ~objRef.location, objRef.AFTypeCode,
							 objRef.getArrayElementCount());
	exported.AVTypeCode = objRef.AVTypeCode;
	return exported;
    }

    public void serverDestroyObject(ObjectReference objRef) {
	assureUpdate();
	try {
	    // Server.oid turns an exported location back into the OID.
	    objectTable.deleteObject(Server.oid(objRef.location), true);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
    }

    void assureUpdate() {
	// Only mode 7 permits changes.
	if (openMode != 7)
	    throw new UpdateReadOnlyException("Attempt to modify a read-only database.");
    }
}
