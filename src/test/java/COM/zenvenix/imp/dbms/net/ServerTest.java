package COM.zenvenix.imp.dbms.net;

import static org.junit.Assert.*;

import COM.zenvenix.AuthenticationFailureException;
import COM.zenvenix.DatabaseAlreadyExistsException;
import COM.zenvenix.DatabaseUpgradeException;
import COM.zenvenix.ExternalReference;
import COM.zenvenix.ObjectException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectStoreConstants;
import COM.zenvenix.Transaction;
import COM.zenvenix.UpdateReadOnlyException;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.DatabaseIdAndMode;
import COM.zenvenix.imp.Item;
import COM.zenvenix.imp.ObjectAccess;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.util.Properties;

import objectserver.ObjectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The network client against the stand-in object server, started here on port 51029.
 */
public class ServerTest {

    private ObjectServer objectServer;

    @Before
    public void start() throws Exception {
	startServer(null);
    }

    @After
    public void stop() throws Exception {
	try {
	    ObjectManager.shutdown(true);
	} finally {
	    objectServer.stop();
	}
    }

    private void startServer(String password) throws Exception {
	objectServer = new ObjectServer(password);
	new Thread(objectServer).start();
    }

    /** A session on the stand-in, the host given as a setting. */
    static ObjectManager session(String password) throws Exception {
	Properties props = new Properties();
	props.put("COM.zenvenix.host", "localhost");
	if (password != null)
	    props.put("COM.zenvenix.password", password);
	return BehindExpiry.initialize(null, props);
    }

    @Test
    public void handshakeWithAndWithoutPassword() throws Exception {
	ObjectManager om = session(null);
	assertEquals(3, ObjectManager.whichProduct());
	assertEquals("ObjectServer", ObjectManager.storageSystemName());
	ObjectManager.shutdown(true);
	objectServer.stop();

	startServer("secret");
	// no password is refused, and the refused handshake closes its connection
	Server sv = new Server();
	try {
	    sv.initialize(om, null);
	    fail();
	} catch (AuthenticationFailureException e) {
	}
	assertTrue(sv.sock.isClosed());
	try {
	    session("wrong");
	    fail("a wrong password is refused");
	} catch (AuthenticationFailureException e) {
	}
	session("secret");
	assertTrue(ObjectManager.productName().startsWith("Network "));
    }

    @Test
    public void eachCommand() throws Exception {
	Server sv = (Server) session(null).sv;
	COM.zenvenix.Database db = COM.zenvenix.Database.create("/net/a", 7);
	int dbId = ((COM.zenvenix.imp.Database) db).getDatabaseId();
	// an error reply becomes the exception of its code, and the connection goes on
	try {
	    COM.zenvenix.Database.create("/net/a", 7);
	    fail();
	} catch (DatabaseAlreadyExistsException e) {
	}

	// open modes 6 and 7 go out as 2 and 1 and come back; 99 is refused before anything is sent
	DatabaseIdAndMode result = new DatabaseIdAndMode();
	sv.serverOpenDatabase("/net/a", 6, result);
	assertEquals(dbId, result.databaseId);
	assertEquals(6, result.openMode);
	try {
	    sv.serverOpenDatabase("/net/a", 99, result);
	    fail();
	} catch (IllegalArgumentException e) {
	}
	sv.serverOpenDatabase("/net/a", 7, result);
	assertEquals(7, result.openMode);
	sv.serverSetAutoOpenMode(6);
	assertEquals(6, sv.serverGetAutoOpenMode());

	// classes
	int cls = sv.serverAddClass("COM.zenvenix.Thing");
	assertEquals("COM.zenvenix.Thing", sv.serverGetGTSClassName(cls));
	assertEquals(cls, sv.serverGetAVTypeCode(cls));

	// objects: an empty one and an exported one
	Transaction tx = Transaction.begin(7);
	ObjectReference ref = sv.serverCreateEmptyObject(dbId, -2, cls, cls, -1, false, 0);
	ObjectReference exported = sv.serverCreateEmptyObject(dbId, -2, 15, 12648463, 3, true, 0);
	assertEquals(dbId, ref.getDatabaseId());
	assertTrue(ref.getLocation() > 0 && exported.getLocation() < 0);
	int segId = sv.serverGetSegmentId(exported);
	assertEquals(ref.getRawSegmentId(), segId);
	assertEquals("/net/a", sv.serverGetPathname(segId));
	sv.serverWriteLock(ref);
	byte[] image = sv.serverGetExtRef(dbId, segId, ref.getLocation());
	assertEquals(ref.getLocation(), ObjectAccess.decodeInt(image, 8));
	assertEquals(cls, ObjectAccess.decodeInt(image, 12));
	try {
	    sv.serverGetExtRef(dbId, segId, 999);
	    fail();
	} catch (ObjectNotFoundException e) {
	}
	assertArrayEquals(new int[] { cls }, sv.serverGetMappingTable(dbId));
	assertArrayEquals(new int[0], sv.serverGetRefMappingTable(dbId));
	// reopened read only: no write lock
	sv.serverOpenDatabase("/net/a", 6, result);
	try {
	    sv.serverWriteLock(ref);
	    fail();
	} catch (UpdateReadOnlyException e) {
	}
	tx.abort(ObjectStoreConstants.RETAIN_HOLLOW);
	assertEquals(dbId, sv.serverOpenUpgrade("/net/a"));

	ObjectManager.shutdown(true);
	assertNull(sv.sock);
    }

    /** Item's private int field n. */
    private static int n(Item item) throws Exception {
	ObjectManager.fetch(item);
	java.lang.reflect.Field f = Item.class.getDeclaredField("n");
	f.setAccessible(true);
	return f.getInt(item);
    }

    @Test
    public void objectsMigratedReadBackAndUpdated() throws Exception {
	session(null);
	COM.zenvenix.Database db = COM.zenvenix.Database.create("/net/objects", 7);
	int[] big = new int[3000];
	big[2999] = 42;
	Object[] root = { new String("s\u00e9"), big, Integer.valueOf(7), new Item(1, "one", null, Long.valueOf(-8), null),
			  new String("s\u00e9") };
	Transaction tx = Transaction.begin(7);
	ObjectManager.migrate(root, db, false);
	ObjectManager.migrate(root, db, false);
	assertSame(db, ObjectManager.databaseOf(root));
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(root, ref);
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
	ObjectManager.shutdown(true);

	// a new session: the class code comes back from the server, equal strings are one object
	for (int pass = 0; pass < 2; pass++) {
	    session(null);
	    ref.setDatabase(COM.zenvenix.Database.open("/net/objects", 7));
	    tx = Transaction.begin(7);
	    Object[] r = (Object[]) ObjectManager.getExtRef(ref);
	    ObjectManager.fetch(r);
	    assertEquals("s\u00e9", r[0]);
	    assertSame(r[0], r[4]);
	    assertEquals(Integer.valueOf(7), r[2]);
	    assertEquals(1, n((Item) r[3]));
	    int[] b = (int[]) r[1];
	    ObjectManager.fetch(b);
	    assertEquals(42, b[2999]);
	    assertEquals(pass, b[0]);
	    b[0] = 1;
	    ObjectManager.dirty(b);
	    tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
	    ObjectManager.shutdown(true);
	}
    }

    @Test
    public void exportedObjectReadThroughAStoredReference() throws Exception {
	session(null);
	COM.zenvenix.Database db = COM.zenvenix.Database.create("/net/shelf", 7);
	int[] pin = { 5 };
	Object[] shelf = { pin };
	Transaction tx = Transaction.begin(7);
	ObjectManager.migrate(shelf, db, false);
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(shelf, ref);
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
	tx = Transaction.begin(7);
	ObjectManager.export(pin);
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
	ObjectManager.shutdown(true);

	session(null);
	ref.setDatabase(COM.zenvenix.Database.open("/net/shelf", 6));
	tx = Transaction.begin(6);
	Object[] r = (Object[]) ObjectManager.getExtRef(ref);
	ObjectManager.fetch(r);
	ObjectManager.fetch(r[0]);
	assertEquals(5, ((int[]) r[0])[0]);
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
    }

    @Test
    public void segmentChangedByAnotherConnection() throws Exception {
	ObjectManager a = session(null);
	COM.zenvenix.Database.create("/net/shared", 7);
	int[] inner = { 5 };
	Object[] root = { inner };
	Transaction tx = Transaction.begin(7);
	ObjectManager.migrate(root, COM.zenvenix.Database.open("/net/shared", 7), false);
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(root, ref);
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
	ObjectManager.shutdown(false);

	// b reads both objects and retains them
	ObjectManager b = session(null);
	ref.setDatabase(COM.zenvenix.Database.open("/net/shared", 6));
	tx = Transaction.begin(6);
	Object[] r = (Object[]) ObjectManager.getExtRef(ref);
	ObjectManager.fetch(r);
	tx.commit(ObjectStoreConstants.RETAIN_READONLY);
	ObjectManager.shutdown(false);

	// a exports one and destroys the other; the database is open elsewhere, so no upgrade
	a.join();
	try {
	    ((Server) a.sv).serverOpenUpgrade("/net/shared");
	    fail();
	} catch (DatabaseUpgradeException e) {
	}
	tx = Transaction.begin(7);
	ObjectManager.export(inner);
	ObjectManager.destroy(root);
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
	ObjectManager.shutdown(true);

	// b's next command is answered twice with a change (30, then 31), b forgets what it
	// retained there, and the command is done
	b.join();
	assertTrue(ObjectManager.isPersistent(r));
	tx = Transaction.begin(6);
	try {
	    ObjectManager.isPersistent(r);
	    fail("forgotten, r is stale");
	} catch (ObjectException e) {
	}
	try {
	    ObjectManager.getExtRef(ref);
	    fail();
	} catch (ObjectNotFoundException e) {
	}
	tx.commit(ObjectStoreConstants.RETAIN_HOLLOW);
    }
}
