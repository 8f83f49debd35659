package COM.zenvenix.imp.dbms.net;

import static org.junit.Assert.*;

import COM.zenvenix.AuthenticationFailureException;
import COM.zenvenix.DatabaseAlreadyExistsException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectStoreConstants;
import COM.zenvenix.Transaction;
import COM.zenvenix.UpdateReadOnlyException;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.DatabaseIdAndMode;
import COM.zenvenix.imp.ObjectAccess;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.util.Properties;

import objectserver.ObjectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J11: the network client against the stand-in object server, started here on port 51029.
 */
public class ServerTest {

    private ObjectServer objectServer;

    @Before
    public void start() throws Exception {
	startServer(null);
    }

    @After
    public void stop() throws Exception {
	ObjectManager.shutdown(true);
	objectServer.stop();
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
	session(null);
	assertEquals(3, ObjectManager.whichProduct());
	assertEquals("ObjectServer", ObjectManager.storageSystemName());
	ObjectManager.shutdown(true);
	objectServer.stop();

	startServer("secret");
	try {
	    session("wrong");
	    fail("a wrong password is refused");
	} catch (AuthenticationFailureException e) {
	}
	try {
	    session(null);
	    fail("no password is refused");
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

	// open modes: 6 and 7 come back as sent; a mode the client does not know is refused before sending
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
	sv.serverSetAutoOpenMode(99);
	assertEquals(99, sv.serverGetAutoOpenMode());
	sv.serverSetAutoOpenMode(6);
	assertEquals(6, sv.serverGetAutoOpenMode());

	// classes
	int cls = sv.serverAddClass("COM.zenvenix.Thing");
	assertEquals(cls, sv.serverAddClass("COM.zenvenix.Thing"));
	assertEquals("COM.zenvenix.Thing", sv.serverGetGTSClassName(cls));
	assertEquals(cls, sv.serverGetAVTypeCode(cls));

	// objects: an empty one and an exported one
	Transaction tx = Transaction.begin(7);
	ObjectReference ref = sv.serverCreateEmptyObject(dbId, -2, cls, cls, -1, false, 0);
	ObjectReference exported = sv.serverCreateEmptyObject(dbId, -2, 15, 12648463, 3, true, 0);
	assertEquals(dbId, ref.getDatabaseId());
	assertTrue(ref.getLocation() > 0 && exported.getLocation() < 0);
	assertEquals(12648463, exported.AFTypeCode);
	assertEquals(3, exported.getArrayElementCount());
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
}
