/*
 * Stand-in for a network object server, which is not rebuilt here. It answers the commands that
 * COM.zenvenix.imp.dbms.net.Server and the network Database, Transaction and GenericObject send
 * (XDR records with RFC 1831 record marking, on port 51029), keeps its databases in memory, asks
 * for a password when started with one, and reports errors as 1002 replies with the client's
 * exception codes. A connection is told with a 1002 reply of code 30 (objects moved: exported)
 * or 31 (tombstones removed: destroyed) when another connection has committed such a change in a
 * segment it has used; the client then sends the bare end marker and the command is done again.
 * Each database has one segment, numbered as the database.
 *
 * Start: java -cp target/classes objectserver.ObjectServer [password]
 */
package objectserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import COM.zenvenix.imp.dbms.net.ProtocolConstants;

public class ObjectServer implements Runnable, ProtocolConstants {

    public static final int PORT = 51029;

    private ServerSocket listener;
    private volatile Thread acceptor;
    private String password;
    private Vector connections = new Vector();
    private Hashtable databases = new Hashtable();	// pathname -> Db
    private Hashtable databaseIds = new Hashtable();	// Integer id -> Db
    private Hashtable classIds = new Hashtable();	// class name -> Integer
    private Hashtable classNames = new Hashtable();	// Integer -> class name
    private int nextDatabaseId = 1, nextClassId = 200, nextConnectionId = 1;

    /** A refusal, sent to the client as a 1002 reply. */
    static class Refusal extends Exception {
	int code;
	Refusal(int code, String message) {
	    super(message);
	    this.code = code;
	}
    }

    /** A stored object. */
    static class Obj {
	int location, typeCode, count;
	byte[] image = new byte[0];

	Obj copy() {
	    Obj o = new Obj();
	    o.location = location;
	    o.typeCode = typeCode;
	    o.count = count;
	    o.image = image;
	    return o;
	}
    }

    /**
     * A database: its objects by location (negative once exported) and its classes. An exported
     * object is still reached at its first location, which stored references may name.
     */
    static class Db {
	int id;
	String path;
	Hashtable objects = new Hashtable();
	Hashtable moved = new Hashtable();	// Integer first location -> Integer exported location
	Vector classes = new Vector();
	int nextLocation = 1;
    }

    public ObjectServer(String password) throws IOException {
	this.password = password;
	listener = new ServerSocket();
	listener.setReuseAddress(true);
	listener.bind(new InetSocketAddress(PORT));
    }

    public static void main(String[] args) throws IOException {
	new ObjectServer(args.length > 0 ? args[0] : null).run();
    }

    /** Accepts connections until stop is called. */
    public void run() {
	acceptor = Thread.currentThread();
	try {
	    for (;;) {
		Connection c = new Connection(listener.accept());
		synchronized (this) {
		    c.id = nextConnectionId++;
		    connections.addElement(c);
		}
		new Thread(c).start();
	    }
	} catch (IOException e) {
	    // the listener was closed
	}
    }

    /** Closes the listener and every connection; the port is free again on return. */
    public void stop() throws IOException, InterruptedException {
	listener.close();
	synchronized (this) {
	    for (int i = 0; i < connections.size(); i++)
		((Connection) connections.elementAt(i)).socket.close();
	}
	if (acceptor != null)
	    acceptor.join();
    }

    /** One client connection. */
    class Connection implements Runnable {
	Socket socket;
	DataInputStream in;
	DataOutputStream out;
	int id;
	boolean authenticated = password == null;
	int autoOpenMode = 1;
	Hashtable openModes = new Hashtable();	// Db -> Integer network open mode
	Hashtable usedSegments = new Hashtable();	// Db -> Db, each standing for its one segment
	Vector notices = new Vector();	// int[] {code, segment, database}
	byte[] pending;	// the record of the command told of a change, to be done again
	int txType;	// 0: no transaction
	Vector undo = new Vector();	// Object[] {Hashtable table, Integer key, value before or null}
	Hashtable destroyedIn = new Hashtable(), movedIn = new Hashtable();

	Connection(Socket socket) throws IOException {
	    this.socket = socket;
	    in = new DataInputStream(socket.getInputStream());
	    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public void run() {
	    try {
		for (;;) {
		    byte[] record = readRecord();
		    DataInputStream args = new DataInputStream(new ByteArrayInputStream(record));
		    int code = args.readInt();
		    ByteArrayOutputStream reply = new ByteArrayOutputStream();
		    DataOutputStream r = new DataOutputStream(reply);
		    boolean close = false;
		    synchronized (ObjectServer.this) {
			try {
			    if (code == END_OF_COMMAND) {
				record = pending;
				args = new DataInputStream(new ByteArrayInputStream(record));
				code = args.readInt();
			    }
			    if (code > SHUTDOWN && !notices.isEmpty()) {
				int[] n = (int[]) notices.elementAt(0);
				notices.removeElementAt(0);
				pending = record;
				r.writeInt(REPLY_EXCEPTION);
				r.writeInt(n[0]);
				writeString(r, n[0] == OBJECTS_MOVED ? "Objects moved" : "Tombstones removed");
				r.writeInt(n[1]);
				r.writeInt(n[2]);
			    } else {
				r.writeInt(REPLY_SUCCESS);
				close = execute(code, args, r);
			    }
			} catch (Refusal e) {
			    reply.reset();
			    r.writeInt(REPLY_EXCEPTION);
			    r.writeInt(e.code);
			    writeString(r, e.getMessage());
			}
		    }
		    byte[] b = reply.toByteArray();
		    out.writeInt(0x80000000 | b.length);
		    out.write(b);
		    out.flush();
		    if (close)
			break;
		}
	    } catch (IOException e) {
		// the client went away
	    }
	    synchronized (ObjectServer.this) {
		rollBack();
		connections.removeElement(this);
	    }
	    try {
		socket.close();
	    } catch (IOException e) {
	    }
	}

	/** Reads the fragments of one record. */
	byte[] readRecord() throws IOException {
	    ByteArrayOutputStream record = new ByteArrayOutputStream();
	    int header;
	    do {
		header = in.readInt();
		byte[] fragment = new byte[header & 0x7fffffff];
		in.readFully(fragment);
		record.write(fragment);
	    } while ((header & 0x80000000) == 0);
	    return record.toByteArray();
	}

	/** Does one command; returns true when the connection is to close. */
	boolean execute(int code, DataInputStream a, DataOutputStream r) throws IOException, Refusal {
	    if (!authenticated && code != CONNECT && code != AUTHENTICATE)
		throw new Refusal(2, "Not authenticated");
	    switch (code) {
	    case CONNECT:	// the client's versions, name and cache size are not used
		r.writeInt(1);
		r.writeInt(0);
		r.writeInt(password == null ? 0 : 1);
		writeString(r, "ObjectServer");
		r.writeInt((int) ProcessHandle.current().pid());
		r.writeInt(id);
		return false;
	    case AUTHENTICATE:
		readString(a);
		if (!readString(a).equals(password))
		    throw new Refusal(2, "Wrong password");
		authenticated = true;
		return false;
	    case SHUTDOWN:
		return true;
	    case CREATE_DATABASE: {
		String path = readString(a);
		if (databases.get(path) != null)
		    throw new Refusal(8, "Database " + path + " already exists");
		Db db = new Db();
		db.id = nextDatabaseId++;
		db.path = path;
		databases.put(path, db);
		databaseIds.put(new Integer(db.id), db);
		openModes.put(db, new Integer(1));
		r.writeInt(db.id);
		return false;
	    }
	    case OPEN_DATABASE: {
		Db db = find(readString(a));
		int mode = a.readInt();
		openModes.put(db, new Integer(mode));
		r.writeInt(db.id);
		r.writeInt(mode == 1 ? 7 : mode == 2 ? 6 : 3);
		return false;
	    }
	    case OPEN_UPGRADE: {
		Db db = find(readString(a));
		for (int i = 0; i < connections.size(); i++) {
		    Connection c = (Connection) connections.elementAt(i);
		    if (c != this && c.openModes.get(db) != null)
			throw new Refusal(14, "Database " + db.path + " is open elsewhere");
		}
		openModes.put(db, new Integer(1));
		r.writeInt(db.id);
		return false;
	    }
	    case CLOSE_DATABASE:
		openModes.remove(database(a.readInt()));
		return false;
	    case DESTROY_DATABASE: {
		Db db = database(a.readInt());
		openModes.remove(db);
		databases.remove(db.path);
		databaseIds.remove(new Integer(db.id));
		return false;
	    }
	    case GET_AUTO_OPEN_MODE:
		r.writeInt(autoOpenMode);
		return false;
	    case SET_AUTO_OPEN_MODE:
		autoOpenMode = a.readInt();
		return false;
	    case BEGIN_TRANSACTION:
		txType = a.readInt();
		return false;
	    case COMMIT_TRANSACTION:
		commit();
		return false;
	    case ABORT_TRANSACTION:
		rollBack();
		return false;
	    case ADD_CLASS: {
		String name = readString(a);
		Integer gtsId = (Integer) classIds.get(name);
		if (gtsId == null) {
		    gtsId = new Integer(nextClassId++);
		    classIds.put(name, gtsId);
		    classNames.put(gtsId, name);
		}
		r.writeInt(1);
		r.writeInt(gtsId.intValue());
		return false;
	    }
	    case GET_GTS_CLASS_NAME:
		writeString(r, className(a.readInt()));
		return false;
	    case GET_AV_TYPE_CODE: {
		int gtsId = a.readInt();
		className(gtsId);
		r.writeInt(gtsId);
		return false;
	    }
	    case GET_MAPPING_TABLE:
	    case GET_REF_MAPPING_TABLE: {
		Db db = openDatabase(a.readInt());
		Vector ids = db.classes;
		if (code == GET_REF_MAPPING_TABLE) {
		    // the classes of the exported objects: those reached by reference from outside
		    ids = new Vector();
		    for (Enumeration e = db.objects.elements(); e.hasMoreElements(); ) {
			Obj o = (Obj) e.nextElement();
			Integer tc = new Integer(o.typeCode);
			if (o.location < 0 && db.classes.contains(tc) && !ids.contains(tc))
			    ids.addElement(tc);
		    }
		}
		r.writeInt(ids.size());
		for (int i = 0; i < ids.size(); i++)
		    r.writeInt(((Integer) ids.elementAt(i)).intValue());
		return false;
	    }
	    case GET_PATHNAME: {
		Db db = (Db) databaseIds.get(new Integer(a.readInt()));
		if (db == null)
		    throw new Refusal(29, "No such segment");
		writeString(r, db.path);
		return false;
	    }
	    case GET_SEGMENT_ID: {
		int location = a.readInt();
		a.readInt();
		Db db = database(a.readInt());
		object(db, location);
		r.writeInt(db.id);
		return false;
	    }
	    case GET_EXTERNAL_REFERENCE: {
		Db db = openDatabase(a.readInt());
		int segment = a.readInt();
		Obj o = object(db, a.readInt());
		if (segment != db.id)
		    throw new Refusal(29, "No segment " + segment + " in " + db.path);
		// the 20-byte reference: database, segment, location, type code, element count
		r.writeInt(20);
		r.writeInt(db.id);
		r.writeInt(db.id);
		r.writeInt(o.location);
		r.writeInt(o.typeCode);
		r.writeInt(o.count);
		return false;
	    }
	    case CREATE_EMPTY_OBJECT:
	    case CREATE_OBJECT: {
		Db db = updatable(a.readInt());
		a.readInt();	// the segment: the database's one
		Obj o = new Obj();
		o.typeCode = a.readInt();
		o.count = a.readInt();
		boolean export = code == CREATE_EMPTY_OBJECT ? a.readInt() != 0 : false;
		if (code == CREATE_OBJECT)
		    o.image = readBytes(a);
		if (!db.classes.contains(new Integer(o.typeCode)) && classNames.get(new Integer(o.typeCode)) != null)
		    db.classes.addElement(new Integer(o.typeCode));
		o.location = export ? -db.nextLocation++ : db.nextLocation++;
		db.objects.put(new Integer(o.location), o);
		undo.addElement(new Object[] { db.objects, new Integer(o.location), null });
		used(db);
		r.writeInt(o.location);
		r.writeInt(db.id);
		r.writeInt(db.id);
		return false;
	    }
	    case FETCH_OBJECT: {
		int location = a.readInt();
		a.readInt();
		Obj o = object(openDatabase(a.readInt()), location);
		r.writeInt(o.typeCode);
		writeBytes(r, o.image);
		return false;
	    }
	    case STORE_OBJECT:
	    case WRITE_LOCK:
	    case DESTROY_OBJECT:
	    case EXPORT_OBJECT: {
		int location = a.readInt();
		a.readInt();
		Db db = updatable(a.readInt());
		Obj o = object(db, location);
		if (code == WRITE_LOCK)
		    return false;
		undo.addElement(new Object[] { db.objects, new Integer(o.location), o.copy() });
		if (code == STORE_OBJECT) {
		    o.image = readBytes(a);
		    return false;
		}
		db.objects.remove(new Integer(o.location));
		if (code == DESTROY_OBJECT) {
		    destroyedIn.put(db, db);
		    return false;
		}
		o = o.copy();
		o.location = -db.nextLocation++;
		db.objects.put(new Integer(o.location), o);
		undo.addElement(new Object[] { db.objects, new Integer(o.location), null });
		db.moved.put(new Integer(location), new Integer(o.location));
		undo.addElement(new Object[] { db.moved, new Integer(location), null });
		movedIn.put(db, db);
		r.writeInt(o.location);
		r.writeInt(db.id);
		r.writeInt(db.id);
		return false;
	    }
	    default:
		throw new Refusal(16, "Unknown command " + code);
	    }
	}

	Db find(String path) throws Refusal {
	    Db db = (Db) databases.get(path);
	    if (db == null)
		throw new Refusal(10, "Database " + path + " not found");
	    return db;
	}

	Db database(int id) throws Refusal {
	    Db db = (Db) databaseIds.get(new Integer(id));
	    if (db == null)
		throw new Refusal(10, "No database with id " + id);
	    return db;
	}

	Db openDatabase(int id) throws Refusal {
	    Db db = database(id);
	    if (openModes.get(db) == null)
		throw new Refusal(11, "Database " + db.path + " is not open");
	    return db;
	}

	/** A database this connection may change now. */
	Db updatable(int id) throws Refusal {
	    if (txType == 0)
		throw new Refusal(22, "No transaction in progress");
	    if (txType != 7 && txType != 4)
		throw new Refusal(36, "The transaction is read only");
	    Db db = openDatabase(id);
	    if (((Integer) openModes.get(db)).intValue() != 1)
		throw new Refusal(37, "Database " + db.path + " is open read only");
	    return db;
	}

	Obj object(Db db, int location) throws Refusal {
	    Object moved = db.moved.get(new Integer(location));
	    Obj o = (Obj) db.objects.get(moved != null ? moved : new Integer(location));
	    if (o == null)
		throw new Refusal(25, "No object at " + location + " in " + db.path);
	    used(db);
	    return o;
	}

	void used(Db db) {
	    usedSegments.put(db, db);
	}

	String className(int gtsId) throws Refusal {
	    String name = (String) classNames.get(new Integer(gtsId));
	    if (name == null)
		throw new Refusal(19, "No class with id " + gtsId);
	    return name;
	}

	/** Tells the other connections that used the segments changed. */
	void commit() {
	    tell(movedIn, OBJECTS_MOVED);
	    tell(destroyedIn, TOMBSTONES_REMOVED);
	    end();
	}

	void tell(Hashtable segments, int code) {
	    for (Enumeration e = segments.keys(); e.hasMoreElements(); ) {
		Db db = (Db) e.nextElement();
		int[] notice = { code, db.id, db.id };
		for (int i = 0; i < connections.size(); i++) {
		    Connection c = (Connection) connections.elementAt(i);
		    if (c != this && c.usedSegments.get(db) != null)
			c.notices.addElement(notice);
		}
	    }
	}

	/** Undoes the changes of the transaction, last first. */
	void rollBack() {
	    for (int i = undo.size() - 1; i >= 0; i--) {
		Object[] u = (Object[]) undo.elementAt(i);
		if (u[2] == null)
		    ((Hashtable) u[0]).remove(u[1]);
		else
		    ((Hashtable) u[0]).put(u[1], u[2]);
	    }
	    end();
	}

	void end() {
	    txType = 0;
	    undo.removeAllElements();
	    destroyedIn.clear();
	    movedIn.clear();
	}
    }

    static String readString(DataInputStream a) throws IOException {
	return new String(readBytes(a), "UTF8");
    }

    static byte[] readBytes(DataInputStream a) throws IOException {
	byte[] b = new byte[a.readInt()];
	a.readFully(b);
	a.skipBytes(-b.length & 3);
	return b;
    }

    static void writeString(DataOutputStream r, String s) throws IOException {
	writeBytes(r, s.getBytes("UTF8"));
    }

    static void writeBytes(DataOutputStream r, byte[] b) throws IOException {
	r.writeInt(b.length);
	r.write(b);
	r.write(new byte[-b.length & 3]);
    }
}
