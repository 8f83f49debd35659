package COM.zenvenix.imp;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.Database;
import COM.zenvenix.DatabaseNotOpenException;
import COM.zenvenix.ExternalReference;
import COM.zenvenix.FatalApplicationException;
import COM.zenvenix.ObjectException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectNotPersistentException;
import COM.zenvenix.ObjectStoreException;
import COM.zenvenix.Transaction;
import COM.zenvenix.UpdateReadOnlyException;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Abort, export and external references, locks and auto-open, through ObjectManager.
 */
public class AbortExportLockTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String path;
    private Database db;
    /** x is exported, y not; rx and ry name them. */
    private Item x, y;
    private ExternalReference rx, ry;

    @After
    public void leave() {
	// Shutting down after each test leaves no open database or transaction for the next test.
	ObjectManager.shutdown(true);
    }

    private void store() throws Exception {
	BehindExpiry.initialize(null, null);
	path = new File(dir.getRoot(), "life.odb").getPath();
	db = Database.create(path, 7);
	Transaction tx = Transaction.begin(7);
	x = new Item(1, "x", null, null, null);
	y = new Item(2, "y", new int[] { 3 }, null, null);
	// x is migrated with true and y with false; the later tests expect x to be exported and y not.
	ObjectManager.migrate(x, db, true);
	ObjectManager.migrate(y, db, false);
	// References are taken inside the transaction, while x and y are persistent.
	rx = ref(x);
	ry = ref(y);
	tx.commit(2);
    }

    private static ExternalReference ref(Object object) {
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(object, ref);
	return ref;
    }

    @Test
    public void destroyThenAbortBringsItBack() throws Exception {
	store();
	Transaction tx = Transaction.begin(7);
	// a is read before y is destroyed, because y cannot be read afterwards.
	int[] a = y.a();
	Item z = new Item(4, null, null, null, null);
	ObjectManager.migrate(z, db, true);
	ObjectManager.destroy(x);
	ObjectManager.destroy(y);
	ObjectManager.destroy(a);
	// z was made persistent in this transaction and is destroyed through destroyPeer.
	ObjectManager.destroyPeer(z);
	assertTrue(ObjectManager.isDestroyed(x) && ObjectManager.isDestroyed(a) && ObjectManager.isDestroyed(z));
	// The unexported y reads as stale once destroyed, and any access to it throws ObjectException.
	assertTrue(ObjectManager.isStale(y));
	try {
	    y.n();
	    fail();
	} catch (ObjectException e) {
	}
	tx.abort(2);
	// the exported object comes back itself, the one made persistent in the transaction transient
	assertFalse(ObjectManager.isDestroyed(x));
	assertFalse(ObjectManager.isPersistent(z));
	assertEquals(4, z.n());
	tx = Transaction.begin(6);
	assertEquals(1, x.n());
	// After the abort, y is found again through its reference, not through the old object.
	Item y2 = (Item) ObjectManager.getExtRef(ry);
	assertEquals(2, y2.n());
	assertArrayEquals(new int[] { 3 }, y2.a());
	tx.commit(2);
    }

    @Test
    public void abortUnderEachRetainType() throws Exception {
	store();
	Transaction tx = Transaction.begin(6);
	// commit(1) leaves the unexported y stale but keeps x usable.
	tx.commit(1);
	assertTrue(ObjectManager.isStale(y));
	assertFalse(ObjectManager.isStale(x));
	for (int retain = 1; retain <= 4; retain++) {
	    tx = Transaction.begin(7);
	    Item t = new Item(5, null, null, null, null);
	    ObjectManager.migrate(t, db, retain == 2);
	    // y is fetched again each round, because the previous abort may have left it stale.
	    y = (Item) ObjectManager.getExtRef(ry);
	    y.n();
	    x.setN(x.n() + 1);
	    tx.abort(retain);
	    assertFalse(ObjectManager.isPersistent(t));
	    assertEquals(5, t.n());
	    // y was read, x changed; x is exported, so RETAIN_STALE keeps it
	    assertEquals(retain == 1, ObjectManager.isStale(y));
	    assertEquals(retain == 2, Item.hollow(y));
	    assertEquals(retain != 4, Item.hollow(x));
	}
	// the change RETAIN_UPDATE kept is dropped at the next begin
	assertEquals(2, x.n());
	tx = Transaction.begin(6);
	assertEquals(1, x.n());
	tx.commit(2);
    }

    @Test
    public void exportAndExternalReferences() throws Exception {
	store();
	Transaction tx = Transaction.begin(7);
	assertTrue(ObjectManager.isExported(x));
	assertFalse(ObjectManager.isExported(y));
	ObjectManager.export(y);
	// Exporting an object a second time is accepted.
	ObjectManager.export(y);
	assertTrue(ObjectManager.isExported(y));
	assertEquals(0, ObjectManager.segmentOf(y).getSegmentId());
	try {
	    // Migrating an object that is already persistent is refused.
	    ObjectManager.migrate(y, db, false);
	    fail();
	} catch (IllegalArgumentException e) {
	}
	ry = ref(y);
	y.setN(20);
	tx.commit(2);
	ObjectManager.shutdown(true);

	BehindExpiry.initialize(null, null);
	db = Database.open(path, 6);
	// After shutdown the reference has to be pointed at the reopened database.
	ry.setDatabase(db);
	tx = Transaction.begin(6);
	Item y2 = (Item) ObjectManager.getExtRef(ry);
	assertEquals(20, y2.n());
	assertTrue(ObjectManager.isExported(y2));
	ExternalReference bad = new ExternalReference();
	// A reference with no database and no segment gives null, while a bad segment or location
	// throws ObjectNotFoundException.
	assertNull(ObjectManager.getExtRef(bad));
	bad.setSegmentId(0);
	try {
	    ObjectManager.getExtRef(bad);
	    fail();
	} catch (ObjectNotFoundException e) {
	}
	bad.setDatabase(db);
	bad.setSegmentId(-1);
	try {
	    ObjectManager.getExtRef(bad);
	    fail();
	} catch (ObjectNotFoundException e) {
	}
	bad.setSegmentId(0);
	bad.setLocation(100000);
	try {
	    ObjectManager.getExtRef(bad);
	    fail();
	} catch (ObjectNotFoundException e) {
	}
	tx.commit(2);
    }

    @Test
    public void acquireLock() throws Exception {
	store();
	Transaction tx = Transaction.begin(6);
	// Timeout -1 is accepted here, but -2 is refused below.
	ObjectManager.acquireLock(y, 6, -1);
	try {
	    // Lock type 7 inside a transaction begun with 6 throws UpdateReadOnlyException.
	    ObjectManager.acquireLock(y, 7, 0);
	    fail();
	} catch (UpdateReadOnlyException e) {
	}
	tx.commit(2);
	tx = Transaction.begin(7);
	ObjectManager.acquireLock(y, 7, 1000);
	// Each column is one case: a null object, lock type 5, timeout -2, a transient Item, and an
	// object of a class that is not persistent.
	Object[] objects = { null, y, y, new Item(0, null, null, null, null), new Thread() };
	int[] types = { 6, 5, 6, 6, 6 }, timeouts = { 0, 0, -2, 0, 0 };
	Class[] refusals = { NullPointerException.class, IllegalArgumentException.class, IllegalArgumentException.class,
			     ObjectNotPersistentException.class, ObjectNotPersistentException.class };
	for (int i = 0; i < objects.length; i++) {
	    try {
		ObjectManager.acquireLock(objects[i], types[i], timeouts[i]);
		fail();
	    } catch (RuntimeException e) {
		// assertSame on the class demands the exact type, so a subclass fails.
		assertSame(refusals[i], e.getClass());
	    }
	}
	tx.commit(2);
    }

    @Test
    public void autoOpenModesAndClosingWithObjectsRetained() throws Exception {
	store();
	try {
	    // close(true) right after store is refused; after commit(3) below it succeeds.
	    db.close(true);
	    fail();
	} catch (ObjectStoreException e) {
	}
	Transaction tx = Transaction.begin(6);
	y.n();
	tx.commit(3);
	db.close(true);
	// After close, y is transient again but keeps its value 2.
	assertFalse(ObjectManager.isPersistent(y));
	assertEquals(2, y.n());

	assertEquals(7, ObjectManager.getAutoOpenMode());
	try {
	    // 5 is refused as an auto-open mode, while 99, 6 and 7 are accepted.
	    ObjectManager.setAutoOpenMode(5);
	    fail();
	} catch (IllegalArgumentException e) {
	}
	int[] modes = { 99, 6, 7 };
	for (int i = 0; i < modes.length; i++) {
	    ObjectManager.setAutoOpenMode(modes[i]);
	    assertEquals(modes[i], ObjectManager.getAutoOpenMode());
	    tx = Transaction.begin(7);
	    // Mode 99 leaves the database closed and 6 opens it read-only. Only mode 7 commits the
	    // value 30.
	    try {
		((Item) ObjectManager.getExtRef(ry)).setN(30);
		assertEquals(7, db.getOpenMode());
		tx.commit(2);
	    } catch (DatabaseNotOpenException e) {
		assertEquals(99, modes[i]);
		tx.abort(2);
	    } catch (UpdateReadOnlyException e) {
		assertEquals(6, db.getOpenMode());
		tx.abort(2);
	    }
	    assertEquals(modes[i] != 99, ((COM.zenvenix.imp.Database) db).isOpen());
	    if (modes[i] != 99)
		db.close();
	}
	db = Database.open(path, 6);
	tx = Transaction.begin(6);
	assertEquals(30, ((Item) ObjectManager.getExtRef(ry)).n());
	tx.commit(2);
    }

    @Test
    public void storedObjectOfAnUnregisteredClass() throws Exception {
	store();
	ObjectManager.shutdown(true);
	// Item is removed from the private registry so that the stored Item's class is unknown on
	// reopen.
	java.lang.reflect.Field registry = ClassInfo.class.getDeclaredField("registry");
	registry.setAccessible(true);
	((Hashtable) registry.get(null)).remove(Item.class.getName());
	try {
	    Properties trap = new Properties();
	    trap.setProperty("COM.zenvenix.trapUnregisteredType", "true");
	    Properties[] props = { null, trap };
	    for (int i = 0; i < props.length; i++) {
		// Without properties an UnregisteredType is returned; with trapUnregisteredType the fetch
		// throws FatalApplicationException.
		BehindExpiry.initialize(null, props[i]);
		ry.setDatabase(Database.open(path, 6));
		Transaction.begin(6);
		try {
		    assertTrue(ObjectManager.getExtRef(ry) instanceof UnregisteredType);
		    assertNull(props[i]);
		} catch (FatalApplicationException e) {
		    assertSame(trap, props[i]);
		}
		ObjectManager.shutdown(true);
	    }
	} finally {
	    // Item is registered again in finally so that later tests still find it.
	    ClassInfo.register(Item.INFO);
	}
    }
}
