package COM.zenvenix.imp;

import COM.zenvenix.Database;
import COM.zenvenix.ExternalReference;
import COM.zenvenix.NoTransactionInProgressException;
import COM.zenvenix.ObjectNotPersistenceCapableException;
import COM.zenvenix.ObjectStore;
import COM.zenvenix.Transaction;
import COM.zenvenix.UpdateReadOnlyException;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Persistent objects migrated, committed, read back and updated.
 */
public class PersistenceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String path;
    private Database db;
    private Item first, second;

    @After
    public void leave() {
	ObjectStore.setLazyWriteLocking(false);
	ObjectManager.shutdown(true);
    }

    /** A session and a new database; first (each kind of field) references second. */
    private Transaction begin() throws Exception {
	BehindExpiry.initialize(null, null);
	path = new File(dir.getRoot(), "objects.odb").getPath();
	db = Database.create(path, 7);
	second = new Item(2, "two", null, Integer.valueOf(-7), null);
	first = new Item(1, "d\u00e9j\u00e0 \u20ac", new int[] { 1, 2, 3 }, Long.valueOf(-8), second);
	return Transaction.begin(7);
    }

    /** The graph migrated and committed with RETAIN_HOLLOW. */
    private void store() throws Exception {
	Transaction tx = begin();
	ObjectManager.migrate(first, db, false);
	tx.commit(2);
    }

    @Test
    public void migrateAndCommit() throws Exception {
	Transaction tx = begin();
	assertEquals("transient", ObjectManager.describe(first));
	ObjectManager.migrate(first, db, false);
	ObjectManager.migrate(first, db, false);
	assertTrue(ObjectManager.isPersistent(first));
	assertFalse(ObjectManager.isPersistent(second));
	assertSame(db, ObjectManager.databaseOf(first));
	assertEquals(0, ObjectManager.segmentOf(first).getSegmentId());
	assertTrue(ObjectManager.objectIDString(first).startsWith("COM.zenvenix.imp.Item@"));
	assertTrue(ObjectManager.describe(first).indexOf("B") < 0);
	tx.commit(3);
	// kept loaded, write barrier set again; what first references was made persistent at commit
	String d = ObjectManager.describe(first);
	assertTrue(d, d.matches("\\{-?\\d+, 0, \\d+, 200, 0, -?\\d+, WB\\}"));
	tx = Transaction.begin(6);
	assertTrue(ObjectManager.isPersistent(second));
	assertTrue(ObjectManager.isPersistent(first.s()));
	assertTrue(ObjectManager.isPersistent(first.a()));
	assertEquals(2, second.n());
	tx.commit(1);
    }

    @Test
    public void readBack() throws Exception {
	store();
	Transaction tx = Transaction.begin(6);
	assertTrue(Item.hollow(first));
	assertEquals(1, first.n());
	assertFalse(Item.hollow(first));
	assertSame(second, first.next());
	assertEquals("two", second.s());
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(first, ref);
	int location = ObjectManager.getLazyRef(second);
	tx.commit(1);
	ObjectManager.shutdown(true);

	// a new session maps the stored objects back to their class through the database's schema
	BehindExpiry.initialize(null, null);
	db = Database.open(path, 6);
	ref.setDatabase(db);
	tx = Transaction.begin(6);
	Item f = (Item) ObjectManager.getExtRef(ref);
	assertTrue(Item.hollow(f));
	ObjectManager.deepFetch(f);
	Item s = (Item) ObjectManager.resolveLazyRef(ObjectManager.segmentOf(f), location);
	assertFalse(Item.hollow(s));
	assertSame(s, f.next());
	assertEquals(2, s.n());
	assertNull(s.next());
	assertEquals("d\u00e9j\u00e0 \u20ac", f.s());
	assertArrayEquals(new int[] { 1, 2, 3 }, f.a());
	assertEquals(Long.valueOf(-8), f.w());
	assertEquals(Integer.valueOf(-7), s.w());
	tx.commit(1);
    }

    @Test
    public void update() throws Exception {
	store();
	Transaction tx = Transaction.begin(7);
	first.setN(10);
	tx.commit(2);
	ObjectStore.setLazyWriteLocking(true);
	tx = Transaction.begin(7);
	assertEquals(10, first.n());
	second.setN(20);
	tx.commit(4);
	// retained for update: a change outside a transaction is dropped at the next begin
	first.setN(99);
	tx = Transaction.begin(7);
	assertEquals(10, first.n());
	assertEquals(20, second.n());
	ObjectManager.evict(first, 3);
	assertFalse(Item.hollow(first));
	ObjectManager.evict(first, 2);
	assertTrue(Item.hollow(first));
	ObjectManager.evict(second, 1);
	assertTrue(ObjectManager.isStale(second));
	first.setS("three");
	ObjectManager.evictWithStrings(first);
	assertTrue(ObjectManager.isPersistent(first.s()));
	Item third = new Item(3, "four", null, "five", null);
	Properties counts = new Properties();
	ObjectManager.assureCurrent().getCounters(counts, true);
	ObjectManager.migrateAndEvictWithStrings(third, ObjectManager.segmentOf(first));
	assertTrue(ObjectManager.isPersistent(third.s()));
	// each new string is evicted as it gets its reference, the second too
	ObjectManager.assureCurrent().getCounters(counts, true);
	assertEquals("2", counts.getProperty("COM.zenvenix.imp.ObjectManager.countEvicts"));
	ObjectManager.evictAll(2);
	assertTrue(Item.hollow(first));
	tx.commit(2);
	tx = Transaction.begin(6);
	assertEquals("three", first.s());
	assertEquals(3, third.n());
	tx.commit(2);
    }

    @Test
    public void refusals() throws Exception {
	store();
	try {
	    first.n();
	    fail();
	} catch (NoTransactionInProgressException e) {
	}
	Transaction tx = Transaction.begin(6);
	try {
	    first.setN(5);
	    fail();
	} catch (UpdateReadOnlyException e) {
	}
	tx.commit(2);
	tx = Transaction.begin(7);
	try {
	    ObjectManager.migrate(first, ((COM.zenvenix.imp.Database) db).getSegmentInternal(1), false);
	    fail();
	} catch (IllegalArgumentException e) {
	}
	try {
	    ObjectManager.migrate(new Thread(), db, false);
	    fail();
	} catch (ObjectNotPersistenceCapableException e) {
	}
	// refused at commit, with the path to it; the commit aborts and bad is transient again
	Item bad = new Item(0, null, null, new Thread(), null);
	ObjectManager.migrate(bad, db, false);
	try {
	    tx.commit(2);
	    fail();
	} catch (ObjectNotPersistenceCapableException e) {
	    assertTrue(e.getMessage(), e.getMessage().indexOf("instance of COM.zenvenix.imp.Item") > 0);
	}
	assertFalse(ObjectManager.isPersistent(bad));
    }
}
