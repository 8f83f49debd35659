package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.io.IOException;

/**
 * A database of the network server.
 * The server gives each database one segment, numbered as the database.
 */
public class Database extends COM.zenvenix.imp.Database implements ProtocolConstants {

    public Database(Server server, int id, String name, int openMode, ObjectManager om) {
	super(server, id, name, openMode, om);
    }

    public COM.zenvenix.Segment getDefaultSegment() {
	// The default segment's id is the database id.
	return getSegmentInternal(databaseId);
    }

    /** The session forgets the database's objects, then the server closes it. */
    public void close() {
	checkCurrent();
	synchronized (om) {
	    // Forgotten before the command, so the session's objects are gone even if the command
	    // fails.
	    forgetObjects(false);
	    command(CLOSE_DATABASE, null);
	}
    }

    /** The session forgets the database's objects, then the server destroys it. */
    public void destroy() {
	checkCurrent();
	synchronized (om) {
	    // true here, false in close; that flag and the command are the only differences.
	    forgetObjects(true);
	    command(DESTROY_DATABASE, null);
	}
    }

    /** The server moves the object to an exported location. */
    public ObjectReference serverExportObject(ObjectReference objRef) {
	return command(EXPORT_OBJECT, objRef);
    }

    public void serverDestroyObject(ObjectReference objRef) {
	command(DESTROY_OBJECT, objRef);
    }

    /**
     * Send a command about this database, or about the object objRef;
     * return the object's new reference when the server sends one.
     */
    private ObjectReference command(int commandCode, ObjectReference objRef) {
	Server sv = (Server) server;
	try {
	    sv.startCommand(commandCode);
	    if (objRef == null) {
		// A database command carries only the id.
		sv.xout.writeInt(databaseId);
		sv.sendCommand();
		return null;
	    }
	    // The wire order is location, raw segment id, database id: the reverse of
	    // ObjectReference.create's.
	    sv.xout.writeInt(objRef.getLocation());
	    sv.xout.writeInt(objRef.getRawSegmentId());
	    sv.xout.writeInt(objRef.getDatabaseId());
	    sv.sendCommand();
	    if (commandCode != EXPORT_OBJECT)
		return null;
	    // The reply keeps that order: location, segment, database.
	    int location = sv.xin.readInt();
	    int segmentId = sv.xin.readInt();
	    ObjectReference exported = ObjectReference.create(sv.xin.readInt(), segmentId, location,
							      objRef.AFTypeCode, objRef.getArrayElementCount());
	    // The type codes and element count are not sent back; they come from objRef.
	    exported.AVTypeCode = objRef.AVTypeCode;
	    return exported;
	} catch (IOException e) {
	    sv.IOfailure(e);
	    // Reached only when IOfailure returns; the caller then gets null.
	    return null;
	}
    }
}
