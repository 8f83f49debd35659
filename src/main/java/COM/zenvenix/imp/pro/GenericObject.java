package COM.zenvenix.imp.pro;

import COM.zenvenix.DatabaseException;
import COM.zenvenix.DatabaseNotOpenException;
import COM.zenvenix.imp.ObjectReference;

import java.io.IOException;

/**
 * An object image of the local server, read and written through the pro.ObjectTable of
 * the object's database.
 */
public class GenericObject extends COM.zenvenix.imp.GenericObject {

    /** The storage of objRef's database; DatabaseNotOpenException when it is closed. */
    private ObjectTable objectTable() {
	Database database = (Database) om.getDatabase(objRef.databaseId);
	// A closed database is reported, not opened.
	if (!database.isOpen())
	    throw new DatabaseNotOpenException(database);
	return database.objectTable;
    }

    /** Reads the object's image, of the size allocate gave it; AVTypeCode becomes its stored type. */
    public void fetch() {
	ObjectTable ot = objectTable();
	try {
	    // Reads rep.length bytes, the size the object was created with.
	    AVTypeCode = ot.readObject(Server.oid(objRef.location), rep, rep.length);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
    }

    public void store(Object object) {
	ObjectTable ot = objectTable();
	try {
	    // Server.oid lets an exported reference reach the same stored object.
	    ot.writeObject(Server.oid(objRef.location), AVTypeCode, rep, rep.length, 0);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /** Stores the image as a new object of objRef's database; objRef becomes its reference. */
    public void createFullObject(Object object) {
	ObjectTable ot = objectTable();
	int oid;
	try {
	    oid = ot.createObject(AVTypeCode, rep.length, 0);
	    ot.writeObject(oid, AVTypeCode, rep, rep.length, 0);
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
	// The new reference uses the plain OID, so it is never exported, even when the old objRef was.
	ObjectReference created = ObjectReference.create(objRef.databaseId, 0, oid, objRef.AFTypeCode,
							 objRef.getArrayElementCount());
	created.AVTypeCode = AVTypeCode;
	objRef = created;
    }
}
