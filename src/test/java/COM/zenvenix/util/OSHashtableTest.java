package COM.zenvenix.util;

import static org.junit.Assert.*;

import COM.zenvenix.Database;
import COM.zenvenix.ExternalReference;
import COM.zenvenix.Transaction;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.ObjectManager;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OSHashtable on transient tables, and on a table stored and read back.
 */
public class OSHashtableTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void leave() {
	ObjectManager.shutdown(true);
    }

    /**
     * Map entries are keyed as "key=value" so a test can look a pair up, and other elements key
     * themselves. Duplicates collapse, so the size counts distinct elements.
     */
    private static Hashtable drain(Object it) {
	Hashtable seen = new Hashtable();
	if (it instanceof Iterator)
	    for (Iterator i = (Iterator)it; i.hasNext(); ) {
		Object o = i.next();
		seen.put(o instanceof Map.Entry ? ((Map.Entry)o).getKey() + "=" + ((Map.Entry)o).getValue() : o, o);
	    }
	else
	    for (Enumeration e = (Enumeration)it; e.hasMoreElements(); ) {
		Object o = e.nextElement();
		seen.put(o, o);
	    }
	return seen;
    }

    @Test
    public void putGetRemove() {
	OSHashtable t = new OSHashtable();
	assertTrue(t.isEmpty());
	// A distinct instance, so assertSame below proves the table keeps the first key put and not
	// the later "a" literal.
	String k = new String("a");
	assertNull(t.put(k, "1"));
	assertNull(t.put("b", "2"));
	// Putting to an existing key returns the old value and leaves the size at 2.
	assertEquals("1", t.put("a", "one"));
	assertEquals(2, t.size());
	assertFalse(t.isEmpty());
	assertEquals("one", t.get("a"));
	assertSame(k, t.getKey("a"));
	assertNull(t.get("c"));
	assertTrue(t.containsKey("b"));
	assertFalse(t.containsKey("c"));
	// contains and containsValue look at values, not keys.
	assertTrue(t.contains("2"));
	assertTrue(t.containsValue("one"));
	assertFalse(t.contains("1"));
	assertEquals("one", t.remove("a"));
	assertNull(t.remove("a"));
	assertFalse(t.removeValue("x"));
	assertTrue(t.removeValue("2"));
	assertEquals(0, t.size());
	assertTrue(t.isEmpty());
    }

    @Test
    public void viewsCopiesAndClear() {
	OSHashtable t = new OSHashtable();
	for (int i = 0; i < 30; i++)
	    t.put("k" + i, Integer.valueOf(i));
	assertEquals(30, drain(t.keys()).size());
	assertTrue(drain(t.elements()).containsKey(Integer.valueOf(29)));
	// keySet is a live view: the put made after taking it shows up when iterating.
	Set keySet = t.keySet();
	t.put("late", "x");
	assertTrue(drain(keySet.iterator()).containsKey("late"));
	assertEquals(31, drain(((OSHashtableCollectionView)t.values()).iterator()).size());
	assertTrue(drain(t.entries().iterator()).containsKey("k7=7"));

	// The clone has its own entries, so changing and removing in the copy leave t as it was.
	OSHashtable copy = (OSHashtable)t.clone();
	copy.put("k0", "changed");
	copy.remove("k1");
	assertEquals(Integer.valueOf(0), t.get("k0"));
	assertEquals(Integer.valueOf(1), t.get("k1"));
	// An initial size of 10 still takes all 30 entries by growing.
	OSHashtable all = new OSHashtable(10);
	all.putAll(copy);
	assertEquals(30, all.size());
	assertEquals("changed", all.get("k0"));

	t.clear();
	assertEquals(0, t.size());
	assertNull(t.get("k2"));
	assertFalse(t.keys().hasMoreElements());
	assertEquals(30, copy.size());

	OSHashSet set = new OSHashSet(1);
	assertTrue(set.add("e"));
	// Set membership goes by equals, so a second, equal "e" is refused.
	assertFalse(set.add(new String("e")));
	assertEquals(1, drain(set.iterator()).size());
    }

    @Test
    public void growthAndLazyTables() {
	// 10 entries a slot: 2 slots hold 20 entries, the 21st grows the table to 3 slots
	OSHashtable t = new OSHashtable(10, false);
	assertEquals(2, t.table.length);
	for (int i = 0; i < 21; i++)
	    t.put(Integer.valueOf(i), "v" + i);
	assertEquals(3, t.table.length);
	assertEquals(21, t.size());
	for (int i = 0; i < 21; i++)
	    assertEquals("v" + i, t.get(Integer.valueOf(i)));

	// A lazy table answers every read as empty, and its first put sets up 7 slots for a size of
	// 70.
	OSHashtable lazy = new OSHashtable(70, true);
	assertTrue(lazy.isLazy());
	assertEquals(0, lazy.size());
	assertTrue(lazy.isEmpty());
	assertNull(lazy.get("a"));
	assertFalse(lazy.containsKey("a"));
	assertFalse(lazy.keys().hasMoreElements());
	assertFalse(lazy.keySet().iterator().hasNext());
	// A clone taken while the table is lazy stays lazy after the original fills in.
	OSHashtable lazyCopy = (OSHashtable)lazy.clone();
	lazy.put("a", "b");
	assertFalse(lazy.isLazy());
	assertTrue(lazyCopy.isLazy());
	assertEquals(7, lazy.table.length);
	assertEquals(1, lazy.size());

	// The default is static, so it is put back in finally to keep other tests on eager tables.
	OSHashtable.setLazyAllocationDefault(true);
	try {
	    assertTrue(new OSHashtable().isLazy());
	} finally {
	    OSHashtable.setLazyAllocationDefault(false);
	}
    }

    @Test
    public void nullArgumentsAndBadSizes() {
	OSHashtable t = new OSHashtable();
	try {
	    t.put("a", null);
	    fail();
	} catch (NullPointerException e) {
	    assertEquals("The value argument to OSHashtable.put is null.", e.getMessage());
	}
	try {
	    t.get(null);
	    fail();
	} catch (NullPointerException e) {
	    assertEquals("The key argument to OSHashtable.get is null.", e.getMessage());
	}
	try {
	    // A size of 0 is refused.
	    new OSHashtable(0);
	    fail();
	} catch (IllegalArgumentException e) {
	}
    }

    @Test
    public void storedTable() throws Exception {
	BehindExpiry.initialize(null, null);
	String path = new File(dir.getRoot(), "j9.odb").getPath();
	Database db = Database.create(path, 7);
	Transaction tx = Transaction.begin(7);
	OSHashtable t = new OSHashtable(10);
	for (int i = 0; i < 25; i++) {
	    OSHashSet value = new OSHashSet(1);
	    value.add("v" + i);
	    t.put("k" + i, value);
	}
	ObjectManager.migrate(t, db, false);
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(t, ref);
	tx.commit(1);
	db.close();
	ObjectManager.shutdown(true);

	// shutdown ended the ObjectManager, so it is initialized again before reopening.
	BehindExpiry.initialize(null, null);
	db = Database.open(path, 7);
	// The reference is pointed at the newly opened Database object.
	ref.setDatabase(db);
	tx = Transaction.begin(7);
	t = (OSHashtable)ObjectManager.getExtRef(ref);
	assertEquals(25, t.size());
	// The 3 slots grown for 25 entries survive the store and reload.
	assertEquals(3, t.table.length);
	assertEquals("v7", ((OSHashSet)t.get("k7")).iterator().next());
	assertEquals(25, drain(t.keys()).size());
	OSHashtable copy = (OSHashtable)t.clone();
	// The clone is transient but shares its values with the stored table.
	assertFalse(ObjectManager.isPersistent(copy));
	assertSame(t.get("k5"), copy.get("k5"));
	((OSHashSet)t.get("k8")).add("w");
	t.put("new", new OSHashSet(1));
	t.remove("k0");
	tx.commit(2);

	tx = Transaction.begin(7);
	// The size stays at 25 because "new" was added and "k0" removed.
	assertEquals(25, t.size());
	assertNull(t.get("k0"));
	assertTrue(t.containsKey("new"));
	assertEquals(2, drain(((OSHashSet)t.get("k8")).iterator()).size());
	// Held so that a destroyed entry can be checked after the table itself is destroyed.
	OSHashtableEntry entry = t.table[1];
	t.destroy();
	assertTrue(ObjectManager.isDestroyed(t));
	// Destroying the table also destroys its entries.
	assertTrue(ObjectManager.isDestroyed(entry));
	tx.commit(1);
    }
}
