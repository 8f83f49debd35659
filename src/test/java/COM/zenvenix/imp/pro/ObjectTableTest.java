package COM.zenvenix.imp.pro;

import static org.junit.Assert.*;

import COM.zenvenix.DatabaseException;
import COM.zenvenix.DatabaseNeedsRecoveryException;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local storage engine on its three files, through pro.ObjectTable's own calls.
 */
public class ObjectTableTest {

    /**
     * These type codes go in on create and write and must come back unchanged from readObject and
     * getObjRef.
     */
    static final int STRING = 0xC1000F, INTS = 0xC10006, OBJECTS = 0xC10064;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ObjectManager om;
    ObjectTable ot;
    String path;

    @Before
    public void setUp() throws Exception {
	om = BehindExpiry.initialize(null, null);
	ot = open();
	path = new File(folder.getRoot(), "db.odb").getPath();
	ot.createDatabase(path);
    }

    @After
    public void tearDown() throws Exception {
	try {
	    // Terminating in finally means a failing close still shuts the ObjectManager down for the
	    // next test.
	    ot.closeDatabase();
	} finally {
	    om.terminate(true);
	}
    }

    static ObjectTable open() throws Exception {
	ObjectTable ot = BehindExpiry.objectTable();
	ot.init(new SchemaManager(), new ObjectAccess8ByteObjRefFormat(), true, true);
	return ot;
    }

    int create(int pType, byte[] data) throws Exception {
	int oid = ot.createObject(pType, data.length, 0);
	ot.writeObject(oid, pType, data, data.length, 0);
	return oid;
    }

    static byte[] ints(int a, int b) {
	// Two big-endian ints, each of which must fit in a byte: ints(3, 4) gives 00 00 00 03 00 00 00
	// 04, while 300 would be cut to 44.
	return new byte[] { 0, 0, 0, (byte) a, 0, 0, 0, (byte) b };
    }

    /** An Object[] image whose slots reference oids (-1 for null). */
    static byte[] refs(int[] oids) {
	// Each slot is 8 bytes, with the oid's low 24 bits in bytes 0 to 2 and zeros after. Oid
	// 0x012345 gives 01 23 45 00 00 00 00 00, and -1 gives FF FF FF, so two slots make the 16
	// bytes read back at root.
	byte[] b = new byte[8 * oids.length];
	for (int i = 0; i < oids.length; i++) {
	    b[8 * i] = (byte) (oids[i] >> 16);
	    b[8 * i + 1] = (byte) (oids[i] >> 8);
	    b[8 * i + 2] = (byte) oids[i];
	}
	return b;
    }

    byte[] read(int oid, int len, int pType) throws Exception {
	byte[] b = new byte[len];
	// readObject answers the stored type code, which must be the one the object was written with.
	assertEquals(pType, ot.readObject(oid, b, len));
	return b;
    }

    @Test
    public void objectsCommittedAreReadBackAfterReopen() throws Exception {
	ot.begin(7);
	int s = create(STRING, "hello".getBytes());
	int page = create(INTS, new byte[4000]);
	int root = create(OBJECTS, refs(new int[] { s, -1 }));
	ot.databaseSetHeader(root);
	ot.commit();
	// a mid-sized object without proximity is page aligned
	assertEquals(0, ot.getStorageOffset(page) % 4096);
	ot.closeDatabase();

	// The same ObjectTable instance reopens the file, so this checks what was on disk rather than
	// what was in memory.
	ot.openDatabase(path, true, false);
	ot.begin(7);
	assertEquals(root, ot.databaseGetHeader());
	assertEquals("hello", new String(read(s, 5, STRING)));
	assertArrayEquals(refs(new int[] { s, -1 }), read(root, 16, OBJECTS));
	ObjectReference ref = ot.getObjRef(s, 3);
	assertEquals(STRING, ref.AFTypeCode);
	assertEquals(5, ref.getArrayElementCount());
	// the freemap came back: new space overlaps nothing committed
	int o = ot.getStorageOffset(create(INTS, new byte[200]));
	// These are offset and length pairs. Every object takes its data plus 4 bytes ("hello" 5 + 4 =
	// 9, 4000 + 4 = 4004, 16 + 4 = 20), and the first 128 bytes are counted as used.
	int[] used = { 0, 128, ot.getStorageOffset(s), 9, ot.getStorageOffset(page), 4004, ot.getStorageOffset(root), 20 };
	for (int i = 0; i < used.length; i += 2)
	    assertTrue(o + 204 <= used[i] || o >= used[i] + used[i + 1]);
	ot.commit();
    }

    @Test
    public void abortRestoresCommittedVersionAndFreedSpaceIsReused() throws Exception {
	ot.begin(7);
	int a = create(INTS, ints(1, 2));
	int d = create(INTS, ints(5, 6));
	int e = create(INTS, ints(3, 3));
	ot.commit();
	int committed = ot.getStorageOffset(a);

	ot.begin(7);
	ot.writeObject(a, INTS, ints(3, 4), 8, 0);
	// A write inside a transaction goes to a new place and leaves the committed copy where it was.
	int shadow = ot.getStorageOffset(a);
	assertTrue(shadow != committed);
	int b = create(INTS, ints(7, 8));
	ot.deleteObject(d, true);
	// written, then deleted: an abort still gives back the committed copy
	ot.writeObject(e, INTS, ints(4, 4), 8, 0);
	ot.deleteObject(e, true);
	// d and e are the dead ones, since an object created in the same transaction is not counted.
	assertEquals(2, ot.getNDeadOTEs());
	ot.abort();

	ot.begin(7);
	assertArrayEquals(ints(1, 2), read(a, 8, INTS));
	assertEquals(committed, ot.getStorageOffset(a));
	assertArrayEquals(ints(5, 6), read(d, 8, INTS));
	assertArrayEquals(ints(3, 3), read(e, 8, INTS));
	assertEquals(0, ot.getNDeadOTEs());
	// the OID and the space the aborted transaction took are free again
	int c = ot.createObject(INTS, 8, 0);
	// The aborted create's oid and its shadow space are handed out again first.
	assertEquals(b, c);
	assertEquals(shadow, ot.getStorageOffset(c));
	ot.commit();

	// a commit frees the copy its write replaced
	ot.begin(7);
	ot.writeObject(a, INTS, ints(9, 9), 8, 0);
	ot.commit();
	ot.begin(7);
	assertEquals(committed, ot.getStorageOffset(create(INTS, ints(0, 0))));
	ot.commit();
    }

    @Test
    public void onlineGCReclaimsDestroyedOIDsButNotReferencedOnes() throws Exception {
	int[] oids = new int[20];
	ot.begin(7);
	for (int i = 0; i < oids.length; i++)
	    oids[i] = create(INTS, ints(i, i));
	// holder keeps a reference to oids[0], so that dead object must survive the collection.
	int holder = create(OBJECTS, refs(new int[] { oids[0], -1 }));
	ot.commit();

	ot.begin(7);
	for (int i = 0; i < 12; i++)
	    ot.deleteObject(oids[i], true);
	ot.commit();
	assertEquals(12, ot.getNDeadOTEs());
	// 12 dead of 21 started a cycle, which goes on one step a commit
	assertTrue(ot.getCleanupState() != ObjectTable.CL_QUIESCENT);
	for (int n = 0; n < 50 && ot.getCleanupState() != ObjectTable.CL_QUIESCENT; n++) {
	    ot.begin(7);
	    // Rewriting holder gives each commit a write, which moves the collection one step on, and
	    // keeps oids[0] referenced.
	    ot.writeObject(holder, OBJECTS, refs(new int[] { oids[0], -1 }), 16, 0);
	    ot.commit();
	}
	assertEquals(ObjectTable.CL_QUIESCENT, ot.getCleanupState());
	// the dead object still referenced keeps its OID
	assertEquals(1, ot.getNDeadOTEs());
	assertEquals(ObjectTable.OT_DEAD_OBJECT, ot.getOTEType(oids[0]));
	for (int i = 1; i < 12; i++)
	    assertEquals(ObjectTable.OT_UNUSED, ot.getOTEType(oids[i]));
	ot.begin(7);
	int reused = ot.createObject(INTS, 8, 0);
	// This relies on the oids being handed out in ascending order, so a reclaimed oid falls
	// between oids[0] and oids[12].
	assertTrue(reused > oids[0] && reused < oids[12]);
	ot.commit();
    }

    @Test
    public void interruptedCommitAndBrokenFileSetsAreRefused() throws Exception {
	ot.begin(7);
	// The create is never committed, so closing leaves the files mid-transaction.
	create(INTS, ints(1, 2));
	// the files are left as a crash before commit leaves them
	ot.closeDatabase();
	try {
	    ot.openDatabase(path, true, false);
	    fail();
	} catch (DatabaseNeedsRecoveryException e) {
	}

	// This swaps the ".odb" ending for ".odt", so "db.odb" becomes "db.odt".
	String odt = path.substring(0, path.length() - 4) + ".odt";
	assertTrue(new File(path).renameTo(new File(path + ".away")));
	try {
	    ot.openDatabase(path, true, false);
	    fail();
	} catch (DatabaseException e) {
	    assertEquals("Database " + path + " is broken because file " + odt + " exists but file " + path
			 + " is missing.", e.getMessage());
	}
	assertTrue(new File(path + ".away").renameTo(new File(path)));
	// The .odb file has been restored, and now its companion is removed, giving the opposite
	// broken pair.
	assertTrue(new File(odt).delete());
	try {
	    ot.openDatabase(path, true, false);
	    fail();
	} catch (DatabaseException e) {
	    assertEquals("Database " + path + " is broken because file " + odt + " is missing but file " + path
			 + " exists.", e.getMessage());
	}
    }
}
